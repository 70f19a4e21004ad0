package com.lanteza.wms.stream;

/**
 * Base of stream players: keeps the stream played to and its stream map.
 */
public abstract class MediaStreamPlay implements IMediaStreamPlay
{
	protected IMediaStream parent = null;
	protected MediaStreamMap streams = null;
	protected String contextStr = "";
	protected int bufferTime = 0;
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;

	public MediaStreamPlay()
	{
	}

	/**
	 * A null parent, or a parent whose context string is null, leaves contextStr as it was ("" on
	 * a fresh instance).
	 */
	public void init(IMediaStream parent, MediaStreamMap parentMap)
	{
		this.parent = parent;
		// The map is stored as given and may be null.
		this.streams = parentMap;
		if (parent != null && parent.getContextStr() != null)
			this.contextStr = parent.getContextStr();
	}

	public IMediaStream getParent()
	{
		return parent;
	}

	public MediaStreamMap getStreams()
	{
		return streams;
	}

	/**
	 * Only stores the two names.
	 */
	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
	}

	public void setBufferTime(int bufferTime)
	{
		this.bufferTime = bufferTime;
	}

	public int getBufferTime()
	{
		return bufferTime;
	}
}
