package com.lanteza.util;

/*
 * A slice (buffer, offset, length) of packet data; the buffer is shared, not copied.
 */
public class PacketFragment implements IPacketFragment
{
	private byte[] buffer = null;
	private int offset = 0;
	private int len = 0;

	public PacketFragment()
	{
	}

	public PacketFragment(byte[] buffer)
	{
		// A null buffer gives a zero length fragment.
		this(buffer, 0, buffer == null ? 0 : buffer.length);
	}

	/**
	 * Nothing checks that offset plus len fits in buffer.
	 */
	public PacketFragment(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public void setBuffer(byte[] buffer)
	{
		this.buffer = buffer;
	}

	public int getOffset()
	{
		return offset;
	}

	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	public int getLen()
	{
		return len;
	}

	public void setLen(int len)
	{
		this.len = len;
	}
}
