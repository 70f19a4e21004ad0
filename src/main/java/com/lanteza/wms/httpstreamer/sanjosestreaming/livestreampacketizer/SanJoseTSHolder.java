package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

// An FLV tag block made from one media packet (type 8 audio, 9 video, 18 data)
public class SanJoseTSHolder
{
	private int type = 0;
	private int codec = -1;
	private byte[] block = null;
	private int offset = 0;
	private int len = 0;
	private long timecode = 0;
	private int duration = 0;
	private int dataLen = 0;
	private boolean key = false;

	/**
	 * Block, offset and len name the tag bytes and can be replaced later through setters;
	 * duration, data length and key flag stay 0 or false until set.
	 */
	public SanJoseTSHolder(int type, int codec, byte[] block, int offset, int len, long timecode)
	{
		this.type = type;
		this.codec = codec;
		this.block = block;
		this.offset = offset;
		this.len = len;
		this.timecode = timecode;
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

	public int getDuration()
	{
		return this.duration;
	}

	public void setDuration(int duration)
	{
		this.duration = duration;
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
