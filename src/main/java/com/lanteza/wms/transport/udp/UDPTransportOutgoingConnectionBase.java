package com.lanteza.wms.transport.udp;

/**
 * Public fields shared by outgoing UDP connections. A new connection starts open and unicast.
 */
public abstract class UDPTransportOutgoingConnectionBase implements IUDPTransportOutgoingConnection
{
	public IUDPTransportOutgoing parent = null;
	public boolean isOpen = true;
	public boolean isMulticast = false;

	public IUDPTransportOutgoing getParent()
	{
		return parent;
	}

	public boolean isMulticast()
	{
		return isMulticast;
	}
}
