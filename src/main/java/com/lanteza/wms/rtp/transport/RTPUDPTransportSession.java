package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

/**
 * Transport session of a plain UDP socket listener: writes go out through the listener's socket.
 */
public class RTPUDPTransportSession implements IUDPTransportSession
{
	private RTPUDPListener listener = null;

	public void init(RTPUDPListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Does nothing until init has set a listener.
	 */
	public void write(byte[] data, int offset, int len, SocketAddress destination)
	{
		if (listener != null)
			listener.write(data, offset, len, destination);
	}
}
