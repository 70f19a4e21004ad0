package com.lanteza.wms.rtp.model;

import java.net.SocketAddress;

/**
 * Receives one raw message; only the bytes from offset for length belong to it.
 */
public interface IRTPMessageHandler
{
	public void handleMessage(SocketAddress remoteAddress, byte[] buffer, int offset, int length);
}
