package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerTranscoderVODDestinationIndex;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;

// One transcoder VOD rendition of a Smooth Streaming session: its tracks, size and codec private data
public class HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex implements IHTTPStreamerTranscoderVODDestinationIndex
{
	/**
	 * Plain holder whose fields are public and written directly by callers. Only the destination
	 * and the bitrate go through accessors. Dimensions default to 0 and codecPrivateData to null.
	 */
	public boolean isAudio = false;
	public boolean isVideo = false;
	public boolean isVideoTranscode = false;
	public int width = 0;
	public int height = 0;
	public String codecPrivateData = null;
	private TranscoderVODDestination transcoderVODDestination = null;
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
