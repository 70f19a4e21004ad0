package com.lanteza.io;

import com.lanteza.util.IFasterByteArrayOutputStream;

/*
 * Copies data from a random access source straight into an output stream.
 */
public interface IRandomAccessWriter
{
	public int write(IFasterByteArrayOutputStream writebuf, int outOffset, int len, int writeArg1, int writeArg2);
}
