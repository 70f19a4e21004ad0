package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.Executor;

/**
 * Settings shared by the UDP transports: the RTP context (VHost) they work for, multicast time to live
 * and interface, and the context string for log lines.
 */
public abstract class UDPTransportBase
{
	protected RTPContext rtpContext = null;
	/**
	 * Default multicast time to live of 63.
	 */
	protected int timeToLive = 63;
	protected InetAddress multicastInterfaceAddress = null;
	protected String loggingContextStr = "";

	/**
	 * Shares the same RTPContext object and copies the other settings.
	 */
	public void copyContext(UDPTransportBase transport)
	{
		this.rtpContext = transport.rtpContext;
		this.timeToLive = transport.timeToLive;
		this.multicastInterfaceAddress = transport.multicastInterfaceAddress;
		this.loggingContextStr = transport.loggingContextStr;
	}

	// lock guarding the socket addresses of the RTP context
	protected Object getSocketLock()
	{
		// Without a context each transport locks on itself, so reservations are not coordinated
		// across transports.
		return rtpContext != null ? rtpContext.getLock() : this;
	}

	// takes a socket address in the RTP context; false when another transport holds it
	protected boolean acquireSocketAddress(SocketAddress socketAddress)
	{
		// Without a context every address counts as free and nothing is tracked.
		return rtpContext == null || rtpContext.acquireSocketAddress(socketAddress);
	}

	// frees a socket address the transport held in the RTP context
	protected void releaseSocketAddress(SocketAddress socketAddress)
	{
		if (rtpContext != null)
			rtpContext.releaseSocketAddress(socketAddress);
	}

	// the executor that handles received packets: the VHost's thread pool
	protected Executor getExecutor()
	{
		// Null when there is no context, VHost or thread pool.
		IVHost vhost = rtpContext == null ? null : rtpContext.getVHost();
		if (vhost != null && vhost.getThreadPool() != null)
			return vhost.getThreadPool().getExecutor();
		return null;
	}

	public RTPContext getRTPContext()
	{
		return rtpContext;
	}

	public void setRTPContext(RTPContext rtpContext)
	{
		this.rtpContext = rtpContext;
	}

	public int getTimeToLive()
	{
		return timeToLive;
	}

	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}

	public InetAddress getMulticastInterfaceAddress()
	{
		return multicastInterfaceAddress;
	}

	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress)
	{
		this.multicastInterfaceAddress = multicastInterfaceAddress;
	}

	public String getLoggingContextStr()
	{
		return loggingContextStr;
	}

	public void setLoggingContextStr(String loggingContextStr)
	{
		this.loggingContextStr = loggingContextStr;
	}

	// transports that count packets override these
	public long getReceivedPacketCount(InetSocketAddress address)
	{
		return 0;
	}

	public long getSentPacketCount(InetSocketAddress address)
	{
		return 0;
	}
}
