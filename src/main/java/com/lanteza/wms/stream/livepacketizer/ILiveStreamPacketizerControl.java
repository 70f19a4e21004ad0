package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.stream.IMediaStream;

/**
 * Decides whether a live stream is packetized by a packetizer (set by the application).
 */
public interface ILiveStreamPacketizerControl
{
	/**
	 * Asked once per packetizer name and stream.
	 */
	public boolean isLiveStreamPacketize(String packetizer, IMediaStream stream);
}
