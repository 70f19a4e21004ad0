package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

/**
 * Transport session of a multicast listener: writes go out through the listener's socket.
 */
public class RTPMulticastTransportSession implements IUDPTransportSession
{
	private RTPMulticastListener listener = null;

	public void init(RTPMulticastListener listener)
	{
		this.listener = listener;
	}

	public void write(byte[] data, int offset, int len, SocketAddress destination)
	{
		// Writes made before init are dropped.
		if (listener != null)
			listener.write(data, offset, len, destination);
	}
}
