package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

/**
 * Turns AMF media packets into RTP packets for one track. handleAMFPacket and flushPackets return
 * the bytes written, and getDescribeInfo builds the SDP.
 */
public interface IRTPPacketizer
{
	public void init(IApplicationInstance appInstance, RTPSession rtpSession);

	/**
	 * timecode is in milliseconds; implementations scale it to the track timescale.
	 */
	public int handleAMFPacket(OutputStream os, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode);

	public int flushPackets(OutputStream os, IMediaStream stream, RTPTrack rtpTrack);

	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket packet, AMFPacket codecConfigPacket, int param, int timescale);

	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket packet, AMFPacket codecConfigPacket);

	public long getPacketCount();

	public long getByteCount();

	public long getRTCPOctetCount();

	public boolean isRTPWrapped();

	public void setRTPWrapped(boolean isRTPWrapped);

	public void resetSequence();

	public int getNextSequence();

	public int getSDPTypeId();

	public void setSDPTypeId(int sdpTypeId);
}
