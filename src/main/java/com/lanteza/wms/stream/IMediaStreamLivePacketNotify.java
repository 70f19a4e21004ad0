package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;

/**
 * Receives each live packet of a stream as it arrives.
 */
public interface IMediaStreamLivePacketNotify
{
	/**
	 * The packet belongs to the given stream.
	 */
	public void onLivePacket(IMediaStream stream, AMFPacket packet);
}
