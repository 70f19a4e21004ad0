package com.lanteza.io;

/*
 * A block of a file: its position, a buffer, and how many bytes of it are valid.
 */
public class FileChunk
{
	private long pos = 0;
	private int size = 0;
	private int length = 0;
	private byte[] buffer = null;

	/**
	 * size is the capacity used by allocate. length counts the valid bytes and stays 0 until set.
	 */
	public FileChunk(long pos, int size)
	{
		this.pos = pos;
		this.size = size;
	}

	public void allocate()
	{
		buffer = new byte[size];
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public void setBuffer(byte[] buffer)
	{
		this.buffer = buffer;
	}

	public long getPos()
	{
		return pos;
	}

	public void setPos(long pos)
	{
		this.pos = pos;
	}

	public int getLength()
	{
		return length;
	}

	public void setLength(int length)
	{
		this.length = length;
	}
}
