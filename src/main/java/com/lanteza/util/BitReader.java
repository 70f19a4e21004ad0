package com.lanteza.util;

/*
 * Reads a byte buffer bit by bit, most significant bit first; with Exp-Golomb codes (H.264 ue(v) / se(v)).
 */
public class BitReader implements IBitReader
{
	protected byte[] buffer;
	protected int offset;
	protected int totalBits;
	protected int pos = 0;

	public BitReader(byte[] buffer)
	{
		this(buffer, 0, buffer.length);
	}

	public BitReader(byte[] buffer, int len)
	{
		this(buffer, 0, len);
	}

	public BitReader(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		// len is in bytes and totalBits counts bits from offset. Example: len 3 gives 24.
		this.totalBits = len * 8;
	}

	/*
	 * Bits read so far.
	 */
	public int count()
	{
		return pos;
	}

	/*
	 * Bits left.
	 */
	public int remaining()
	{
		return totalBits - pos;
	}

	/*
	 * Skips one bit.
	 */
	public void skip()
	{
		pos++;
	}

	public void skip(int numBits)
	{
		pos += numBits;
	}

	public int getBit()
	{
		// Reading past the end throws, but skip moves pos without any check.
		if (pos >= totalBits)
			throw new ArrayIndexOutOfBoundsException("read past end of bit buffer");
		// Bit pos sits in byte pos >> 3, counted from the high bit. Example: pos 10 is byte 1,
		// shifted right by 5.
		int b = (buffer[offset + (pos >> 3)] >> (7 - (pos & 7))) & 1;
		pos++;
		return b;
	}

	public long getLong(int numBits)
	{
		long ret = 0;
		for (int i = 0; i < numBits; i++)
			ret = (ret << 1) | getBit();
		return ret;
	}

	public int getInt(int numBits)
	{
		return (int)getLong(numBits);
	}

	/*
	 * numBits as a two's complement signed number.
	 */
	public int getIntSigned(int numBits)
	{
		int value = getInt(numBits);
		// Sign extension. Example: 4 bits 1110 read as 14 and become 14 - 16 = -2. At 32 bits the
		// int cast already gives the sign.
		if (numBits > 0 && numBits < 32 && (value & (1 << (numBits - 1))) != 0)
			value -= 1 << numBits;
		return value;
	}

	public int peekInt(int numBits)
	{
		int savePos = pos;
		int ret = getInt(numBits);
		pos = savePos;
		return ret;
	}

	/*
	 * Unsigned Exp-Golomb code: n leading zero bits, a one, then n bits; value is 2^n - 1 + those bits.
	 */
	public int readExpGolomb()
	{
		int leadingZeros = 0;
		while (getBit() == 0)
		{
			leadingZeros++;
			// A code with more than 31 leading zeros cannot fit an int, so it is rejected.
			if (leadingZeros > 31)
				throw new IllegalStateException("invalid Exp-Golomb code");
		}
		// Example: 00111 has 2 zeros and then bits 11 = 3, giving 4 - 1 + 3 = 6.
		return (int)((1L << leadingZeros) - 1 + getLong(leadingZeros));
	}

	/*
	 * Signed Exp-Golomb code: 0, 1, -1, 2, -2, ...
	 */
	public int readExpGolombSigned()
	{
		int k = readExpGolomb();
		// Odd codes are positive and even codes negative. Example: k=3 gives 2, k=4 gives -2.
		return (k & 1) != 0 ? (k + 1) / 2 : -(k / 2);
	}
}
