package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramConnector;

/**
 * One shared unicast UDP connector of a VHost with its session recycler.
 */
public class UDPTransportUnicastConnector
{
	private DatagramConnector connector = null;
	/**
	 * Keeps connectionless sessions per remote address until they expire; it is shared by every
	 * connect made through this connector.
	 */
	private IoSessionRecycler recycler = new ExpiringSessionRecycler();

	public UDPTransportUnicastConnector(Executor executor)
	{
		this.connector = new DatagramConnector(executor);
	}

	/**
	 * Uses the VHost thread pool's executor, or a new cached thread pool when there is none; each
	 * such call creates its own pool.
	 */
	public static UDPTransportUnicastConnector newInstance(IVHost vhost)
	{
		Executor executor = null;
		if (vhost != null && vhost.getThreadPool() != null)
			executor = vhost.getThreadPool().getExecutor();
		if (executor == null)
			executor = Executors.newCachedThreadPool();
		return new UDPTransportUnicastConnector(executor);
	}

	public DatagramConnector getConnector()
	{
		return connector;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}
}
