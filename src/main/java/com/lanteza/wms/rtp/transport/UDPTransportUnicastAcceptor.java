package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;

/**
 * One shared unicast UDP acceptor of a VHost with its session recycler.
 */
public class UDPTransportUnicastAcceptor
{
	private DatagramAcceptor acceptor = null;
	/**
	 * Keeps connectionless sessions per remote address until they expire; it is shared by every
	 * bind made through this acceptor.
	 */
	private IoSessionRecycler recycler = new ExpiringSessionRecycler();

	public UDPTransportUnicastAcceptor(Executor executor)
	{
		this.acceptor = new DatagramAcceptor(executor);
	}

	/**
	 * Uses the VHost thread pool's executor, or a new cached thread pool when there is none; each
	 * such call creates its own pool.
	 */
	public static UDPTransportUnicastAcceptor newInstance(IVHost vhost)
	{
		Executor executor = null;
		if (vhost != null && vhost.getThreadPool() != null)
			executor = vhost.getThreadPool().getExecutor();
		if (executor == null)
			executor = Executors.newCachedThreadPool();
		return new UDPTransportUnicastAcceptor(executor);
	}

	public DatagramAcceptor getAcceptor()
	{
		return acceptor;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}
}
