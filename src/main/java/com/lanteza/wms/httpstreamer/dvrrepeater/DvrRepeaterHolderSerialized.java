package com.lanteza.wms.httpstreamer.dvrrepeater;

// A repeater item ready to send: its header bytes and the payload bytes that follow them
public class DvrRepeaterHolderSerialized
{
	/**
	 * header bytes from hoffset for hlen come before data bytes from doffset for dlen. Fields are
	 * public; the getters only read them.
	 */
	public long timecode = 0;
	public int type = 0;
	public byte[] header = null;
	public int hoffset = 0;
	public int hlen = 0;
	public byte[] data = null;
	public int doffset = 0;
	public int dlen = 0;

	public long getTimecode()
	{
		return this.timecode;
	}

	public int getType()
	{
		return this.type;
	}

	public byte[] getHeader()
	{
		return this.header;
	}

	public int getHoffset()
	{
		return this.hoffset;
	}

	public int getHlen()
	{
		return this.hlen;
	}

	public byte[] getData()
	{
		return this.data;
	}

	public int getDoffset()
	{
		return this.doffset;
	}

	public int getDlen()
	{
		return this.dlen;
	}
}
