package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

// A run of MPEG-TS bytes made from one media packet (type 8 audio, 9 video, 18 data/header)
public class CupertinoTSHolder
{
	private int type = 0;
	private int codec = -1;
	private byte[] block = null;
	private int offset = 0;
	private int len = 0;
	private long timecode = 0;
	private long timecode90 = 0;
	/**
	 * dataLen starts at 0, is set only through setDataLen, and is separate from len.
	 */
	private int dataLen = 0;
	private boolean key = false;

	/**
	 * The block is kept by reference, not copied. Bytes offset..offset+len of the caller's array
	 * must stay unchanged while this holder is in use.
	 */
	public CupertinoTSHolder(int type, int codec, byte[] block, int offset, int len, long timecode, long timecode90)
	{
		this.type = type;
		this.codec = codec;
		this.block = block;
		this.offset = offset;
		this.len = len;
		this.timecode = timecode;
		this.timecode90 = timecode90;
	}

	public int getType()
	{
		return this.type;
	}

	public int getCodec()
	{
		return this.codec;
	}

	public byte[] getBlock()
	{
		return this.block;
	}

	public void setBlock(byte[] block)
	{
		this.block = block;
	}

	public int getOffset()
	{
		return this.offset;
	}

	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	public int getLen()
	{
		return this.len;
	}

	public void setLen(int len)
	{
		this.len = len;
	}

	public long getTimecode()
	{
		return this.timecode;
	}

	public long getTimecode90()
	{
		return this.timecode90;
	}

	public int getDataLen()
	{
		return this.dataLen;
	}

	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}

	public boolean isKey()
	{
		return this.key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}
}
