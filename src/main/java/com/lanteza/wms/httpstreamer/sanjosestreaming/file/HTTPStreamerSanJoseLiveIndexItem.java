package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

// One rendition (stream name and bitrate) of an HDS live index
public class HTTPStreamerSanJoseLiveIndexItem
{
	/**
	 * Owning live index, fixed at construction; there is no setter.
	 */
	private HTTPStreamerSanJoseLiveIndex index = null;
	private String streamName = null;
	/**
	 * 0 until setBitrate is called.
	 */
	private long bitrate = 0;

	public HTTPStreamerSanJoseLiveIndexItem(HTTPStreamerSanJoseLiveIndex index)
	{
		this.index = index;
	}

	public HTTPStreamerSanJoseLiveIndex getIndex()
	{
		return this.index;
	}

	public String getStreamName()
	{
		return this.streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public long getBitrate()
	{
		return this.bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}
}
