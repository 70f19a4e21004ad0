package com.lanteza.wms.transport.udp;

/**
 * Sends on a socket already connected to the destination given to connect.
 */
public interface IUDPTransportOutgoingConnection
{
	public void sendMessage(byte[] buffer, int offset, int length);
}
