package com.lanteza.wms.mediawriter.webm;

import java.util.Arrays;

// growable byte buffer with a write position (bytes before a start position are left for the caller)
public class WebMWriterOutputStream
{
	private byte[] buffer;
	private int position = 0;
	private int size = 0;

	public WebMWriterOutputStream(int initialSize)
	{
		// At least 16 bytes, so a zero or negative initial size still gives a usable buffer that
		// doubling can grow.
		buffer = new byte[Math.max(initialSize, 16)];
	}

	/**
	 * Grows to at least end and at least double, so repeated small writes copy the array only a
	 * logarithmic number of times.
	 */
	private void ensure(int end)
	{
		if (end > buffer.length)
			buffer = Arrays.copyOf(buffer, Math.max(end, buffer.length * 2));
	}

	public int getPosition()
	{
		return position;
	}

	/**
	 * Seeking back lets a caller patch bytes already written without losing size; seeking past the
	 * end extends size, and the gap reads as zero bytes.
	 */
	public void setPosition(int position)
	{
		ensure(position);
		this.position = position;
		size = Math.max(size, position);
	}

	public void write(int b)
	{
		ensure(position + 1);
		buffer[position++] = (byte)b;
		size = Math.max(size, position);
	}

	public void write(byte[] data, int offset, int len)
	{
		ensure(position + len);
		System.arraycopy(data, offset, buffer, position, len);
		position += len;
		size = Math.max(size, position);
	}

	// the bytes written; trimmed: a copy of exactly that length, else the backing buffer
	public byte[] getBuffer(boolean trimmed)
	{
		// The untrimmed array is the live buffer: later writes change it and a later growth
		// replaces it, and it may be longer than the written size.
		return trimmed ? Arrays.copyOf(buffer, size) : buffer;
	}
}
