package com.lanteza.util;

/*
 * Bit reader over a slice of a byte buffer.
 */
public class BitReaderFast extends BitReader
{
	public BitReaderFast(byte[] buffer, int offset, int len)
	{
		// Behaves exactly as BitReader. This class adds only the constructor.
		super(buffer, offset, len);
	}
}
