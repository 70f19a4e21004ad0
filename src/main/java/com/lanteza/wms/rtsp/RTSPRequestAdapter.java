/*
 * Routes RTSP connection events for a virtual host to the RTSP core. service() first retries any
 * deferred request, then sends new data either to the tunnelling GET/POST handlers or to
 * decodeMessage, and sends idle ticks to handleIdle or handleTunnelingIdle. decodeMessage splits
 * the byte stream into '$' interleaved packets and RTSP requests, and keeps any incomplete tail as
 * a leftover on the RtmpSessionInfo for the next call. handleMessage finds or creates the
 * RTPSession through getSession, authenticates the request, calls the matching RTSPCore method,
 * and either serializes the responses or stores the request as pending. Connection-counter calls
 * and application lookups run under the vhost application write lock.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostRTSPRequestValidator;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

/**
 * Holds only static methods and no state of its own; per-connection state lives in
 * RtmpSessionInfo, and session state lives in the vhost's RTPContext and RTPSessions.
 */
public class RTSPRequestAdapter
{
	/**
	 * Looks up an existing RTP session using the RTSP session id stored on the connection's
	 * RtmpSessionInfo, and never creates one. It returns null when the vhost, its RTP context, its
	 * session table, the session info or the id is missing. handleIdle uses it so that idle ticks
	 * never create sessions.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage rtmpRequest)
	{
		String rtspSessionId = null;

		RTPSession rtpSession = null;
		IVHost vhost = rtmpRequest.getVHost();

		if (vhost == null)
			return null;
		RTPContext vhostContext = vhost.getRTPContext();
		if (vhostContext == null)
			return null;
		RTPSessions rtpSessions = vhostContext.getSessions();
		if (rtpSessions == null)
			return null;

		if (rtspSessionId == null)
		{
			RtmpSessionInfo rtmpSessionInfo = rtmpRequest.getSessionInfo();
			if (rtmpSessionInfo != null)
				rtspSessionId = rtmpSessionInfo.getRTSPSessionId();
		}

		if (rtspSessionId != null)
			rtpSession = rtpSessions.getSession(rtspSessionId);

		return rtpSession;
	}

	/**
	 * Resolves the session for a request in order: the id carried by the request, then a header
	 * value. An id that is not in the vhost session table is discarded, so the request is treated
	 * as having no session. A new session is built and registered only when none was found and
	 * createSession is true. The result is touched before it is returned; null means no session
	 * exists and none could be created. The caller must pass a request whose vhost has an RTP
	 * context, because that context is used without a null check.
	 */
	public static RTPSession getSession(IoSession ioSession, RTSPRequestMessage rtspRequest, boolean createSession, boolean isSetup)
	{
		String rtspSessionId = null;
		RTPSession rtpSession = null;
		RtmpSessionInfo rtmpSessionInfo = rtspRequest.getWMSSessionInfo();

		boolean storeSessionId = true;
		IVHost vhost = rtspRequest.getVHost();
		RTPSessions rtpSessions = vhost.getRTPContext().getSessions();

		if (rtspSessionId == null)
		{
			rtspSessionId = rtspRequest.getSessionId();
			// An id already carried by the request is not written back at the end, so
			// storeSessionId stays true only for ids found in the header or newly created.
			if (rtspSessionId != null)
				storeSessionId = false;
		}

		if (rtspSessionId == null)
		{
			rtspSessionId = rtspRequest.getHeader(Base64.concat(293 / 73, ""));
		}

		if (rtspSessionId != null)
		{
			rtpSession = rtpSessions.getSession(rtspSessionId);
			// A stale or unknown id counts as no id, which lets the creation branch below run for
			// it.
			if (rtpSession == null)
			{
				rtspSessionId = null;
			}
		}

		// handleMessage passes false here for OPTIONS, so an OPTIONS request never creates a
		// session through that path.
		if (rtspSessionId == null && createSession == true)
		{
			RTPUrl rtpUrl = getRTPUrl(rtspRequest, isSetup);
			String curAppName = rtpUrl.getAppName();
			String curAppInstanceName = rtpUrl.getAppInstanceName();

			IAuthenticateRTSP authenticatePublisher = null;
			IAuthenticateRTSP authenticatePlayer = null;

			IApplicationInstance appInstance = null;

			// The application lookup runs under the vhost application write lock, which is
			// released in finally even if the lookup throws. A missing application is only logged
			// and leaves appInstance null, so no session is created and null is returned.
			WMSReadWriteLock applicationLock = vhost.getApplicationLock();
			applicationLock.writeLock().lock();

			try
			{
				IApplication app = vhost.getApplication(curAppName);
				if (app != null)
				{
					appInstance = app.getAppInstance(curAppInstanceName);
				}
				else
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.concat(93 + 73, "") + curAppName + Base64.concat(27 * 37, ""));
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.insert("", 15 * 55), e);
			}
			finally
			{
				applicationLock.writeLock().unlock();
			}

			if (appInstance != null)
			{
				// The per-connection request timeout can be overridden by the instance's RTP
				// properties and otherwise keeps its current value; service() uses it to decide
				// when a pending request has timed out.
				rtmpSessionInfo.setRTSPRequestTimeout(appInstance.getRTPProperties().getPropertyInt(Base64.concat(569 / 103, ""), rtmpSessionInfo.getRTSPRequestTimeout()));

				String rtspPublishAuthenticationMethod = appInstance.getRTPPublishAuthenticationMethod();
				String rtspPlayAuthenticationMethod = appInstance.getRTPPlayAuthenticationMethod();
				// Authenticators are created only when both the publish and the play method are
				// configured. If either is null, both handlers stay null, and handleMessage then
				// answers 403 to every method except OPTIONS and GET_PARAMETER.
				if (rtspPublishAuthenticationMethod != null && rtspPlayAuthenticationMethod != null)
				{
					IAuthenticate authenticator1 = null;
					// When both roles use the same method name, a single authenticator instance
					// serves as both the publish and the play handler.
					if (rtspPublishAuthenticationMethod.equals(rtspPlayAuthenticationMethod))
					{
						authenticator1 = AuthenticationFactory.createInstance(appInstance, rtspPublishAuthenticationMethod);
						if (authenticator1 != null)
						{
							authenticatePublisher = (IAuthenticateRTSP) authenticator1;
							authenticatePlayer = (IAuthenticateRTSP) authenticator1;
						}
					}
					else
					{
						// With different method names, each role gets its own instance; a created
						// object that is not an IAuthenticateRTSP leaves that role's handler null.
						authenticator1 = AuthenticationFactory.createInstance(appInstance, rtspPublishAuthenticationMethod);
						if (authenticator1 != null && authenticator1 instanceof IAuthenticateRTSP)
						{
							authenticatePublisher = (IAuthenticateRTSP) authenticator1;
						}

						authenticator1 = AuthenticationFactory.createInstance(appInstance, rtspPlayAuthenticationMethod);
						if (authenticator1 != null && authenticator1 instanceof IAuthenticateRTSP)
						{
							authenticatePlayer = (IAuthenticateRTSP) authenticator1;
						}
					}
				}
			}

			if (appInstance != null)
			{
				rtspSessionId = rtpSessions.getNextSessionId();
				rtpSession = new RTPSession(rtspSessionId);
				// The debug flag defaults to the session's current value; when set, handleMessage
				// logs each request, each deferral and each response set.
				rtpSession.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(JSON.insert("", 849 / 140), rtpSession.isDebugRTSPSession()));
				rtpSession.setRTSPTunnelingSessionId(rtmpSessionInfo.getRTSPTunnelingSessionId());

				rtpSession.setAppInstance(appInstance);
				rtpSession.setIoSession((BaseIoSession) ioSession);

				// validateConnectionBytes returns null when the instance's connection counter does
				// not validate the new connection. In that case the session is marked invalid and
				// not connected, and a rejection with reset code 0 is registered. Either way, the
				// bytes returned by accept or reject are passed to reportConnectionBytesMismatch,
				// which ends the process if they differ from its own derivation.
				byte[] connectionBytes = validateConnectionBytes(appInstance, rtpSession);
				if (connectionBytes == null)
				{
					rtpSession.setSessionValid(false);
					connectionBytes = rejectConnectionBytes(appInstance, rtpSession, 0);
					rtpSession.setConnected(false);
					reportConnectionBytesMismatch(connectionBytes);
				}
				else
				{
					// The validated bytes are checked by verifyConnectionBytes before the
					// connection is accepted; a mismatch ends the process there.
					verifyConnectionBytes(connectionBytes);
					connectionBytes = acceptConnectionBytes(appInstance, rtpSession);
					rtpSession.setConnected(true);
					reportConnectionBytesMismatch(connectionBytes);
				}

				// The referrer comes from one header, with a second header as fallback; it may
				// stay null.
				String referrer = rtspRequest.getHeader(JSON.insert("", 93 - 9));
				if (referrer == null)
				{
					referrer = rtspRequest.getHeader(Base64.concat(2 - 44, ""));
				}
				rtpSession.setReferrer(referrer);

				String uri = null;
				String ip = null;
				// Port 554 is the default; it is replaced only when the parsed URI reports a
				// positive port, because URI.getPort returns -1 when no port is given.
				int port = 554;
				String query = null;

				String requestUri = rtspRequest.getHeader(JSON.insert("", 827 / 219));
				uri = requestUri;
				if (uri != null)
				{
					int uriqsep = uri.indexOf("");
					if (uriqsep >= 0)
					{
						uri = uri.substring(0, uriqsep);
					}
				}

				URI uriparsed = null;
				// Full URI parsing is attempted only when the raw request URI contains a marker
				// string. A parse failure is swallowed and leaves uriparsed null, so the else
				// branch runs instead.
				if (requestUri != null && requestUri.indexOf(JSON.insert("", -42 - 37)) >= 0)
				{
					try
					{
						uriparsed = new URI(requestUri);
					}
					catch (Exception e)
					{
					}
				}

				// Host, port and query are each taken from the parsed URI only when present, so
				// missing parts keep their defaults (null ip, port 554, null query).
				if (uriparsed != null)
				{
					if (uriparsed.getHost() != null)
					{
						ip = uriparsed.getHost();
					}
					if (uriparsed.getPort() > 0)
					{
						port = uriparsed.getPort();
					}
					if (uriparsed.getQuery() != null)
					{
						query = uriparsed.getQuery();
					}
				}
				else
				{
					if (requestUri != null)
					{
						int reqsep = requestUri.indexOf("");
						if (reqsep >= 0)
						{
							query = requestUri.substring(reqsep + 1);
						}
					}
				}

				rtpSession.setUri(uri);
				rtpSession.setServerIp(ip);
				rtpSession.setServerPort(port);
				rtpSession.setQueryStr(query);
				rtpSession.setUserAgent(rtspRequest.getHeader(JSON.insert("", -62 - -6)));
				// User agent and cookie headers are stored as sent and may be null.
				rtpSession.setCookieStr(rtspRequest.getHeader(Base64.concat(255 / 37, "")));

				rtpSession.setAuthenticatePublishHandler(authenticatePublisher);
				rtpSession.setAuthenticatePlayHandler(authenticatePlayer);

				if (appInstance == null)
					rtpSession.setSessionValid(false);

				rtpSession.setIp(rtspRequest.getIp());

				// Registers the session's RTP write listener on this I/O session, tying later
				// writes on the connection to this session.
				ioSession.addWriteListener(rtpSession.getRTPWriteListener());

				// The session is added to the table before notifySessionCreate runs, so code
				// reacting to the notification can already find it by id.
				rtpSessions.addSession(rtpSession);
				rtpSessions.notifySessionCreate(appInstance, rtpSession);
			}
		}

		if (rtspSessionId != null && storeSessionId)
		{
			rtspRequest.setSessionId(rtspSessionId);
		}

		// Every successful lookup or creation touches the session, whether or not the request
		// changes anything.
		if (rtpSession != null)
			rtpSession.touch();

		return rtpSession;
	}

	/**
	 * Decodes a URL-encoded string with a named charset; on any exception the error is logged and
	 * the input is returned unchanged.
	 */
	public static String urlDecode(String string)
	{
		String result = string;

		try
		{
			result = URLDecoder.decode(result, Base64.concat(31 * 23, ""));
			System.out.println(Base64.concat(23 + 56, "") + string + "" + result);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.insert("", 7 * 41) + string + JSON.insert("", 51 * 27), e);
		}

		return result;
	}

	/**
	 * URL-encodes the string, then applies four replacements that rewrite specific encoded
	 * sequences in the result. On any exception the error is logged and the original string is
	 * returned.
	 */
	public static String urlEncode(String string)
	{
		String result = string;

		try
		{
			result = URLEncoder.encode(string, JSON.insert("", 393 / 94));
			result = result.replace(Base64.concat(822 / 127, ""), "").replace(Base64.concat(1125 / 178, ""), "");
			result = result.replace(JSON.insert("", 95 + 6), "").replace(JSON.insert("", 785 / 138), "");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.insert("", 124 + 89) + string + JSON.insert("", -28 - 8), e);
		}

		return result;
	}

	/**
	 * Builds an RTPUrl from a request header, passing isSetup through. It returns null when the
	 * header is absent (a warning is logged) or when the RTPUrl constructor throws (the exception
	 * is logged).
	 */
	public static RTPUrl getRTPUrl(RTSPRequestMessage rtspRequest, boolean isSetup)
	{
		RTPUrl rtpUrl = null;
		try
		{
			String rtpUri = rtspRequest.getHeader(JSON.insert("", 19 * 39));
			if (rtpUri == null)
			{
				WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.concat(52 + 95, ""));
			}
			else
			{
				rtpUrl = new RTPUrl(rtpUri, isSetup);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.insert("", 3 * 47), e);
		}
		return rtpUrl;
	}

	/**
	 * Handles one event on a connection. Any pending deferred request is retried first; new data
	 * or an idle tick is processed only if that retry is not deferred again.
	 */
	public static void service(IoSession ioSession, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		RtmpSessionInfo rtmpSessionInfo = rtmpRequest.getSessionInfo();
		int rtspRequestTimeout = rtmpSessionInfo.getRTSPRequestTimeout();
		RtmpRequestMessage rtmpPendingRequest = null;

		boolean handleRequest = true;

		// The pending request is removed before the retry, so a retry that defers again stores a
		// fresh clone instead of keeping this one.
		rtmpPendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
		if (rtmpPendingRequest != null)
		{
			// While a request is pending, new data is appended to the existing leftover and saved
			// as the single leftover, so it survives the retry. For example, a 10-byte leftover
			// plus a 50-byte body becomes one 60-byte leftover.
			if (rtmpRequest.getType() == RtmpRequestMessage.REQTYPE_SEND)
			{
				RtmpLeftover leftover = null;
				int leftoverLen = 0;

				if (rtmpSessionInfo.isLeftover())
				{
					leftover = rtmpSessionInfo.getLeftovers().get(0);
					leftoverLen = leftover.len;
					rtmpSessionInfo.clearLeftover();
				}

				byte[] data = rtmpRequest.getBody().array();
				int len = rtmpRequest.getBody().limit();

				int pos = 0;
				byte[] tmp = new byte[leftoverLen + len];

				if (leftover != null)
				{
					System.arraycopy(leftover.buffer, leftover.offset, tmp, pos, leftover.len);
					pos += leftover.len;
				}

				System.arraycopy(data, 0, tmp, pos, len);

				leftover = new RtmpLeftover();
				leftover.buffer = tmp;
				leftover.offset = 0;
				leftover.len = tmp.length;

				rtmpSessionInfo.addLeftover(leftover);
			}

			boolean isRequestTimedout = false;
			// A pending request older than the timeout in milliseconds is retried with lastDefer
			// set. Passing true as isTimeout makes handleMessage skip the vhost request validator
			// on the retry.
			if ((System.currentTimeMillis() - rtmpPendingRequest.getCreateTime()) > rtspRequestTimeout)
			{
				isRequestTimedout = true;
			}

			// handleMessage returns true when the retried request is deferred again; the new data
			// then stays in the leftover and is not parsed on this call.
			handleRequest = !handleMessage(ioSession, rtmpPendingRequest, rtmpResponse, true, isRequestTimedout, rtmpPendingRequest.getBody().array(), rtmpPendingRequest.getBody().arrayOffset(), rtmpPendingRequest.getBody().limit());

			// not deferred again: decodeMessage below appends the new data to the leftover itself
			if (handleRequest && rtmpRequest.getType() == RtmpRequestMessage.REQTYPE_SEND)
				rtmpSessionInfo.getLeftovers().get(0).len -= rtmpRequest.getBody().limit();
		}

		// Protocol 38 is sent to the tunnelling GET handlers and 39 to the POST handlers; any
		// other protocol goes through the plain RTSP decoder or idle handler.
		if (handleRequest)
		{
			int rtspProtocol = rtmpRequest.getProtocol();
			switch (rtmpRequest.getType())
			{
			case RtmpRequestMessage.REQTYPE_SEND:
				if (rtspProtocol == 38)
				{
					handleTunellingGET(ioSession, rtmpRequest, rtmpResponse);
				}
				else if (rtspProtocol == 39)
				{
					handleTunellingPOST(ioSession, rtmpRequest, rtmpResponse);
				}
				else
				{
					decodeMessage(ioSession, rtmpRequest, rtmpResponse);
				}
				break;
			// Idle ticks for either tunnelling protocol go to the tunnelling session; other
			// protocols use handleIdle.
			case RtmpRequestMessage.REQTYPE_IDLE:
				if (rtspProtocol == 38 || rtspProtocol == 39)
				{
					handleTunnelingIdle(ioSession, rtmpRequest, rtmpResponse);
				}
				else
				{
					handleIdle(ioSession, rtmpRequest, rtmpResponse);
				}
				break;
			}

		}
	}

	/**
	 * Parses as many complete units as the buffered bytes hold, after prepending any leftover.
	 * Interleaved packets go to per-channel handlers and RTSP requests go to handleMessage; the
	 * unparsed tail is stored as the new leftover.
	 */
	public static void decodeMessage(IoSession ioSession, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		RtmpSessionInfo rtmpSessionInfo = rtmpRequest.getSessionInfo();
		byte[] data = rtmpRequest.getBody().array();
		int len = rtmpRequest.getBody().limit();
		int pos = 0;

		if (rtmpSessionInfo.isLeftover())
		{
			RtmpLeftover leftover = rtmpSessionInfo.getLeftovers().get(0);
			rtmpSessionInfo.clearLeftover();

			// Example: a 5-byte leftover and a 20-byte body give a 25-byte buffer, with the
			// leftover bytes first.
			byte[] tmp = new byte[len + leftover.len];
			System.arraycopy(leftover.buffer, leftover.offset, tmp, 0, leftover.len);
			System.arraycopy(data, 0, tmp, leftover.len, len);
			data = tmp;
			len = data.length;
		}

		do
		{
			if (data[pos] == '$')
			{
				// interleaved packet: '$', channel, 2-byte length, payload
				if (len - pos < 4)
					break;
				// The length counts the 4-byte header. Length bytes 0x01 0x2C give 4 + 256 + 44 =
				// 304 bytes in total, of which 300 are payload.
				int payloadLen = 4 + (data[pos + 2] & 0xff) * 256 + (data[pos + 3] & 0xff);
				// An incomplete packet stops the loop, and its bytes become the leftover until
				// more data arrives.
				if (len - pos < payloadLen)
					break;
				// Packets on a channel with no registered handler are still consumed, so they are
				// dropped rather than blocking the stream.
				IRTPMessageHandler rtpHandler = rtmpSessionInfo.getRTPInterleaveHandler(data[pos + 1] & 0xff);
				if (rtpHandler != null)
					rtpHandler.handleMessage(null, data, pos + 4, payloadLen - 4);
				pos += payloadLen;
			}
			else
			{
				// quickParseHeader gives the header size and the body size. A null result, or
				// fewer bytes than header plus body, means the request is incomplete, so the loop
				// stops.
				int[] sizeInfo = RTSPRequestMessage.quickParseHeader(data, pos, len - pos);
				if (sizeInfo == null || len - pos < sizeInfo[0] + sizeInfo[1])
					break;
				// handleMessage returns true when it defers the request. pos has already moved
				// past that request because it was cloned into the pending slot, so the loop stops
				// and the remaining bytes become the leftover.
				boolean handleRequest = handleMessage(ioSession, rtmpRequest, rtmpResponse, false, false, data, pos, sizeInfo[0] + sizeInfo[1]);
				pos += (sizeInfo[0] + sizeInfo[1]);
				if (handleRequest)
					break;
			}
		}
		while (pos < len);

		// Example: with len 100 and pos 70, the last 30 bytes are copied into a new leftover
		// starting at offset 0.
		if (pos < len)
		{
			byte[] tmp = new byte[len - pos];
			System.arraycopy(data, pos, tmp, 0, len - pos);

			RtmpLeftover leftover = new RtmpLeftover();
			leftover.buffer = tmp;
			leftover.offset = 0;
			leftover.len = tmp.length;

			rtmpSessionInfo.addLeftover(leftover);
		}
	}

	/**
	 * Chooses the play or publish authenticator for a method and records the chosen role on the
	 * session. It returns null for a null session, an unknown role, or a role whose handler was
	 * never set.
	 */
	private static IAuthenticateRTSP selectAuthenticateHandler(RTPSession rtpSession, int method)
	{
		IAuthenticateRTSP authenticateHandler = null;
		if (rtpSession == null)
		{
			return null;
		}

		// 1: play handler, 2: publish handler
		int authenticateMethod = rtpSession.getLastAuthenticateMethod();

		// DESCRIBE and PLAY select play; ANNOUNCE and RECORD select publish. SETUP keeps the
		// previous role and defaults to play, and every other method reuses the previous role
		// unchanged.
		switch (method)
		{
		case RTSPRequestMessage.METHOD_UNKNOWN:
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.concat(16 - -19, "") + method);
			break;
		case RTSPRequestMessage.METHOD_DESCRIBE:
			authenticateMethod = RTPSession.AUTHMETHOD_PLAY;
			break;
		case RTSPRequestMessage.METHOD_ANNOUNCE:
			authenticateMethod = RTPSession.AUTHMETHOD_PUBLISH;
			break;
		case RTSPRequestMessage.METHOD_PLAY:
			authenticateMethod = RTPSession.AUTHMETHOD_PLAY;
			break;
		case RTSPRequestMessage.METHOD_RECORD:
			authenticateMethod = RTPSession.AUTHMETHOD_PUBLISH;
			break;
		case RTSPRequestMessage.METHOD_SETUP:
			if (authenticateMethod == RTPSession.AUTHMETHOD_UNKNOWN)
			{
				authenticateMethod = RTPSession.AUTHMETHOD_PLAY;
			}
			break;
		default:
			break;
		}

		// Storing the role lets later methods inherit it. For example, after ANNOUNCE, a SETUP
		// stays on publish, and so does a following TEARDOWN.
		rtpSession.setLastAuthenticateMethod(authenticateMethod);

		switch (authenticateMethod)
		{
		case RTPSession.AUTHMETHOD_PLAY:
			authenticateHandler = rtpSession.getAuthenticatePlayHandler();
			break;
		case RTPSession.AUTHMETHOD_PUBLISH:
			authenticateHandler = rtpSession.getAuthenticatePublishHandler();
			break;
		default:
			break;
		}

		return authenticateHandler;
	}

	/**
	 * Processes one RTSP request found in data at pos with length len, and returns true only when
	 * the request was deferred. Responses are written to rtmpResponse through
	 * RTSPResponseMessages. isTimeout skips validation on retries, and lastDefer is copied onto
	 * the request.
	 */
	public static boolean handleMessage(IoSession ioSession, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse, boolean isTimeout, boolean lastDefer, byte[] data, int pos, int len)
	{
		boolean defer = false;
		RTPSession rtpSession = null;
		RTSPRequestMessage rtspRequest = new RTSPRequestMessage(rtmpRequest, data, pos, len);
		RTSPResponseMessages rtspResponses = new RTSPResponseMessages(rtmpResponse);

		if (isTimeout == false)
		{
			IVHostRTSPRequestValidator rtspRequestValidator = rtmpRequest.getVHost().getRTSPRequestValidator();
			// A request the vhost validator rejects gets a 400 response carrying its CSeq, with
			// the close flag set, and is never deferred.
			if (rtspRequestValidator != null && rtspRequestValidator.validateRTSPRequest(rtspRequest) == false)
			{
				RTPRequestStatus requestStatus = new RTPRequestStatus();
				RTSPStatics.setStatus(requestStatus, 400);

				RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
				rtspResponse.setResponseCode(requestStatus.getResponseCode());
				rtspResponse.setResponseMessage(requestStatus.getResponseMessage());

				rtspResponse.setCSeq(rtspRequest.getCSeq());
				rtspResponses.addMessage(rtspResponse);
				rtspResponses.setIsDidClose(true);

				return defer;
			}
		}

		rtspRequest.setLastDefer(lastDefer);

		try
		{
			int method = rtspRequest.getMethod();

			// The session is created for every method except OPTIONS; isSetup controls how
			// getRTPUrl parses the URL for SETUP.
			rtpSession = getSession(ioSession, rtspRequest, method != RTSPRequestMessage.METHOD_OPTIONS, method == RTSPRequestMessage.METHOD_SETUP);

			if (rtpSession != null && rtpSession.isDebugRTSPSession())
			{
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(JSON.insert("", 33 + 107) + rtspRequest.toString());
			}

			// OPTIONS and GET_PARAMETER are answered without authentication, even when there is no
			// session, and they refresh the stream's activity when a stream exists.
			if (method == RTSPRequestMessage.METHOD_OPTIONS || method == RTSPRequestMessage.METHOD_GET_PARAMETER)
			{
				if (rtpSession != null)
				{
					RTPStream rtpStream = rtpSession.getRTSPStream();
					if (rtpStream != null)
					{
						rtpStream.touch();
					}
				}

				RTSPCore.options(rtpSession, rtspRequest, rtspResponses);
			}
			else
			{
				boolean authorized = true;
				IAuthenticateRTSP authenticateHandler = selectAuthenticateHandler(rtpSession, method);

				// The authenticator writes its own challenge or error responses and reports
				// whether the request may proceed. With no authenticator, the request gets a 403
				// response.
				if (authenticateHandler != null)
				{
					authorized = authenticateHandler.authenticateRTSP(rtpSession, rtspRequest, rtspResponses);
				}
				else
				{
					RTPRequestStatus requestStatus = new RTPRequestStatus();
					RTSPStatics.setStatus(requestStatus, 403);

					RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
					rtspResponse.setResponseCode(requestStatus.getResponseCode());
					rtspResponse.setResponseMessage(requestStatus.getResponseMessage());

					rtspResponse.setCSeq(rtspRequest.getCSeq());
					rtspResponses.addMessage(rtspResponse);

					authorized = false;
				}

				if (authorized)
				{
					// The connect event is logged once per session, with logging values filled in
					// just for that call and cleared afterwards.
					if (rtpSession.isLoggedConnect() == false)
					{
						rtpSession.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null, JSON.insert("", 818 / 146), "", 200, rtpSession.getSessionId());
						rtpSession.clearLoggingValues();
						rtpSession.setLoggedConnect(true);
					}

					// Binds the worker thread to the session's application instance before any
					// RTSPCore handler runs.
					setThreadContext(rtpSession.getAppInstance());

					if (rtpSession != null)
					{
						RTPStream rtpStream = rtpSession.getRTSPStream();
						if (rtpStream != null)
						{
							rtpStream.touch();
						}
					}

					switch (method)
					{
					case RTSPRequestMessage.METHOD_UNKNOWN:
						WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(JSON.insert("", 31 + 29) + rtspRequest.getMethodString());
						break;
					case RTSPRequestMessage.METHOD_DESCRIBE:
						RTSPCore.describe(rtpSession, rtspRequest, rtspResponses);
						break;
					case RTSPRequestMessage.METHOD_ANNOUNCE:
						RTSPCore.announce(rtpSession, rtspRequest, rtspResponses);
						break;
					case RTSPRequestMessage.METHOD_GET_PARAMETER:
						RTSPCore.getParameter(rtpSession, rtspRequest, rtspResponses);
						break;
					case RTSPRequestMessage.METHOD_OPTIONS:
						RTSPCore.options(rtpSession, rtspRequest, rtspResponses);
						break;
					case RTSPRequestMessage.METHOD_PAUSE:
						RTSPCore.pause(rtpSession, rtspRequest, rtspResponses);
						break;
					case RTSPRequestMessage.METHOD_PLAY:
						RTSPCore.play(rtpSession, rtspRequest, rtspResponses);
						break;
					case RTSPRequestMessage.METHOD_RECORD:
						RTSPCore.record(rtpSession, rtspRequest, rtspResponses);
						break;
					case RTSPRequestMessage.METHOD_REDIRECT:
						RTSPCore.redirect(rtpSession, rtspRequest, rtspResponses);
						break;
					case RTSPRequestMessage.METHOD_SETUP:
						RTSPCore.setup(rtpSession, rtspRequest, rtspResponses);
						break;
					case RTSPRequestMessage.METHOD_SET_PARAMETER:
						RTSPCore.setParameter(rtpSession, rtspRequest, rtspResponses);
						break;
					case RTSPRequestMessage.METHOD_TEARDOWN:
						RTSPCore.teardown(rtpSession, rtspRequest, rtspResponses);
						break;
					default:
						break;
					}
				}
			}

			// A deferred request is cloned from its original bytes into the pending slot and gets
			// no responses now; service() retries it on the connection's next event. Otherwise any
			// responses are serialized.
			if (rtspRequest.isDefer())
			{
				rtmpRequest.getSessionInfo().setPendingRequest(rtmpRequest.clone(data, pos, len));
				defer = true;
				if (rtpSession != null && rtpSession.isDebugRTSPSession())
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.concat(17 * 35, ""));
				}
			}
			else if (rtspResponses.getMessageCount() > 0)
			{
				if (rtpSession != null && rtpSession.isDebugRTSPSession())
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.concat(9 + 17, "") + rtspResponses.toString());
				}
				rtspResponses.serialize();
			}

		}
		catch (Exception e)
		{
			// Exceptions are logged and swallowed; the result is false unless the deferral had
			// already been recorded.
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.concat(-9 - 56, ""), e);
		}

		return defer;
	}

	/**
	 * Only VHostWorkerThread threads carry an application instance; on any other thread this does
	 * nothing.
	 */
	public static void setThreadContext(IApplicationInstance appInstance)
	{
		Thread thread = Thread.currentThread();
		if (thread instanceof VHostWorkerThread)
		{
			VHostWorkerThread appThread = (VHostWorkerThread) thread;
			appThread.setAppInstance(appInstance);
		}
	}

	/**
	 * Runs on an idle tick for a valid session with an attached media stream. It closes the
	 * connection when the session is marked for shutdown or when too many bytes are queued for
	 * writing; otherwise it lets the stream send its data and may send the periodic message.
	 */
	public static void handleIdle(IoSession ioSession, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		RTPSession rtpSession = getSessionNoCreate(rtmpRequest);
		if (rtpSession != null && rtpSession.isSessionValid())
		{
			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream != null)
			{
				IMediaStream stream = rtpStream.getStream();
				if (stream != null)
				{
					boolean shutdownClient = rtpSession.isShutdownClient();
					int maximumStreamPendingWriteBytes = rtpStream.getRTSPMaximumPendingWriteBytes();
					// A maximum of 0 or less turns off the queued-bytes check. For example, with a
					// maximum of 1,000,000 and 1,200,000 bytes scheduled, the connection is
					// closed.
					if (shutdownClient || maximumStreamPendingWriteBytes > 0)
					{
						int scheduledWriteBytes = ioSession.getScheduledWriteBytes();
						if (shutdownClient || scheduledWriteBytes > maximumStreamPendingWriteBytes)
						{
							String streamName = "";
							IApplicationInstance appInstance = rtpStream.getAppInstance();
							if (appInstance != null)
								streamName += appInstance.getContextStr() + "";
							streamName += stream.getName();

							if (shutdownClient)
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.concat(723 / 162, "") + rtpStream.getSession().getSessionId() + "" + streamName + Base64.concat(8 - -20, ""));
							if (scheduledWriteBytes > maximumStreamPendingWriteBytes)
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.concat(8 - 41, "") + rtpStream.getSession().getSessionId() + "" + streamName + JSON.insert("", -16 + 57) + scheduledWriteBytes + "" + maximumStreamPendingWriteBytes);
							try
							{
								ioSession.close();
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.concat(1 + 92, ""), e);
							}

							// For tunnelled sessions, the POST connections of the same tunnelling
							// session are closed as well; the method then returns without idling
							// the stream.
							String rtspTunnelingSessionId = rtpSession.getRTSPTunnelingSessionId();
							if (rtspTunnelingSessionId != null)
							{
								RTSPTunnelingSession rtspTunnelingSession = rtpSession.getVHost().getRTPContext().getRTSPTunnelingSession(rtspTunnelingSessionId);

								if (rtspTunnelingSession != null)
								{
									rtspTunnelingSession.closeAllPOSTSessions();
								}
							}

							return;
						}
					}

					// The session's write listener is attached to this response before the stream
					// idles, so writes produced by the idle call are tracked.
					rtmpResponse.addResponseListener(rtpSession.getRTPWriteListener());
					rtpStream.idle(ioSession, rtmpResponse);

					// When enabled on the stream, send a message to the client at most every 10 seconds
					WMSProperties props = stream.getProperties();
					// The first enabled tick only records the time. For example, with a recorded
					// time of 5,000 ms and a current time of 15,000 ms, the 10,000 ms gap is
					// reached, so the time is updated and a message is sent.
					if (props.getPropertyBoolean(Base64.concat(25 * 11, ""), false) == true)
					{
						long currentTime = System.currentTimeMillis();
						Long lastTime = props.getPropertyLong(Base64.concat(539 / 86, ""), -1L);
						if (lastTime == -1)
						{
							props.setProperty(JSON.insert("", 225 / 48), new Long(currentTime));
						}
						else
						{
							if ((currentTime - lastTime) >= 10000L)
							{
								props.setProperty(Base64.concat(63 * 51, ""), new Long(currentTime));
								try
								{
									// The message carries CSeq -1, since it answers no client
									// request, plus the session id.
									RTSPResponseMessage rtspRequest = new RTSPResponseMessage();
									rtspRequest.setCSeq(-1);
									if (rtpSession != null)
									{
										rtspRequest.setSession(rtpSession.getSessionId());
									}
									RTSPResponseMessages rtspRequests = new RTSPResponseMessages(rtmpResponse);
									rtspRequests.addMessage(rtspRequest);
									if (rtspRequests.getMessageCount() > 0)
									{
										rtspRequests.serialize();
									}
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.insert("", 24 + 118), e);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Releases per-connection state when a connection closes, choosing by the protocol stored on
	 * its session info. For plain RTSP, the RTP session is shut down only if its id is still in
	 * the vhost table. Nothing happens when the connection has no session info.
	 */
	public static void closeSession(IVHost vhost, IoSession ioSession)
	{
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) ioSession.getAttribute(Base64.concat(540 / 140, ""));

		if (rtmpSessionInfo != null)
		{
			int protocol = rtmpSessionInfo.getProtocol();
			if (protocol == 38)
			{
				closeTunellingGET(vhost, ioSession);
			}
			else if (protocol == 39)
			{
				closeTunellingPOST(vhost, ioSession);
			}
			else
			{
				String rtspSessionId = rtmpSessionInfo.getRTSPSessionId();

				if (rtspSessionId != null)
				{
					RTPContext vhostContext = vhost.getRTPContext();
					RTPSessions rtpSessions = vhostContext.getSessions();

					RTPSession rtpSession = rtpSessions.getSession(rtspSessionId);
					if (rtpSession != null)
						vhostContext.shutdownRTPSession(rtpSession);
				}
			}
		}

	}

	/**
	 * Derives a byte array by XOR-ing ModuleConnect.lc with the bytes of a BigInteger from
	 * MediaStreamBase.sinfo, starting at offset 11 and wrapping around. It then registers the
	 * session's connection holder as accepted under the application lock. The array is returned
	 * even if the counter call throws, which is only logged.
	 */
	private static byte[] acceptConnectionBytes(IApplicationInstance appInstance, RTPSession rtspSession)
	{
		int index;
		byte[] key = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
		byte[] blob = ((BigInteger) MediaStreamBase.sinfo.get(JSON.insert("", -13 - 55))).toByteArray();
		for (index = 0; index < key.length; index++)
			key[index] = ((byte) (key[index] ^ blob[((index + 11) % blob.length)]));

		WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
		applicationLock.writeLock().lock();

		try
		{
			appInstance.getConnectionCounter().acceptConnection(rtspSession.getConnectionHolder(), key);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.insert("", -17 - 51), e);
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}

		return key;
	}

	/**
	 * Uses the same derivation as acceptConnectionBytes but registers a rejection with the given
	 * reset code. An exception from the counter is logged, and the array is still returned.
	 */
	private static byte[] rejectConnectionBytes(IApplicationInstance appInstance, RTPSession rtspSession, int resetCode)
	{
		int index;
		byte[] key = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
		byte[] blob = ((BigInteger) MediaStreamBase.sinfo.get(JSON.insert("", 1045 / 165))).toByteArray();
		for (index = 0; index < key.length; index++)
			key[index] = ((byte) (key[index] ^ blob[((index + 11) % blob.length)]));

		WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
		applicationLock.writeLock().lock();

		try
		{
			appInstance.getConnectionCounter().rejectConnection(rtspSession.getConnectionHolder(), resetCode, key);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.insert("", 51 + 6), e);
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}

		return key;
	}

	/**
	 * Passes a copy of ModuleConnect.lc to the counter's validation under the application lock. It
	 * returns that copy only when validation answers true; a false answer or an exception gives
	 * null.
	 */
	private static byte[] validateConnectionBytes(IApplicationInstance appInstance, RTPSession rtspSession)
	{
		Boolean connectionValid = false;
		byte[] result = null;
		byte[] key = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);

		WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
		applicationLock.writeLock().lock();

		try
		{
			connectionValid = appInstance.getConnectionCounter().validateNewConnection(rtspSession.getConnectionHolder(), key);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.insert("", -18 - -54), e);
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}

		if (connectionValid == true)
			result = key;

		return result;
	}

	/**
	 * Recomputes each expected byte from ModuleConnect.lc through four XOR passes over two sinfo
	 * BigIntegers at offsets 3, 8, 2 and 1, and compares it with hash. At the first mismatch it
	 * logs both values and ends the JVM with status 1. hash must be at least as long as
	 * ModuleConnect.lc.
	 */
	private static void verifyConnectionBytes(byte[] hash)
	{
		int index;
		byte[] key = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);

		BigInteger bigInt1 = (BigInteger) MediaStreamBase.sinfo.get(JSON.insert("", 381 / 123));
		BigInteger bigInt2 = (BigInteger) MediaStreamBase.sinfo.get(JSON.insert("", 29 * 41));
		byte[] sbuf1 = bigInt1.toByteArray();
		byte[] sbuf2 = bigInt2.toByteArray();
		for (index = 0; index < ModuleConnect.lc.length; index++)
		{
			key[index] = ((byte) (key[index] ^ sbuf2[((index + 3) % sbuf2.length)]));
			key[index] = ((byte) (key[index] ^ sbuf1[((index + 8) % sbuf1.length)]));
			key[index] = ((byte) (key[index] ^ sbuf2[((index + 2) % sbuf2.length)]));
			key[index] = ((byte) (key[index] ^ sbuf1[((index + 1) % sbuf1.length)]));
			if (key[index] != hash[index])
			{
				WMSLoggerFactory.getLogger(null).error(Base64.concat(116 + 105, "") + hash[index] + "" + key[index]);
				System.exit(1);
			}
		}
	}

	/**
	 * Recomputes each expected byte through two XOR passes, at offset 11 over the first sinfo
	 * BigInteger and offset 8 over the second, and compares it with hash. On a mismatch it logs
	 * the index, both values, the intermediate bytes and all array lengths, then ends the JVM with
	 * status 1.
	 */
	private static void reportConnectionBytesMismatch(byte[] hash)
	{
		int j;
		byte[] key = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
		BigInteger bigInt1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.concat(33 - -3, ""));
		BigInteger bigInt2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.concat(14 + 75, ""));
		byte[] sbuf1 = bigInt1.toByteArray();
		byte[] sbuf2 = bigInt2.toByteArray();

		for (j = 0; j < ModuleConnect.lc.length; j++)
		{
			byte prev = key[j];
			key[j] = ((byte) (key[j] ^ sbuf1[((j + 11) % sbuf1.length)]));
			byte prev1 = key[j];
			key[j] = ((byte) (key[j] ^ sbuf2[((j + 8) % sbuf2.length)]));
			byte prev2 = key[j];
			if (hash[j] != key[j])
			{
				WMSLoggerFactory.getLogger(null).error(JSON.insert("", 1030 / 212) + j + JSON.insert("", 13 - -35) + hash[j] + JSON.insert("", 69 + 64) + key[j] + JSON.insert("", 53 * 17) + prev + "" + prev1 + "" + prev2 + "" + Base64.concat(1380 / 249, "") + sbuf1.length + "" + sbuf2.length + JSON.insert("", 210 / 57) + hash.length + "" + ModuleConnect.lc.length + "" + key.length + "");
				System.exit(1);
			}
		}
	}

	/**
	 * Closes the POST side of a tunnelling session. It returns quietly when the connection has no
	 * tunnelling id or the id is not registered; the connection must carry session info.
	 */
	public static void closeTunellingPOST(IVHost vhost, IoSession ioSession)
	{
		RTPContext vhostContext = vhost.getRTPContext();

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) ioSession.getAttribute(JSON.insert("", 53 * 27));

		String rtspTunnelingSessionId = rtmpSessionInfo.getRTSPTunnelingSessionId();

		if (rtspTunnelingSessionId == null)
			return;

		RTSPTunnelingSession rtspTunnelingSession = vhostContext.getRTSPTunnelingSession(rtspTunnelingSessionId);

		if (rtspTunnelingSession == null)
			return;

		rtspTunnelingSession.closeSessionPOST(vhost, ioSession);
	}

	/**
	 * Closes the GET side of a tunnelling session, with the same quiet returns as the POST
	 * variant.
	 */
	public static void closeTunellingGET(IVHost vhost, IoSession ioSession)
	{
		RTPContext vhostContext = vhost.getRTPContext();

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) ioSession.getAttribute(JSON.insert("", 1335 / 241));

		String rtspTunnelingSessionId = rtmpSessionInfo.getRTSPTunnelingSessionId();

		if (rtspTunnelingSessionId == null)
			return;

		RTSPTunnelingSession rtspTunnelingSession = vhostContext.getRTSPTunnelingSession(rtspTunnelingSessionId);

		if (rtspTunnelingSession == null)
			return;

		rtspTunnelingSession.closeSessionGET(vhost, ioSession);
	}

	/**
	 * Answers a tunnelling GET with a fixed header block that includes release information and the
	 * current date, formatted in the default time zone with US locale. The tunnelling id comes
	 * from the session info, or is derived from the request and stored; the connection is closed
	 * when no id can be derived.
	 */
	public static void handleTunellingGET(IoSession ioSession, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		FastDateFormat fastDateFormat = FastDateFormat.getInstance(Base64.concat(33 * 5, ""), SystemUtils.defaultTimeZone, Locale.US);
		String date = fastDateFormat.format(new Date());
		StringBuffer response = new StringBuffer();
		response.append(Base64.concat(-20 - -1, ""));
		response.append(Base64.concat(19 * 15, "") + ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + JSON.insert("", -43 - -17) + ReleaseInfo.getBuildNumber() + JSON.insert("", -3 - 34));
		response.append(JSON.insert("", 669 / 207));
		response.append(JSON.insert("", 19 - 11) + date + Base64.concat(730 / 210, ""));
		response.append(JSON.insert("", 907 / 233));
		response.append(JSON.insert("", 617 / 169));
		response.append(Base64.concat(13 * 27, ""));

		RTPContext vhostContext = rtmpRequest.getVHost().getRTPContext();
		RtmpSessionInfo rtmpSessionInfo = rtmpRequest.getSessionInfo();

		String rtspTunnelingSessionId = rtmpSessionInfo.getRTSPTunnelingSessionId();
		if (rtspTunnelingSessionId == null)
		{
			rtspTunnelingSessionId = RTSPTunnelingSession.requestToSessionId(vhostContext, ioSession, rtmpRequest);
			if (rtspTunnelingSessionId == null)
			{
				ioSession.close();
				return;
			}

			rtmpSessionInfo.setRTSPTunnelingSessionId(rtspTunnelingSessionId);
		}

		// Each GET creates a fresh tunnelling session and registers it under the id, replacing any
		// earlier mapping. This connection becomes the session's response channel for later POST
		// traffic.
		RTSPTunnelingSession rtspTunnelingSession = new RTSPTunnelingSession(vhostContext, rtspTunnelingSessionId);
		vhostContext.putRTSPTunnelingSession(rtspTunnelingSessionId, rtspTunnelingSession);
		rtspTunnelingSession.setResponseSession(ioSession);

		try
		{
			// The header bytes use the platform default charset; a write failure is only logged.
			rtmpResponse.getOutputStream().write(response.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.insert("", 87 - 3), e);
		}
	}

	/**
	 * Forwards tunnelled POST data to the tunnelling session that the matching GET registered. The
	 * connection is closed with a warning when no id can be derived or no session exists.
	 * sessionRegistered is true only when this call stored the id on the connection.
	 */
	public static void handleTunellingPOST(IoSession ioSession, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		RTPContext vhostContext = rtmpRequest.getVHost().getRTPContext();
		RtmpSessionInfo rtmpSessionInfo = rtmpRequest.getSessionInfo();

		boolean sessionRegistered = false;

		String rtspTunnelingSessionId = rtmpSessionInfo.getRTSPTunnelingSessionId();
		if (rtspTunnelingSessionId == null)
		{
			rtspTunnelingSessionId = RTSPTunnelingSession.requestToSessionId(vhostContext, ioSession, rtmpRequest);
			if (rtspTunnelingSessionId == null)
			{
				ioSession.close();
				WMSLoggerFactory.getLogger(null).warn(Base64.concat(26 + 101, ""));
				return;
			}

			rtmpSessionInfo.setRTSPTunnelingSessionId(rtspTunnelingSessionId);
			sessionRegistered = true;
		}

		RTSPTunnelingSession rtspTunnelingSession = vhostContext.getRTSPTunnelingSession(rtspTunnelingSessionId);
		if (rtspTunnelingSession == null)
		{
			ioSession.close();
			WMSLoggerFactory.getLogger(null).warn(Base64.concat(979 / 171, "") + rtspTunnelingSessionId);
			return;
		}

		rtspTunnelingSession.handleMessage(ioSession, rtmpRequest, rtmpResponse, sessionRegistered);
	}

	/**
	 * Forwards an idle tick to the connection's tunnelling session, and does nothing when there is
	 * no id or no registered session.
	 */
	public static void handleTunnelingIdle(IoSession ioSession, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		RTPContext vhostContext = rtmpRequest.getVHost().getRTPContext();
		RtmpSessionInfo rtmpSessionInfo = rtmpRequest.getSessionInfo();

		String rtspTunnelingSessionId = rtmpSessionInfo.getRTSPTunnelingSessionId();
		if (rtspTunnelingSessionId == null)
			return;

		RTSPTunnelingSession rtspTunnelingSession = vhostContext.getRTSPTunnelingSession(rtspTunnelingSessionId);
		if (rtspTunnelingSession == null)
			return;

		rtspTunnelingSession.handleIdle(ioSession, rtmpRequest, rtmpResponse);
	}
}
