package com.lanteza.util;

/*
 * Writes bits into a byte buffer, most significant bit first.
 */
public class BitWriter
{
	private byte[] buffer;
	private int offset;
	private int pos = 0;

	public BitWriter(byte[] buffer)
	{
		this(buffer, 0);
	}

	public BitWriter(byte[] buffer, int offset)
	{
		this.buffer = buffer;
		this.offset = offset;
	}

	/*
	 * Writes the low numBits bits of value.
	 */
	public void putInt(int numBits, int value)
	{
		// Each bit is set or cleared, so the buffer need not be zeroed first. Example: value 5 in
		// 3 bits writes 101.
		for (int i = numBits - 1; i >= 0; i--)
		{
			int index = offset + (pos >> 3);
			int mask = 1 << (7 - (pos & 7));
			if (((value >> i) & 1) != 0)
				buffer[index] |= mask;
			else
				buffer[index] &= ~mask;
			pos++;
		}
	}

	/*
	 * Bits written so far.
	 */
	public int count()
	{
		return pos;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}
}
