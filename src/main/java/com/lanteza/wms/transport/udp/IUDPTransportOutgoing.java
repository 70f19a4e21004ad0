package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

// a provider of sending sockets (unicast or multicast)
public interface IUDPTransportOutgoing
{
	public void init(int maxConnectors, IVHost vhost);

	/**
	 * The connection returned by connect is the handle that disconnect takes.
	 */
	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig config, String destinationAddress, int destinationPort);

	public void disconnect(IUDPTransportOutgoingConnection connection);

	public long getConnectionCount();
}
