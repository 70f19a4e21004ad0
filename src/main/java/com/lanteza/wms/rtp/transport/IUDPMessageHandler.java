package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

/**
 * Receives datagrams and the opening and closing of transport sessions.
 */
public interface IUDPMessageHandler
{
	public void handleMessage(SocketAddress socketAddress, Object message);

	public void sessionOpened(IUDPTransportSession session);

	public void sessionClosed(IUDPTransportSession session);
}
