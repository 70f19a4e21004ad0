package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Binds UDP sockets for RTP. Bindings are named by InetSocketAddress in unbind and the packet
 * counters.
 */
public interface IUDPTransport
{
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String bindAddress, int bindPort, String destinationAddress, int destinationPort, int direction);

	public void unbind(InetSocketAddress address);

	public void unbindAll();

	public void setRTPContext(RTPContext rtpContext);

	public void setTimeToLive(int timeToLive);

	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress);

	public void setLoggingContextStr(String loggingContextStr);

	public void copyContext(UDPTransportBase transport);

	public long getReceivedPacketCount(InetSocketAddress address);

	public long getSentPacketCount(InetSocketAddress address);
}
