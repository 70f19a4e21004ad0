package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

/**
 * Implementations may keep state between calls, such as the time of the last report.
 */
public interface IRTPPacketizerRTCPSender
{
	/**
	 * Called before each packet a packetizer sends; sends an RTCP report when one is due and returns the bytes sent.
	 */
	public int sendRTCP(OutputStream os, IRTPPacketizer packetizer, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode);
}
