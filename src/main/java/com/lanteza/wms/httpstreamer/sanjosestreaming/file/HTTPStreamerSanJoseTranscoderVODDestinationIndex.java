package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerTranscoderVODDestinationIndex;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;

// One transcoder VOD rendition of an HDS session: its tracks and video settings
public class HTTPStreamerSanJoseTranscoderVODDestinationIndex implements IHTTPStreamerTranscoderVODDestinationIndex
{
	/**
	 * Public fields are read and written directly. They stay false or 0 until a caller fills them.
	 */
	public boolean isAudio = false;
	public boolean isAudioTranscode = false;
	public boolean isVideo = false;
	public boolean isVideoTranscode = false;
	public int width = 0;
	public int height = 0;
	public double frameRate = 0;
	public int profile = 0;
	public int level = 0;
	/**
	 * Source destination of this rendition; null until set.
	 */
	private TranscoderVODDestination transcoderVODDestination = null;
	/**
	 * Held as an int here, unlike the long bitrates of live index items.
	 */
	private int bitrate = 0;

	public TranscoderVODDestination getTranscoderVODDestination()
	{
		return this.transcoderVODDestination;
	}

	public void setTranscoderVODDestination(TranscoderVODDestination transcoderVODDestination)
	{
		this.transcoderVODDestination = transcoderVODDestination;
	}

	public int getBitrate()
	{
		return this.bitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}
}
