package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import java.util.Arrays;

// Growable byte buffer for writing HDS boxes; box sizes are patched in afterwards
public class SanJoseRandomAccessBuffer
{
	private byte[] buffer = null;
	private int pos = 0;

	public SanJoseRandomAccessBuffer(int size)
	{
		// At least 16 bytes, so doubling never starts from zero.
		this.buffer = new byte[Math.max(size, 16)];
	}

	private void ensure(int len)
	{
		if (this.pos + len > this.buffer.length)
			this.buffer = Arrays.copyOf(this.buffer, Math.max(this.buffer.length * 2, this.pos + len));
	}

	public long getFilePointer()
	{
		return this.pos;
	}

	public void write(int b)
	{
		ensure(1);
		this.buffer[this.pos++] = (byte)b;
	}

	public void write(byte[] data)
	{
		write(data, 0, data.length);
	}

	public void write(byte[] data, int offset, int len)
	{
		ensure(len);
		System.arraycopy(data, offset, this.buffer, this.pos, len);
		this.pos += len;
	}

	// the box that starts at sizePos ends here: write its 4 byte big endian size there
	public void writeAtomSize(long sizePos)
	{
		// The size includes the 4 size bytes, so the caller must have written placeholders at
		// sizePos; sizePos 8 and pos 40 give 32.
		int start = (int)sizePos;
		long size = this.pos - sizePos;
		this.buffer[start] = (byte)(size >> 24);
		this.buffer[start + 1] = (byte)(size >> 16);
		this.buffer[start + 2] = (byte)(size >> 8);
		this.buffer[start + 3] = (byte)size;
	}

	public byte[] toArray()
	{
		return Arrays.copyOf(this.buffer, this.pos);
	}

	public void close()
	{
	}
}
