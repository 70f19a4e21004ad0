package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;

/**
 * Pairs a transcoder VOD destination with a bitrate.
 */
public interface IHTTPStreamerTranscoderVODDestinationIndex
{
	public TranscoderVODDestination getTranscoderVODDestination();
	public void setTranscoderVODDestination(TranscoderVODDestination transcoderVODDestination);
	public int getBitrate();
	public void setBitrate(int bitrate);
}
