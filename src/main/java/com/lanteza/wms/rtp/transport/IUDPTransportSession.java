package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

public interface IUDPTransportSession
{
	/**
	 * Sends len bytes of data, starting at offset, to destination.
	 */
	public void write(byte[] data, int offset, int len, SocketAddress destination);
}
