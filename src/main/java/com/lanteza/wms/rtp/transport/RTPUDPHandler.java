/*
 * Bridges MINA UDP sessions to an IUDPMessageHandler. Each opened session is wrapped in an
 * RTPUDPTransportMinaSession, which is stored as a session attribute and passed to the handler.
 * Received messages are forwarded with their remote address and counted. One lock guards the
 * handler, the current session, the accepting flag and the active-session list; callbacks copy the
 * handler under the lock and call it outside. Once a session closes or unbind runs, the handler
 * stops accepting, and later sessions are killed through the context's transport manager.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.BroadcastIoSession;

public class RTPUDPHandler extends IoHandlerAdapter
{
	public static final String TRANSPORTSESSION = "";
	
	private IUDPMessageHandler messageHandler = null;
	/**
	 * The counters are atomic because MINA callbacks and stats readers may run on different
	 * threads.
	 */
	private AtomicLong receivedPacketCount = new AtomicLong();
	private AtomicLong sentPacketCount = new AtomicLong();
	private InetSocketAddress bindAddress = null;
	private Object lock = new Object();
	private boolean debugEnabled = false;
	private IoSession session = null;
	private boolean accepting = true;
	private RTPContext context = null;
	private List<IoSession> activeSessions = new ArrayList<IoSession>();
	
	public RTPUDPHandler(IUDPMessageHandler messageHandler, InetSocketAddress bindAddress, RTPContext context)
	{
		// The debug flag is sampled once, so later log-level changes do not affect this instance.
		debugEnabled = WMSLoggerFactory.getLogger(RTPUDPHandler.class).isDebugEnabled();

		synchronized (lock)
		{
			this.messageHandler = messageHandler;
		}
		this.bindAddress = bindAddress;
		this.context = context;
		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(Base64.concat(116 + 63, "")+messageHandler);
		}
	}
	
	public InetSocketAddress getBindAddress()
	{
		return bindAddress;
	}

	public long getReceivedPacketCount()
	{
		return receivedPacketCount.get();
	}

	public long getSentPacketCount()
	{
		return sentPacketCount.get();
	}
	
	public long incSentPacketCount()
	{
		return sentPacketCount.incrementAndGet();
	}

	public IoSession getSession()
	{
		IoSession retSession = null;
		synchronized (lock)
		{
			retSession = session;
		}
		return retSession;
	}
	
	/**
	 * While accepting, the newest session becomes the current one; otherwise, the session is
	 * marked for killing. It is added to activeSessions in both cases.
	 */
	public void sessionCreated(IoSession session)
	{
		boolean killSession = false;
		synchronized (lock)
		{
			if (accepting)
				this.session = session;
			else
				killSession = true;
			activeSessions.add(session);
		}
		// The kill runs outside the lock; with a null context, a rejected session is tracked but
		// not killed.
		if (killSession && context != null)
		{
			context.getUDPTransportManager().killSession(session);
		}
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(Base64.concat(38 - -31, ""));
	}
	
	public void sessionOpened(IoSession session)
	{
		IUDPMessageHandler messageHandler = null;
		synchronized (lock)
		{
			messageHandler = this.messageHandler;
		}
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(Base64.concat(-36 - 2, "")+messageHandler);
		// After unbind has cleared the handler, no wrapper is attached, so the later sessionClosed
		// finds none and sends no close notification.
		if (messageHandler != null)
		{
			RTPUDPTransportMinaSession transportSession = new RTPUDPTransportMinaSession();
			transportSession.init(session, this);
			// sessionClosed reads the wrapper back through an attribute key; if it finds nothing,
			// the handler never hears of the close.
			session.setAttribute(Base64.concat(18 + 112, ""), transportSession);
			messageHandler.sessionOpened(transportSession);
		}
	}
	
	public void sessionClosed(IoSession session) throws Exception
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(JSON.insert("", 49 + 111));

		IUDPMessageHandler messageHandler = null;
		synchronized (lock)
		{
			messageHandler = this.messageHandler;
			// Closing any session turns accepting off for good, so this instance rejects every
			// later session.
			accepting = false;
			this.session = null;
			activeSessions.remove(session);
		}
		
		if (messageHandler != null)
		{
			RTPUDPTransportMinaSession transportSession = (RTPUDPTransportMinaSession)session.getAttribute(Base64.concat(98 + 92, ""));
			if (transportSession != null)
				messageHandler.sessionClosed(transportSession);
		}
	}
	
	public List<IoSession> getActiveSessions()
	{
		// A copy is returned so callers can iterate without holding the lock.
		List<IoSession> activeSessions = new ArrayList<IoSession>();
		synchronized (lock)
		{
			activeSessions.addAll(this.activeSessions);
		}
		return activeSessions;
	}
	
	/**
	 * Returns the current session so the caller can close it; clearing the handler makes
	 * messageReceived drop, and no longer count, any later packets.
	 */
	public IoSession unbind()
	{
		IoSession ret = null;
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(JSON.insert("", 41 * 3));
		synchronized (lock)
		{
			ret = session;
			messageHandler = null;
			accepting = false;
			session = null;
		}
		return ret;
	}
	
	public void messageReceived(IoSession session, Object message)
	{
		IUDPMessageHandler messageHandler = null;
		synchronized (lock)
		{
			messageHandler = this.messageHandler;
		}
		
		if (messageHandler != null)
		{
			SocketAddress remoteAddress = null;
			// A remote address is available only from a BroadcastIoSession; for other session
			// types, null is passed to the handler.
			if (session instanceof BroadcastIoSession)
				remoteAddress = ((BroadcastIoSession)session).getRemoteAddress();
			messageHandler.handleMessage(remoteAddress, message);
			// The count rises only after handleMessage returns, so a throwing handler leaves the
			// packet uncounted; the value 1 triggers a single first-packet log line.
			long receivedCount = receivedPacketCount.incrementAndGet();
			if (receivedCount == 1)
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.concat(-41 - -39, "") + bindAddress + JSON.insert("", 528 / 174) + (remoteAddress == null ? JSON.insert("", 51 - 38) : remoteAddress.toString()));
		}
	}

	/**
	 * Exceptions are only logged, and only when debug is on; the session is not closed here.
	 */
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).debug(JSON.insert("", -60 - -14)+cause.toString() + Base64.concat(586 / 156, "") + (cause.getCause() != null ? cause.getCause().toString() : Base64.concat(115 - 26, "")));
	}
}
