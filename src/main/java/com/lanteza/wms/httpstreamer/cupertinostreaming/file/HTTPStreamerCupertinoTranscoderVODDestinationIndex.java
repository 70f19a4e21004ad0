package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerTranscoderVODDestinationIndex;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;

// One transcoder VOD rendition of an HLS session: its tracks, CODECS and RESOLUTION values, URL flags
public class HTTPStreamerCupertinoTranscoderVODDestinationIndex implements IHTTPStreamerTranscoderVODDestinationIndex
{
	/**
	 * Callers set these public fields directly. The audio-only, video-only and key-frame-only
	 * flags start false, so a rendition adds no URL flag until one of them is set. Bitrate stays 0
	 * until setBitrate is called.
	 */
	public boolean isAudio = false;
	public boolean isVideo = false;
	public String codecStr = "";
	public String resolutionStr = null;
	public boolean addAudioOnlyParam = false;
	public boolean addVideoOnlyParam = false;
	public boolean addKeyFrameOnlyParam = false;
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
