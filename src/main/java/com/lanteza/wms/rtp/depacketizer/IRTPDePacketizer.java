package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

/**
 * Turns one track's RTP and RTCP datagrams into media. init runs before startup, and the packet
 * handlers read buffer[offset, offset + len).
 */
public interface IRTPDePacketizer
{
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem);

	public void setProperties(WMSProperties properties);

	public WMSProperties getProperties();

	public boolean canHandle(RTPTrack track);

	public void startup(RTPTrack track);

	public void shutdown(RTPTrack track);

	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] buffer, int offset, int len);

	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] buffer, int offset, int len);

	public RTPReceiverReportHandler getReceiverReportHandler();
}
