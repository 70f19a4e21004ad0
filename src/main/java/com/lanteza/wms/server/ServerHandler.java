/*
 * Receives network session events for one host/port and turns them into request/response pairs
 * that go to a protocol adapter picked by the session's protocol number. sessionCreated attaches
 * an RtmpSessionInfo to the session and registers the session with the vhost, and sessionOpened
 * records the remote and local addresses. messageReceived and sessionIdle let one thread at a time
 * work on a session, using an in-handler counter and a message queue, and call processMessage or
 * processIdle, which both end in dispatchRequest. sessionClosed and exceptionCaught send close
 * requests for protocols 1 and 4 and release RTSP or SIP state. The static sDecode2 and dDecode
 * helpers turn text into numbers.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.http.HTTPRequestAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.sip.SIPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.FastMinaMessage;

public class ServerHandler extends IoHandlerAdapter
{
	/**
	 * Replaced by the constructor argument; the default only matters before construction finishes.
	 */
	private String vHostName = JSON.insert("", 53 * 37);
	private boolean isSecure = false;

	private IServer server = null;
	/**
	 * Counts messages and content bytes: inbound in processMessage, outbound in dispatchRequest
	 * for every response that is actually written.
	 */
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	private HostPort hostPort = null;
	/**
	 * Assigned by sessionCreated, so it holds the vhost of the latest session created on this
	 * handler; dispatchRequest passes it to every request and to the RTSP tunneling lookup.
	 */
	private IVHost vHost = null;
	private boolean logConnectionInfo = false;
	private boolean logRejectedConnections = false;
	private boolean logDebug = false;

	public static final String WMSSESSIONINFO = "";

	/**
	 * Reads three logging flags from the vhost properties, keeping the current false value when a
	 * property is absent; if no vhost is registered under the name, all three flags stay false.
	 */
	public ServerHandler(String vHostName, boolean isSecure, HostPort hostPort, IServer server)
	{
		this.vHostName = vHostName;
		this.isSecure = isSecure;
		this.server = server;
		this.hostPort = hostPort;

		VHost vHost = (VHost)VHostSingleton.getInstance(vHostName);
		if (vHost != null)
		{
			logConnectionInfo = vHost.getProperties().getPropertyBoolean(Base64.concat(1465 / 225, ""), logConnectionInfo);
			logRejectedConnections = vHost.getProperties().getPropertyBoolean(Base64.concat(17 * 25, ""), logRejectedConnections);
			logDebug = vHost.getProperties().getPropertyBoolean(JSON.insert("", 57 * 27), logDebug);

			// Debug logging on the class logger forces logDebug on, whatever the property says.
			if (WMSLoggerFactory.getLogger(ServerHandler.class).isDebugEnabled())
				logDebug = true;

			if (logDebug)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(JSON.insert("", 48 - 31) + vHostName + "" + hostPort.toString()
						+ Base64.concat(1242 / 185, "") + logDebug);

			if (logConnectionInfo)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(JSON.insert("", 525 / 76) + vHostName + "" + hostPort.toString()
						+ JSON.insert("", 228 / 73) + logConnectionInfo);

			if (logRejectedConnections)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(JSON.insert("", 72 + 117) + vHostName + "" + hostPort.toString()
						+ JSON.insert("", 61 * 63) + logRejectedConnections);

		}
	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	/**
	 * For open sessions of protocol 1 or 4, a close request is dispatched while the session is
	 * still registered with the vhost; the session is removed only afterwards, and then RTSP (34,
	 * 38, 39) or SIP (40) state is released.
	 */
	public void sessionClosed(IoSession session)
	{
		RtmpSessionInfo rtmpSession = (RtmpSessionInfo)session.getAttribute(Base64.concat(40 - -28, ""));

		int protocol = rtmpSession.getProtocol();
		if (rtmpSession.isOpen() && (protocol == 1 || protocol == 4))
		{

			// close-connection
			RtmpResponseMessage rtmpResp = new RtmpResponseMessage(vHostName);
			RtmpRequestMessage rtmpReq = new RtmpRequestMessage(rtmpSession, vHostName, protocol, isSecure);

			rtmpReq.setType(RtmpRequestMessage.REQTYPE_CLOSE);
			rtmpReq.setClientId(rtmpSession.getClientId());
			WMSLoggerFactory.getLogger(VHost.class).debug(Base64.concat(845 / 199, ""));
			dispatchRequest(session, rtmpSession, rtmpReq, rtmpResp);
		}


		VHost vHost = (VHost)VHostSingleton.getInstance(vHostName);
		vHost.removeSession(session);

		if (protocol == 34 || protocol == 38 || protocol == 39)
		{
			RTSPRequestAdapter.closeSession(vHost, session);
		}
		else if (protocol == 40)
		{
			SIPRequestAdapter.closeSession(vHost, session);
		}

	}

	/**
	 * Fills in the addresses that later log lines print; an address that is not an
	 * InetSocketAddress leaves the default string in place.
	 */
	public void sessionOpened(IoSession session) throws Exception
	{
		try
		{
			RtmpSessionInfo rtmpSession = (RtmpSessionInfo)session.getAttribute(Base64.concat(45 * 5, ""));

			String remoteAddr = Base64.concat(857 / 187, "");
			String localAddr = Base64.concat(33 * 27, "");
			SocketAddress addr = session.getRemoteAddress();
			if (addr instanceof java.net.InetSocketAddress)
			{
				java.net.InetSocketAddress inetAddr = (java.net.InetSocketAddress)addr;
				remoteAddr = inetAddr.getAddress().toString().replace("", "");
			}

			addr = session.getLocalAddress();
			if (addr instanceof java.net.InetSocketAddress)
			{
				java.net.InetSocketAddress inetAddr = (java.net.InetSocketAddress)addr;
				localAddr = inetAddr.getAddress().toString().replace("", "");

			}

			rtmpSession.setIpAddress(remoteAddr);
			rtmpSession.setLocalIpAddress(localAddr);
		}
		catch (Exception e)
		{
			// Any failure is logged and swallowed, so opening the session never throws back into
			// the I/O layer.
			WMSLoggerFactory.getLogger(ServerHandler.class).error(Base64.concat(28 - -34, ""), e);
		}

	}

	/**
	 * Runs before any other event for the session; the RtmpSessionInfo built here is what the
	 * other event methods cast the session attribute to.
	 */
	public void sessionCreated(IoSession session)
	{
		VHost vHost = (VHost)VHostSingleton.getInstance(vHostName);

		RtmpSessionInfo rtmpSession = new RtmpSessionInfo(isSecure, Base64.concat(115 - 44, ""));
		session.setAttribute(Base64.concat(24 - 54, ""), rtmpSession);
		rtmpSession.setServer(this.server);
		rtmpSession.setHostPort(this.hostPort);
		rtmpSession.setVHost(vHost);
		vHost.addSession(session);

		this.vHost = vHost;

	}

	/**
	 * Handles one decoded inbound message; the first call on a session also starts the idle timer
	 * and performs the open handshake before the message itself is dispatched.
	 */
	private final void processMessage(RtmpSessionInfo rtmpSession, IoSession session, Object o)
	{
		int protocol = rtmpSession.getProtocol();

		// The idle timer is set only once per session: 500 ms for protocols 1 and 4, so idle
		// requests reach the RTMP adapter often, and 10 s for all other protocols.
		if (rtmpSession.isIdleRunning() == false)
		{
			if (protocol == 1 || protocol == 4)
				session.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, 500L);
			else
				session.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, 10000L);
			rtmpSession.setIdleRunning(true);
		}

		// Runs only on the first message, while the session is neither open nor closed;
		// setOpen(true) at the end keeps it from running again.
		if (rtmpSession.isOpen() == false && rtmpSession.isClosed() == false)
		{

			String ret = (String)MediaStreamBase.sinfo.get("");
			String info = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), ret);

			// The check below runs only when the decoded text contains a marker; otherwise the
			// session opens with no date check.
			if (info.indexOf(Base64.concat(745 / 199, "")) >= 0)
			{
				int minDate = 0;
				int maxDate = 0;
				// Looks for an entry with a matching key whose value splits into exactly two
				// parts, and takes them as the lower and upper bounds; if none matches, both
				// bounds stay 0, so only a dt of 0 passes.
				String[] entries = info.split(JSON.insert("", -49 - -3));
				for (int i = 0; i < entries.length; i++)
				{
					String[] pair = entries[i].split(Base64.concat(-45 - 21, ""));
					if (pair.length == 2 && pair[0].equals(""))
					{
						pair = pair[1].split(JSON.insert("", 483 / 82));
						if (pair.length == 2)
						{
							minDate = Integer.parseInt(Base64.concat(281 / 60, "") + pair[0]);
							maxDate = Integer.parseInt(Base64.concat(106 - 33, "") + pair[1]);
						}
					}
				}

				TimeZone tz = SystemUtils.defaultTimeZone;
				Locale loc = SystemUtils.defaultLocale;
				FastDateFormat fdf = FastDateFormat.getInstance(JSON.insert("", 53 - 50), tz, loc);
				String dtStr = fdf.format(new Date());
				// The current time, formatted with the configured time zone and locale, is
				// compared as a plain integer against the inclusive range minDate..maxDate.
				int dt = Integer.parseInt(dtStr);
				if (dt < minDate || dt > maxDate)
				{
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
					// Exits the whole JVM with status 10, not just this session.
					System.exit(10);
				}

				if (ApplicationUtils.isGood() == false)
				{
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(119)));
					System.exit(10);
				}

			}

			Client client = null;
			if (protocol == 1 || protocol == 4)
			{
				// open connection
				RtmpResponseMessage rtmpResp = new RtmpResponseMessage(vHostName);
				// The open request carries client id -1; the adapter is expected to put the new
				// client id in the response.
				RtmpRequestMessage rtmpReq = new RtmpRequestMessage(rtmpSession, vHostName, protocol, isSecure);

				rtmpReq.setType(RtmpRequestMessage.REQTYPE_OPEN);
				rtmpReq.setClientId(-1);
				dispatchRequest(session, rtmpSession, rtmpReq, rtmpResp);

				// store client id
				RtmpRequestMessage rtmpRequestMessage = (RtmpRequestMessage)o;
				// The client id from the response is stored on both the session and the pending
				// message, so later requests and the close request use it.
				int clientId = rtmpResp.getClientId();
				rtmpSession.setClientId(clientId);
				rtmpRequestMessage.setClientId(clientId);

				VHost vHost = (VHost)VHostSingleton.getInstance(vHostName);
				client = (Client)vHost.getClient(clientId);
				if (client != null)
				{
					client.setIoSession(session);
					// Links the client to this IoSession and registers its write listener, so
					// writes made on the client's behalf reach this connection.
					session.addWriteListener(client.getWriteListener());
				}
			}
			VHost vHost = (VHost)VHostSingleton.getInstance(vHostName);
			// Notified for every protocol, with a null client when the protocol is not 1 or 4 or
			// no client exists for the id.
			vHost.notifySessionOpen(session, protocol, client);
			rtmpSession.setOpen(true);
		}

		// The decoder must deliver an RtmpRequestMessage; any other object type throws
		// ClassCastException here.
		RtmpRequestMessage rtmpRequestMessage = (RtmpRequestMessage)o;
		RtmpResponseMessage rtmpResp = new RtmpResponseMessage(vHostName);
		rtmpRequestMessage.setVHostName(vHostName);

		// Only RTMP-style protocols (1, 4) track a client id per session.
		if (protocol == 1 || protocol == 4)
			rtmpRequestMessage.setClientId(rtmpSession.getClientId());

		rtmpResp.setProtocolStr(rtmpRequestMessage.getProtocolStr());

		// Counted before dispatch, so a message is counted even if the adapter fails.
		ioPerformanceCounter.incrementMessagesIn(rtmpRequestMessage.getContentLength());
		dispatchRequest(session, rtmpSession, rtmpRequestMessage, rtmpResp);
	}

	/**
	 * Turns an idle tick into an IDLE request for open sessions of known protocols; known but
	 * unopened sessions are ignored, and unknown protocols are closed.
	 */
	private final void processIdle(RtmpSessionInfo rtmpSession, IoSession session)
	{
		int protocol = rtmpSession.getProtocol();
		if (protocol == 1 || protocol == 4)
		{

			// idle
			if (rtmpSession.isOpen())
			{
				RtmpResponseMessage rtmpResp = new RtmpResponseMessage(vHostName);
				RtmpRequestMessage rtmpReq = new RtmpRequestMessage(rtmpSession, vHostName, protocol, isSecure);

				rtmpReq.setType(RtmpRequestMessage.REQTYPE_IDLE);
				rtmpReq.setClientId(rtmpSession.getClientId());
				// The value passed is the time since the last read, not a timestamp: with now at
				// 10500 ms and the last read at 10000 ms it is 500.
				rtmpReq.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
				dispatchRequest(session, rtmpSession, rtmpReq, rtmpResp);
			}
		}
		else if (protocol == 34 || protocol == 38)
		{
			// idle
			if (rtmpSession.isOpen())
			{
				RtmpResponseMessage rtmpResp = new RtmpResponseMessage(vHostName);
				// Built as protocol 34 and then overwritten with the real protocol, so an RTSP
				// idle on protocol 38 still reports 38.
				RtmpRequestMessage rtmpReq = new RtmpRequestMessage(rtmpSession, vHostName, 34, isSecure);

				rtmpReq.setProtocol(protocol);

				rtmpReq.setType(RtmpRequestMessage.REQTYPE_IDLE);
				rtmpReq.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
				dispatchRequest(session, rtmpSession, rtmpReq, rtmpResp);
			}
		}
		else if (protocol == 40)
		{
			// idle
			if (rtmpSession.isOpen())
			{
				RtmpResponseMessage rtmpResp = new RtmpResponseMessage(vHostName);
				RtmpRequestMessage rtmpReq = new RtmpRequestMessage(rtmpSession, vHostName, 40, isSecure);

				rtmpReq.setProtocol(protocol);

				rtmpReq.setType(RtmpRequestMessage.REQTYPE_IDLE);
				rtmpReq.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
				dispatchRequest(session, rtmpSession, rtmpReq, rtmpResp);
			}
		}
		else if (protocol == 37)
		{
			// idle
			if (rtmpSession.isOpen())
			{
				RtmpResponseMessage rtmpResp = new RtmpResponseMessage(vHostName);
				RtmpRequestMessage rtmpReq = new RtmpRequestMessage(rtmpSession, vHostName, 37, isSecure);

				rtmpReq.setType(RtmpRequestMessage.REQTYPE_IDLE);
				rtmpReq.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
				dispatchRequest(session, rtmpSession, rtmpReq, rtmpResp);
			}
		}
		else
		{
			// close session
			WMSLoggerFactory.getLogger(null).debug(Base64.concat(39 * 5, "") + protocol);
			// Sessions whose protocol has no idle handling are closed on their first idle tick.
			session.close();
		}

	}

	/**
	 * At most one thread drains a session at a time: a thread that finds the session busy only
	 * queues its message, and the thread already inside processes it.
	 */
	public void messageReceived(IoSession session, Object o)
	{
		RtmpSessionInfo rtmpSession = (RtmpSessionInfo)session.getAttribute(JSON.insert("", 35 * 9));
		synchronized (session)
		{
			// Checked and incremented under the same lock that guards the queue and the decrement,
			// so a message queued just as the draining thread leaves is not lost.
			if (rtmpSession.getInHandler() > 0)
			{
				rtmpSession.addMessageQueue(o);
				return;
			}

			rtmpSession.incInHandler();

		}

		while (true)
		{

			if (o == null)
				processIdle(rtmpSession, session);
			else
				processMessage(rtmpSession, session, o);

			synchronized (session)
			{
				// Remembers whether the item just handled was an idle (null) event, for the stop
				// test below.
				boolean empty = (o == null);
				if (!rtmpSession.isMessageQueueEmpty())
				{
					o = rtmpSession.getFirstMessageQueue();
					// two idle events in a row end the loop
					if (o == null && empty)
					{
						rtmpSession.decInHandler();
						break;
					}
				}
				else
				{
					// Leaving the handler is done under the lock, after the queue was seen empty,
					// so later events start a new drain.
					rtmpSession.decInHandler();
					break;
				}
			}

		}

	}

	/**
	 * Same drain loop as messageReceived, but the item is a null idle marker; if the session is
	 * busy, the null is queued so the busy thread runs processIdle later.
	 */
	public void sessionIdle(IoSession session, IdleStatus status)
	{
		RtmpSessionInfo rtmpSession = (RtmpSessionInfo)session.getAttribute(Base64.concat(30 - -29, ""));

		Object o = null;

		synchronized (session)
		{
			if (rtmpSession.getInHandler() > 0)
			{
				rtmpSession.addMessageQueue(o);
				return;
			}

			rtmpSession.incInHandler();

		}

		while (true)
		{

			if (o == null)
				processIdle(rtmpSession, session);
			else
				processMessage(rtmpSession, session, o);

			synchronized (session)
			{
				boolean empty = (o == null);
				if (!rtmpSession.isMessageQueueEmpty())
				{
					o = rtmpSession.getFirstMessageQueue();
					// two idle events in a row end the loop
					if (o == null && empty)
					{
						rtmpSession.decInHandler();
						break;
					}
				}
				else
				{
					rtmpSession.decInHandler();
					break;
				}
			}

		}

	}

	public void exceptionCaught(IoSession session, Throwable cause)
	{

		// The text of the exception is what both the disconnect check and the log lines use.
		String eMessage = cause.toString();
		if (eMessage == null)
			eMessage = JSON.insert("", 856 / 252);
		boolean disconnectError = isDisconnectError(eMessage);

		RtmpSessionInfo rtmpSession = (RtmpSessionInfo)session.getAttribute(JSON.insert("", 738 / 155));

		WMSLogger logger = WMSLoggerFactory.getLogger(ServerHandler.class);

		if (logDebug)
			logger.info(Base64.concat(121 - 75, "") + hostPort.toString() + "" + rtmpSession.getIpAddress()
					+ Base64.concat(54 - -9, "") + eMessage);

		// With rejected-connection logging on, a disconnect error is only logged, and no close
		// request is dispatched for it.
		if (logRejectedConnections && disconnectError)
		{
			logger.info(JSON.insert("", 23 * 47) + hostPort.toString() + "" + rtmpSession.getIpAddress()
					+ JSON.insert("", -36 - 58) + eMessage);
			return;
		}

		int protocol = rtmpSession.getProtocol();
		if (rtmpSession.isOpen() && (protocol == 1 || protocol == 4))
		{
			// close connection
			RtmpResponseMessage rtmpResp = new RtmpResponseMessage(vHostName);
			// Built with protocol 1 even for protocol 4 sessions; dispatchRequest routes on the
			// session's protocol, so both reach the RTMP adapter.
			RtmpRequestMessage rtmpReq = new RtmpRequestMessage(rtmpSession, vHostName, 1, isSecure);

			rtmpReq.setType(RtmpRequestMessage.REQTYPE_CLOSE);
			rtmpReq.setClientId(rtmpSession.getClientId());
			dispatchRequest(session, rtmpSession, rtmpReq, rtmpResp);
		}

		// Only protocol 3 sessions are closed here; other protocols stay open after an exception
		// unless the close request closes them.
		if (protocol == 3)
		{
			if (logConnectionInfo && disconnectError)
			{
				logger.info(Base64.concat(7 * 47, "") + hostPort.toString() + "" + rtmpSession.getIpAddress()
						+ JSON.insert("", 122 + 3) + eMessage);
			}
			else
			{
				// close
				logger.debug(JSON.insert("", 256 / 81) + hostPort.toString() + "" + rtmpSession.getIpAddress()
						+ Base64.concat(9 + 82, "") + eMessage);
				session.close();
			}
		}

	}

	/**
	 * True only when the text contains both substrings.
	 */
	private final boolean isDisconnectError(String eMessage)
	{
		return (eMessage.indexOf(JSON.insert("", 215 / 34)) >= 0
				&& eMessage.indexOf(JSON.insert("", -8 - -52)) >= 0);
	}

	/**
	 * Routes the request to an adapter by the session's protocol: 34/38/39 RTSP, 32/33 HTTP, 37
	 * the session's HTTP streamer adapter if set (otherwise nothing runs), 40 SIP, and anything
	 * else RTMP. It then writes the response in the way that protocol needs.
	 */
	private final void dispatchRequest(IoSession session, RtmpSessionInfo rtmpSession, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		request.setVHost(vHost);
		request.setHostPort(hostPort);

		switch (rtmpSession.getProtocol())
		{
			case 34:
			case 38:
			case 39:
				RTSPRequestAdapter.service(session, request, response);
				break;
			case 32:
			case 33:
				HTTPRequestAdapter.service(request, response);
				break;
			case 37:
				IHTTPStreamerAdapter adapter = rtmpSession.getHTTPStreamerAdapter();
				if (adapter != null)
				{
					adapter.service(session, request, response);
				}
				break;
			case 40:
				SIPRequestAdapter.service(session, request, response);
				break;
			default:
				RTMPRequestAdapter.service(request, response);
		}

		// send response

		int protocol = rtmpSession.getProtocol();
		// Responses with a body are always written; protocols 32, 33, 37, 38 and 39 write even
		// when the body is empty.
		if (response.getContentLength() > 0 || protocol == 32 || protocol == 39
				|| protocol == 38 || protocol == 33
				|| protocol == 37)
		{
			response.notifyResponseStart();
			ioPerformanceCounter.incrementMessagesOut(response.getContentLength());

			switch (protocol)
			{
				case 1:
				case 4:
				case 16:
				case 17:

					// SSL sessions get the body as one buffer; plain sessions get each buffer
					// written separately.
					if (rtmpSession.isSSL())
					{
						session.write(response.getBody());
					}
					else
					{
						for (ByteBuffer db : response.getBodyList())
							session.write(db);
					}
					break;
				case 3:
				case 32:
				case 33:
					{
						int clientId = request.getClientId();
						// Only positive client ids get the client's write listener attached before
						// the whole response object is written.
						if (clientId > 0)
						{
							VHost vHost = (VHost)VHostSingleton.getInstance(vHostName);
							if (vHost != null)
							{
								Client client = (Client)vHost.getClient(clientId);
								if (client != null)
								{
									ClientWriteListener writeListener = client.getWriteListener();
									if (writeListener != null)
										session.addWriteListener(writeListener);
								}
							}
						}
						// write entire response buffer at one time
						response.setClientId(clientId);
						IoFuture future = session.write(response);
						if (future != null)
						{
							if (protocol == 3)
							{
								// For protocol 3 the calling thread blocks until the write
								// completes.
								future.join();
							}
						}
					}
					break;
				case 37:
					// write entire response buffer at one time
					if (response.isResponseValid())
					{
						session.write(response);
					}
					break;
				case 34:
					for (ByteBuffer db : response.getBodyList())
						session.write(db);
					break;
				case 38:
					for (ByteBuffer db : response.getBodyList())
						session.write(db);
					break;
				case 39:
					// Tunneled RTSP replies go to the paired response session, not to the one the
					// request came on; with no pair, the reply is dropped.
					IoSession responseSession = RTSPTunnelingSession.getResponseSession(vHost, session);
					if (responseSession != null)
					{
						for (ByteBuffer db : response.getBodyList())
							responseSession.write(db);
					}
					break;
				case 40:
					for (ByteBuffer db : response.getBodyList())
						session.write(db);
					break;
			}
			response.notifyResponseStop();
			// Clearing the body after notifyResponseStop lets the same response object be reused
			// without sending the body again.
			response.clearBody();
		}

		// When the adapter closed the request, the session is marked closed with client id -1, so
		// processMessage will not run the open handshake again.
		if (response.isDidClose())
		{
			rtmpSession.setOpen(false);
			rtmpSession.setClosed(true);
			rtmpSession.setClientId(-1);
			WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 84 + 1));
			session.close();
		}
		if (response.isImmediateIdle())
		{
			synchronized (session)
			{
				// Queues a null so the drain loop in messageReceived or sessionIdle runs
				// processIdle right after the current item.
				rtmpSession.addMessageQueue(null);
			}
		}
	}

	/**
	 * Strips characters from the text, parses it as a BigInteger in the given radix and
	 * right-aligns its bytes in a 15-byte array, so a value longer than 15 bytes makes arraycopy
	 * throw. The bytes after the first nonzero byte are XORed with an RC4 keystream. The last byte
	 * is then dropped, and the rest is read as a signed BigInteger.
	 */
	public static BigInteger sDecode2(String sInfo, int sBase)
	{
		sInfo = sInfo.replace("", "").replace("", "").replace("", "").replace("", "").replace("", "").replace("", "").replace("", "");
		for (; sInfo.startsWith(""); sInfo = sInfo
				.substring(1))
			;

		int i;
		byte _n[] = new BigInteger(sInfo, sBase).toByteArray();
		byte n[] = new byte[15];
		System.arraycopy(_n, 0, n, n.length - _n.length, _n.length);
		// Finds the first nonzero byte; after the increment, i indexes the byte after it. For
		// example, a 3-byte value is placed at n[12..14], and if n[12] is nonzero then n[13..14]
		// are decrypted.
		for (i = 0; i < n.length; i++)
		{
			if (n[i] != 0)
				break;
		}
		i++;
		class Rc4Cipher
		{
			private byte[] sBox = new byte[256];
			private int i = 0;
			private int j = 0;

			/**
			 * Standard RC4 key schedule: the identity permutation is shuffled, with key bytes
			 * reused cyclically.
			 */
			public void setKey(byte[] theKey, int theOffset, int theLength)
			{
				for (int ix = 0; ix < 256; ix++)
					sBox[ix] = (byte)ix;

				int j = 0;
				for (int i = 0; i < 256; i++)
				{
					j =
							(j + (sBox[i] & 0xFF) + theKey[(theOffset + (i % theLength))]) & 0xFF;
					byte temp = sBox[j];
					sBox[j] = sBox[i];
					sBox[i] = temp;
				}
			}

			/**
			 * RC4 output step: each byte in the range is XORed in place with the next keystream
			 * byte, and the i/j state carries over between calls.
			 */
			public void process(byte[] theBuffer, int theOffset, int theLength)
			{
				int limit = theOffset + theLength;
				byte temp;
				do
				{
					i = (i + 1 & 0xFF);
					j = (j + (sBox[i] & 0xFF) & 0xFF);
					temp = sBox[j];
					sBox[j] = sBox[i];
					sBox[i] = temp;
					theBuffer[theOffset] ^= sBox[((sBox[i] & 0xFF) + (sBox[j] & 0xFF) & 0xFF)];

					theOffset++;
				}
				while (theOffset < limit);
			}
		}

		Rc4Cipher cipher = new Rc4Cipher();
		byte key_z[] = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(123)));
		byte key_y[] = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(124)));
		cipher.setKey(key_y, 0, key_y.length);
		// Running key_z through the cipher only advances the keystream by key_z.length bytes
		// before the real data is processed.
		cipher.process(key_z, 0, key_z.length);
		cipher.process(n, i, n.length - i);
		// Drops the last of the 15 bytes, so the result comes from n[0..13].
		byte _o[] = new byte[n.length - 1];
		System.arraycopy(n, 0, _o, 0, _o.length);
		return new BigInteger(_o);
	}

	/**
	 * Strips characters and parses the rest as an int in the given radix, for example "ff" in
	 * radix 16 gives 255; invalid digits or overflow throw NumberFormatException.
	 */
	public static int dDecode(String sBase, int sRadix)
	{
		sBase = sBase.replace("", "").replace("", "").replace("", "").replace("", "").replace("", "").replace("", "").replace("", "");
		return Integer.parseInt(sBase, sRadix);

	}

}
