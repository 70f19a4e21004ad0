package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

// a provider of receiving sockets (unicast or multicast)
public interface IUDPTransportIncoming
{
	public void init(int count, IVHost vhost);

	/**
	 * The connection returned by bind is the handle that unbind takes.
	 */
	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String address, int port);

	public void unbind(IUDPTransportIncomingConnection connection);

	public long getConnectionCount();
}
