package com.lanteza.wms.transport.udp;

import java.net.SocketAddress;

import org.apache.mina.transport.socket.nio.DatagramAcceptor;

import com.lanteza.wms.rtp.transport.RTPUDPHandler;

/**
 * Holds one incoming unicast socket. getAddress reads the bind address from handlerAdapter, so the
 * handler must be set.
 */
public class UnicastIncomingConnection implements IUDPTransportIncomingConnection
{
	public UnicastIncoming parent = null;
	public DatagramAcceptor acceptor = null;
	public int connectorIndex = -1;
	public RTPUDPHandler handlerAdapter = null;

	public UnicastIncomingConnection(UnicastIncoming parent, DatagramAcceptor acceptor, int connectorIndex, RTPUDPHandler handlerAdapter)
	{
		this.parent = parent;
		this.acceptor = acceptor;
		this.connectorIndex = connectorIndex;
		this.handlerAdapter = handlerAdapter;
	}

	// the local address the socket is bound to
	public SocketAddress getAddress()
	{
		return handlerAdapter.getBindAddress();
	}
}
