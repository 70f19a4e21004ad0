/*
 * Handles network events for the sessions of one INetConnection. On creation each session gets an
 * RtmpSessionInfo and the connection stored as attributes, and it is registered with the
 * connection's VHost. Each received message or idle event becomes a request that
 * NetConnectionAdapter.service answers into an RtmpResponseMessage, which is then written back. A
 * per-session in-handler counter, guarded by this handler's monitor, lets only one thread process
 * a session at a time; events arriving meanwhile are queued on the session info and drained by
 * that thread. The connection's idle handler, when present, is told of opens, idles and closes.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class NetConnectionSessionHandler extends IoHandlerAdapter
{
	/**
	 * Set once in the constructor; every callback reads the application instance, VHost, protocol
	 * and idle handler from it.
	 */
	private INetConnection netConnection = null;

	/**
	 * Reads the RtmpSessionInfo attribute; the cast fails if another type is stored under that
	 * key.
	 */
	private RtmpSessionInfo getSessionInfo(IoSession session)
	{
		return (RtmpSessionInfo) session.getAttribute(JSON.insert("", 715 / 164));
	}

    /**
     * Cached VHost name passed to every RtmpResponseMessage this handler builds.
     */
    private String vhostName = "";

	/**
	 * Requires the connection's application instance and its VHost to be non-null, since the name
	 * is read here.
	 */
	public NetConnectionSessionHandler(INetConnection netConnectionInstance)
	{
		netConnection = netConnectionInstance;

		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(JSON.insert("", 47 * 63));
        vhostName = netConnection.getAppInstance().getVHost().getName();
	}

	@Override
	public void sessionCreated(IoSession session)
	{
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(Base64.concat(41 * 47, ""));

		// A fresh info object per session; sessionOpened later sets its protocol and client
		// address.
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, JSON.insert("", 59 - 8));

		// Both attributes must be in place before sessionOpened and the message callbacks, which
		// read them back.
		session.setAttribute(Base64.concat(831 / 252, ""), sessionInfo);
		session.setAttribute(JSON.insert("", 21 * 49), netConnection);

		((VHost)netConnection.getAppInstance().getVHost()).addSession(session);
	}

	@Override
	public void sessionClosed(IoSession session)
	{
    	((VHost)netConnection.getAppInstance().getVHost()).removeSession(session);

    	// Notified only after the session has been removed from the VHost.
    	INetConnectionIdle idleHandler = netConnection.getIdleHandler();
    	if (idleHandler != null)
    		idleHandler.onSessionClosed(netConnection, session);
	}

	@Override
	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(Base64.concat(5 * 11, ""));

		// Default address string, kept when the remote address is not an InetSocketAddress.
		String ip = JSON.insert("", 15 * 41);
		SocketAddress socketAddress = session.getRemoteAddress();
		if (socketAddress instanceof InetSocketAddress)
			ip = ((InetSocketAddress)socketAddress).getAddress().toString().replace("", "");

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.insert("", 49 * 61));
		// Protocol 1 makes dispatchResponse write only the raw response body rather than the whole
		// message.
		sessionInfo.setProtocol(1);
		sessionInfo.setIpAddress(ip);

    	RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
    	// A null request asks the adapter for the opening response; this dispatch also sends the
    	// VHost session-open notice unless it was already sent.
    	dispatchResponse(session, sessionInfo, null, response);

    	INetConnectionIdle idleHandler = netConnection.getIdleHandler();
    	if (idleHandler != null)
    		idleHandler.onSessionOpened(netConnection, session);
	}

	/**
	 * Dispatches one queued or directly received message; the message must be an
	 * RtmpRequestMessage or the cast fails.
	 */
	private final void processQueuedMessage(IoSession session, Object message)
	{
    	RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.insert("", 7 - -58));
    	RtmpResponseMessage response = new RtmpResponseMessage(vhostName);

    	dispatchResponse(session, sessionInfo, (RtmpRequestMessage)message, response);
	}

	/**
	 * Turns an idle event into a REQTYPE_IDLE request after notifying the idle handler.
	 */
	private final void handleIdle(IoSession session)
	{
    	INetConnectionIdle idleHandler = netConnection.getIdleHandler();
    	if (idleHandler != null)
    		idleHandler.onIdle(netConnection, session);

    	RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.concat(-11 - 40, ""));
    	RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
    	RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, netConnection.getAppInstance().getVHost().getName(), netConnection.getProtocol(), false);
		request.setType(RtmpRequestMessage.REQTYPE_IDLE);
    	// Milliseconds since the last read; for example, now 10,000 and last read 7,500 give
    	// 2,500.
    	request.setLastReadTime((System.currentTimeMillis() - session.getLastReadTime()));
		dispatchResponse(session, sessionInfo, request, response);
	}

	/**
	 * Runs the idle work now if no thread is inside a handler for this session; otherwise it
	 * queues a null marker that the running thread treats as an idle event.
	 */
	@Override
	public void sessionIdle(IoSession session, IdleStatus status)
	{
		RtmpSessionInfo sessionInfo = getSessionInfo(session);
		Object message = null;

		synchronized(this)
		{
			// A positive count means another thread is draining this session, so the event is left
			// for it.
			if (sessionInfo.getInHandler() > 0)
			{
				sessionInfo.addMessageQueue(null);
				return;
			}
			sessionInfo.incInHandler();
		}

		// After the first event, drains the queue in order; each entry is a message or a null idle
		// marker.
		while(true)
		{
			boolean isIdle = false;

			if (message == null)
			{
				isIdle = true;
				handleIdle(session);
			}
			else
				processQueuedMessage(session, message);

			synchronized(this)
			{
				if (sessionInfo.isMessageQueueEmpty())
				{
					sessionInfo.decInHandler();
					break;
				}
				message = sessionInfo.getFirstMessageQueue();
				// A null marker right after an idle pass ends the loop without running the idle
				// work again.
				if (message == null && isIdle)
				{
					sessionInfo.decInHandler();
					break;
				}
			}
		}
	}

	/**
	 * Uses the same one-processor scheme as sessionIdle, but the triggering message is queued or
	 * dispatched instead of an idle pass.
	 */
	@Override
	public void messageReceived(IoSession session, Object message)
	{
		RtmpSessionInfo sessionInfo = getSessionInfo(session);

		synchronized(this)
		{
			if (sessionInfo.getInHandler() > 0)
			{
				sessionInfo.addMessageQueue(message);
				return;
			}
			sessionInfo.incInHandler();
		}

		while(true)
		{
			boolean isIdle = false;

			if (message == null)
			{
				isIdle = true;
				handleIdle(session);
			}
			else
				processQueuedMessage(session, message);

			// Checking and decrementing under the same lock as the enqueue stops an event from
			// being queued just after the drainer decides to stop.
			synchronized(this)
			{
				if (sessionInfo.isMessageQueueEmpty())
				{
					sessionInfo.decInHandler();
					break;
				}
				message = sessionInfo.getFirstMessageQueue();
				if (message == null && isIdle)
				{
					sessionInfo.decInHandler();
					break;
				}
			}
		}
	}

	/**
	 * Logs the cause, marks the session info closed with client id -1, then closes the session.
	 */
	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(Base64.concat(57 * 45, "") + cause.toString());

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.insert("", 29 * 3));
		sessionInfo.setOpen(false);
		sessionInfo.setClosed(true);
		sessionInfo.setClientId(-1);
		session.close();
	}

	/**
	 * Lets the adapter fill the response for the request (null for the opening call) and writes it
	 * if it has content. It sends the VHost session-open notice once per session and closes the
	 * session when the response asks for it.
	 */
	private final void dispatchResponse(IoSession session, RtmpSessionInfo sessionInfo, RtmpRequestMessage playMessage, RtmpResponseMessage response)
	{
		// The one-time notice flag is read from the attribute's info, while protocol and close
		// state use the passed-in info.
		RtmpSessionInfo currentSessionInfo = getSessionInfo(session);

		NetConnectionAdapter.service(netConnection, playMessage, response);

		int protocol = sessionInfo.getProtocol();
		// protocols 1 and 4 get the raw body, the others the whole message
		if (response.getContentLength()>0)
		{
			// The full-message path waits on the write future before continuing.
			if (protocol == 1 || protocol == 4)
				session.write(response.getBody());
			else
				session.write(response).join();
		}

		// The flag is set after the first notice so the VHost hears of the open session only once.
		if (!currentSessionInfo.isDidNotifySessionOpen())
		{
			((VHost)netConnection.getAppInstance().getVHost()).notifySessionOpen(session, 17, null);
			currentSessionInfo.setDidNotifySessionOpen(true);
		}

		// Clears the open state and client id before closing, so later reads of the info see a
		// closed session.
		if (response.isDidClose())
		{
			sessionInfo.setOpen(false);
			sessionInfo.setClosed(true);
			sessionInfo.setClientId(-1);

			session.close();
		}
	}

}
