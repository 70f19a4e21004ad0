package com.lanteza.wms.mediareader.webm.util;

// reads EBML data from a byte range [start, end)
public class WebMRandomAccessReaderBuffer
{
	private byte[] buffer;
	private int position;
	private int end;

	public WebMRandomAccessReaderBuffer(byte[] buffer, int start, int end)
	{
		this.buffer = buffer;
		this.position = start;
		// Clamped to the array length so that reads never index past the buffer.
		this.end = Math.min(end, buffer.length);
	}

	public int getPosition()
	{
		return position;
	}

	public void setPosition(int position)
	{
		// Not checked here. Later reads at or past end throw IllegalStateException.
		this.position = position;
	}

	public int getEnd()
	{
		return end;
	}

	public int remaining()
	{
		return end - position;
	}

	private int read()
	{
		if (position >= end)
			throw new IllegalStateException();
		return buffer[position++] & 0xff;
	}

	// element id with its length marker kept, -1 at the end
	public long readId()
	{
		if (position >= end)
			return -1;
		int first = read();
		// For a byte 0..255 this gives the marker length: 0x80 → 1, 0x40 → 2, 0x16 → 4 (so
		// 0x1654AE6B is read whole). A zero byte gives 9, but the loop reads at most 4 bytes.
		int n = Integer.numberOfLeadingZeros(first) - 23;
		long id = first;
		for (int i = 1; i < n && i < 4; i++)
			id = (id << 8) | read();
		return id;
	}

	// element size without its length marker; all ones: -1 (unknown)
	public long readSize()
	{
		int first = read();
		int n = Integer.numberOfLeadingZeros(first) - 23;
		// A zero first byte (n = 9) is not a valid size.
		if (n < 1 || n > 8)
			throw new IllegalStateException();
		// Drops the marker bit. Example: 0x82 → 2, and 0x40 0x05 → 5.
		long value = first & (0xff >> n);
		// All data bits set means unknown size. Example: a single 0xFF → -1.
		boolean allOnes = value == (0xff >> n);
		for (int i = 1; i < n; i++)
		{
			int b = read();
			allOnes &= b == 0xff;
			value = (value << 8) | b;
		}
		return allOnes ? -1 : value;
	}

	/**
	 * Big-endian. len 0 gives 0, and beyond 8 bytes the high bytes are shifted out.
	 */
	public long readUnsigned(int len)
	{
		long v = 0;
		for (int i = 0; i < len; i++)
			v = (v << 8) | read();
		return v;
	}

	public double readFloat(int len)
	{
		long bits = readUnsigned(len);
		// Any length other than 4 is read as an 8-byte double. len 0 gives 0.0.
		return len == 4 ? Float.intBitsToFloat((int)bits) : Double.longBitsToDouble(bits);
	}

	public byte[] readBytes(int len)
	{
		// Checks the whole range before copying, so a short buffer throws without moving position.
		if (position + len > end)
			throw new IllegalStateException();
		byte[] data = new byte[len];
		System.arraycopy(buffer, position, data, 0, len);
		position += len;
		return data;
	}
}
