package com.lanteza.wms.transport.udp;

/**
 * A bound multicast receiving socket, with the provider that made it and its listener. It starts
 * open.
 */
public class MulticastIncomingConnection implements IUDPTransportIncomingConnection
{
	public MulticastIncoming parent = null;
	public MulticastListener listener = null;
	public boolean isOpen = true;

	public MulticastIncomingConnection(MulticastIncoming parent, MulticastListener listener)
	{
		this.parent = parent;
		this.listener = listener;
	}
}
