package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

// One HDS fragment of a file index: its number and time span
public class HTTPStreamerSanJoseIndexItemBase implements IHTTPStreamerSanJoseIndexItem
{
	/**
	 * Fragment number, 0 until set. The MP3 reader numbers fragments from 1.
	 */
	private int index = 0;
	/**
	 * The MP3 reader fills these in milliseconds. The stop is exclusive and equals the next item's
	 * start.
	 */
	private long startTimecode = 0;
	private long stopTimecode = 0;

	public int getIndex()
	{
		return this.index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public long getStartTimecode()
	{
		return this.startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getStopTimecode()
	{
		return this.stopTimecode;
	}

	public void setStopTimecode(long stopTimecode)
	{
		this.stopTimecode = stopTimecode;
	}
}
