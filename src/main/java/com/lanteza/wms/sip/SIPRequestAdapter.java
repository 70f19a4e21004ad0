/*
 * Feeds bytes from a MINA connection into SIP request handling and also runs the connection's idle
 * ticks. service first replays any deferred request stored on the RtmpSessionInfo, then either
 * decodes a SEND body or handles an IDLE tick. decodeMessage splits the buffered bytes into
 * '$'-framed interleaved RTP packets, which go to per-channel handlers, and text messages, which
 * go to handleMessage. handleMessage finds or creates the RTPSession through getSession,
 * authenticates it and dispatches on the SIP method to SIPCore. An incomplete tail of bytes is
 * kept as a leftover on the session info between calls, and new sessions are admitted through the
 * application instance's connection counter while the vhost application write lock is held.
 */
package com.lanteza.wms.sip;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.authentication.IAuthenticateSIP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.mina.common.IoSession;

public class SIPRequestAdapter {

	/**
	 * Finds the existing RTPSession by the RTSP session id stored on the connection's session info
	 * and never creates one. It returns null if the vhost, RTP context, session registry or stored
	 * id is missing; handleIdle relies on this.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage requestMessage) {
		RTPSession rtpSession = null;

		IVHost vhost = requestMessage.getVHost();
		if (vhost != null) {
			RTPContext rtpContext = vhost.getRTPContext();
			if (rtpContext != null) {
				RTPSessions rtpSessions = rtpContext.getSessions();
				if (rtpSessions != null) {
					String sessionId = null;
					
					if (sessionId == null) {
						RtmpSessionInfo rtmpSessionInfo = requestMessage.getSessionInfo();
						if (rtmpSessionInfo != null)
							sessionId = rtmpSessionInfo.getRTSPSessionId();
					}

					if (sessionId != null)
						rtpSession = rtpSessions.getSession(sessionId);
				}
			}
		}

		return rtpSession;
	}

	/**
	 * Finds the RTPSession for a request: first by the request's own session id, then by a header
	 * whose name is resolved at run time. An id the registry does not know is dropped. Only when
	 * nothing matches and createRTPSession is true does it build a new session, and only if the
	 * request URL resolves to a loaded application instance. The session is touched before it is
	 * returned, so each request refreshes its activity time.
	 */
	public static RTPSession getSession(IoSession session, SIPRequestMessage request, boolean createRTPSession)
	{
		RTPSession rtpSession = null;

		RtmpSessionInfo rtmpSessionInfo = request.getWMSSessionInfo();
		IVHost vhost = request.getVHost();
		RTPContext rtpContext = vhost.getRTPContext();
		RTPSessions rtpSessions = rtpContext.getSessions();

		boolean isNew = false;
		String sessionId = null;
		
		// isNew is true only when the request carried no id, so an id found in the header or newly
		// created is written back to the request further down. Example: no id and no header means
		// a new id is created and set on the request, where later SIPCore handlers read it.
		if (sessionId == null) { 
			sessionId = request.getSessionId();
			if (sessionId != null)
				isNew = false;
			else
				isNew = true;
		}

		if (sessionId == null)
		{
			String sessionIdHeader = com.lanteza.util.Base64.concat(-24 - 36,"");
			sessionId = request.getHeader(sessionIdHeader);
		}
		if (sessionId != null)
		{
			// Clearing an unknown id lets the creation branch run instead of binding the request
			// to a session that no longer exists.
			rtpSession = rtpSessions.getSession(sessionId);
			if (rtpSession == null)
				sessionId = null;
		}

		if (sessionId == null && createRTPSession)
		{
			SIPUrl rtspUrl = getSIPUrl(request, false);
			String appName = rtspUrl.getAppName();
			String appInstanceName = rtspUrl.getAppInstanceName();

			IAuthenticateSIP authenticatePublishHandler = null;
			IAuthenticateSIP authenticatePlayHandler = null;
			IApplicationInstance appInstance = null;

			// The application lookup runs under the vhost's application write lock, which
			// validateConnectionKey, buildAcceptKey and buildRejectKey also take. The finally
			// block releases it even when the lookup throws.
			WMSReadWriteLock appLock = vhost.getApplicationLock();
			appLock.writeLock().lock();
			try
			{
				IApplication application = vhost.getApplication(appName);
				if (application != null)
				{
					appInstance = application.getAppInstance(appInstanceName);
				}
				else
				{
					// An unknown application leaves appInstance null, so no session is created and
					// the method returns null unless a session was found earlier.
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(com.lanteza.util.JSON.insert("",836/140) + appName + com.lanteza.util.JSON.insert("",13 * 39));
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(com.lanteza.util.Base64.concat(19 * 61,""), e);
			}
			finally
			{
				appLock.writeLock().unlock();
			}

			if (appInstance != null)
			{
				// This timeout is what service compares a deferred request's age against. The
				// instance's RTP properties override it, and the connection's current value is the
				// default.
				rtmpSessionInfo.setRTSPRequestTimeout(appInstance.getRTPProperties().getPropertyInt(com.lanteza.util.JSON.insert("",1126/239), rtmpSessionInfo.getRTSPRequestTimeout()));

				String rtpPublishAuthenticationMethod = appInstance.getRTPPublishAuthenticationMethod();
				String rtpPlayAuthenticationMethod = appInstance.getRTPPlayAuthenticationMethod();

				// Handlers are built only when both methods are configured. When the names match,
				// one instance is shared for play and publish. Otherwise each is created
				// separately and is kept only if it implements IAuthenticateSIP.
				if (rtpPublishAuthenticationMethod != null && rtpPlayAuthenticationMethod != null) {

					IAuthenticate authenticateHandler = null;

					if (rtpPublishAuthenticationMethod.equals(rtpPlayAuthenticationMethod))
					{
						authenticateHandler = AuthenticationFactory.createInstance(appInstance, rtpPublishAuthenticationMethod);
						if (authenticateHandler != null)
						{
							authenticatePlayHandler = (IAuthenticateSIP) authenticateHandler;
							authenticatePublishHandler = (IAuthenticateSIP) authenticateHandler;
						}
					}
					else
					{
						authenticateHandler = AuthenticationFactory.createInstance(appInstance, rtpPublishAuthenticationMethod);
						if (authenticateHandler != null && authenticateHandler instanceof IAuthenticateSIP)
							authenticatePublishHandler = (IAuthenticateSIP) authenticateHandler;

						authenticateHandler = AuthenticationFactory.createInstance(appInstance, rtpPlayAuthenticationMethod);
						if (authenticateHandler != null && authenticateHandler instanceof IAuthenticateSIP)
							authenticatePlayHandler = (IAuthenticateSIP) authenticateHandler;
					}
				}
			}

			if (appInstance != null)
			{
				sessionId = rtpSessions.getNextSessionId();
				rtpSession = new RTPSession(sessionId);
				// The debug flag comes from the instance's RTP properties and defaults to the
				// session's current value. When it is set, handleMessage logs every request,
				// deferral and response batch for this session.
				rtpSession.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(com.lanteza.util.JSON.insert("",7*29), rtpSession.isDebugRTSPSession()));
				rtpSession.setRTSPTunnelingSessionId(rtmpSessionInfo.getRTSPTunnelingSessionId());

				rtpSession.setAppInstance(appInstance);

				// Admission check: validateConnectionKey returns null when the connection counter
				// refuses. A refused session is marked invalid and disconnected, and the rejection
				// is recorded. It is still registered below, but handleIdle skips it because it is
				// not valid. On success the admitted key is checked before the accept key is built
				// and checked.
				byte[] lc = validateConnectionKey(appInstance, rtpSession);

				if (lc == null) {
					rtpSession.setSessionValid(false);
					lc = buildRejectKey(appInstance, rtpSession, 0);
					rtpSession.setConnected(false);
					verifyConnectionKeyDetailed(lc);
				} else {
					verifyConnectionKey(lc);
					lc = buildAcceptKey(appInstance, rtpSession);
					rtpSession.setConnected(true);
					verifyConnectionKeyDetailed(lc);
				}

				// The referrer is read from one header, with a second header name as fallback when
				// the first is absent.
				String referrerHeader = com.lanteza.util.Base64.concat(863 / 226,"");
				String referrer = request.getHeader(referrerHeader);
				if (referrer == null)
				{
					referrerHeader = com.lanteza.util.JSON.insert("", 43 * 35);
					referrer = request.getHeader(referrerHeader);
				}
				rtpSession.setReferrer(referrer);

				String queryStr = null;
				String ipAddress = null;
				// 554 stays as the port unless the parsed URI carries a positive port. URI.getPort
				// returns -1 when none is given, which the check below ignores.
				int port = 554;
				String uriHeader = com.lanteza.util.JSON.insert("", 11 + 75);
				String uriStr = request.getHeader(uriHeader);
				String uri = uriStr;
				if (uri != null)
				{
					int qIndex = uri.indexOf("");
					if (qIndex >= 0)
						uri = uri.substring(0, qIndex);
				}
				
				URI rtsp = null;

				// A full java.net.URI parse is tried only when the marker substring is present. A
				// parse error is swallowed and leaves rtsp null, so the fallback branch extracts
				// the query by string search instead.
				if (uriStr != null)
				{
					String uriMarker = com.lanteza.util.Base64.concat(51 - -22,"");
					int markerIndex = uriStr.indexOf(uriMarker);
					if (markerIndex >= 0)
					{
						try
						{
							rtsp = new URI(uriStr);
						}
						catch (Exception ignore)
						{
						}
					}
				}

				if (rtsp != null)
				{
					if (rtsp.getHost() != null)
						ipAddress = rtsp.getHost();
					if (rtsp.getPort() > 0)
						port = rtsp.getPort();
					if (rtsp.getQuery() != null)
						queryStr = rtsp.getQuery();
				}
				else
				{
					if (uriStr != null)
					{
						int qIndex = uriStr.indexOf("");
						if (qIndex >= 0)
						{
							queryStr = uriStr.substring(qIndex + 1);
						}
					}
				}

				rtpSession.setUri(uri);
				rtpSession.setServerIp(ipAddress);
				rtpSession.setServerPort(port);
				rtpSession.setQueryStr(queryStr);
				rtpSession.setUserAgent(request.getHeader(com.lanteza.util.JSON.insert("",9*35)));
				rtpSession.setCookieStr(request.getHeader(com.lanteza.util.JSON.insert("",35+89)));
				// The IAuthenticateSIP handlers are stored through the IAuthenticateRTSP setters,
				// and getAuthenticateHandler casts them back to IAuthenticateSIP.
				rtpSession.setAuthenticatePublishHandler((IAuthenticateRTSP) authenticatePublishHandler);
				rtpSession.setAuthenticatePlayHandler((IAuthenticateRTSP) authenticatePlayHandler);

				if (appInstance == null)
					rtpSession.setSessionValid(false);
				rtpSession.setIp(request.getIp());
				// Registering the session's write listener on the MINA session reports writes on
				// this connection to the RTP session. The session is then added to the registry
				// before create listeners are notified, so they can look it up.
				session.addWriteListener(rtpSession.getRTPWriteListener());
				rtpSessions.addSession(rtpSession);
				rtpSessions.notifySessionCreate(appInstance, rtpSession);
			}
		}

		if (sessionId != null &&  isNew)
			request.setSessionId(sessionId);

		if (rtpSession != null)
			rtpSession.touch();

		return rtpSession;
	}

	/**
	 * Decodes with a charset resolved at run time. If decoding throws, the error is logged and the
	 * input is returned unchanged.
	 */
	public static String urlDecode(String decodeStr)
	{
		String ret = decodeStr;

		try
		{
			ret = URLDecoder.decode(ret, com.lanteza.util.Base64.concat(28+85,""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(com.lanteza.util.JSON.insert("",382/63) + decodeStr + com.lanteza.util.JSON.insert("",18+58),e);
		}
		return ret;
	}

	/**
	 * URL-encodes the input, then applies four replace calls that remove run-time-resolved
	 * substrings from the encoded text. If encoding throws, the error is logged and the original
	 * string is returned.
	 */
	public static String urlEncode(String encodeStr)
	{
		String retUrl = encodeStr;
		try
		{
			retUrl = URLEncoder.encode(encodeStr, com.lanteza.util.Base64.concat(781/250,""));
			retUrl = retUrl.replace(com.lanteza.util.JSON.insert("",73+68),"").replace(com.lanteza.util.JSON.insert("",39 - -12),"");
			retUrl = retUrl.replace(com.lanteza.util.Base64.concat(1475/214,""),"").replace(com.lanteza.util.JSON.insert("",738/189),"");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(com.lanteza.util.Base64.concat(51*53,"") + encodeStr + com.lanteza.util.JSON.insert("",20 - -14),e);
		}
		return retUrl;
	}

	/**
	 * Builds a SIPUrl from a header whose name is resolved at run time, passing validateUrl
	 * through. It returns null, after logging a warning, when the header is missing or the
	 * constructor throws.
	 */
	public static SIPUrl getSIPUrl(SIPRequestMessage request,boolean validateUrl)
	{
		SIPUrl rtspUrl = null;
		try
		{
			String key = com.lanteza.util.JSON.insert("",36/9);
			String urlStr = request.getHeader(key);
			if(urlStr == null) {
				WMSLoggerFactory.getLogger(SIPResponseMessage.class).warn(com.lanteza.util.Base64.concat(-12 - 5,""));
			} else {
				rtspUrl = new SIPUrl(urlStr,validateUrl);
			}
		}

		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPCore.class).warn(com.lanteza.util.JSON.insert("",16 + 27), e);
		}

		return rtspUrl;
	}

	/**
	 * Entry point for one incoming request on a connection. A deferred request that was stored
	 * earlier is replayed first; only if that replay did not defer again is the current message
	 * decoded or, for IDLE, idle handling run.
	 */
	public static void service(IoSession session, final RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage) {
		boolean handled = false;
		RtmpSessionInfo rtmpSessionInfo = requestMessage.getSessionInfo();
		int requestTimeout = rtmpSessionInfo.getRTSPRequestTimeout();

		RtmpRequestMessage pendingRequestMessage = rtmpSessionInfo.getAndClearPendingRequest();
		if(pendingRequestMessage != null) {
			//copy all leftovers to the beginning of current request body
			if(requestMessage.getType() == RtmpRequestMessage.REQTYPE_SEND) {
				RtmpLeftover leftover = null;
				int leftoverLen = 0;
				if(rtmpSessionInfo.isLeftover()) {
					leftover = rtmpSessionInfo.getLeftovers().get(0);
					leftoverLen = leftover.len;
					rtmpSessionInfo.clearLeftover();					
				}

				/*copy incoming data to input buffer*/
				byte[] b = requestMessage.getBody().array();
				int len = requestMessage.getBody().limit();	        			
				byte[] buffer = new byte[leftoverLen+len];
				int offset = 0;
				if(leftover != null) {
					System.arraycopy(leftover.buffer, leftover.offset, buffer, offset, leftover.len);
					offset += leftover.len;
				}

				System.arraycopy(b, 0, buffer, offset, len);

				RtmpLeftover mLeftover = new RtmpLeftover();
				mLeftover.buffer = buffer;
				mLeftover.offset = 0;
				mLeftover.len = buffer.length;

				rtmpSessionInfo.addLeftover(mLeftover);
			}

			// The replay uses the stored byte slice with fromPending true. Its timeout flag is
			// true once the request's age in milliseconds exceeds the connection's request
			// timeout, and that flag becomes the SIP request's last-defer setting.
			handled = handleMessage(session, pendingRequestMessage, responseMessage, true,System.currentTimeMillis() - pendingRequestMessage.getCreateTime() > requestTimeout,
					pendingRequestMessage.getBody().array(), pendingRequestMessage.getBody().arrayOffset(), pendingRequestMessage.getBody().limit());

			// not deferred again: decodeMessage below appends the new data to the leftover itself
			if(!handled && requestMessage.getType() == RtmpRequestMessage.REQTYPE_SEND)
				rtmpSessionInfo.getLeftovers().get(0).len -= requestMessage.getBody().limit();
		}

		if(!handled) {
			requestMessage.getProtocol();
			int messageType = requestMessage.getType();
			switch (messageType) {
			case RtmpRequestMessage.REQTYPE_SEND:                	  
				decodeMessage(session,requestMessage,responseMessage);	            	 
				break;
			case RtmpRequestMessage.REQTYPE_IDLE:
				handleIdle(session, requestMessage,responseMessage );	                  
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Joins any leftover with the new body, then consumes whole units from the front. Processing
	 * stops at an incomplete unit or a deferred text message, and the unconsumed tail is saved as
	 * the new leftover.
	 */
	public static void decodeMessage(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage) {

		RtmpSessionInfo rtmpSessionInfo = requestMessage.getSessionInfo();

		int offset = 0;
		/*copy incoming data to input buffer*/
		byte[] b = requestMessage.getBody().array();
		int len = requestMessage.getBody().limit();

		// The leftover is cleared before the new one is added below, so at most one leftover is
		// carried and service can read it as index 0.
		if(rtmpSessionInfo.isLeftover()) {
			RtmpLeftover leftover = rtmpSessionInfo.getLeftovers().get(0);

			rtmpSessionInfo.clearLeftover();

			byte[] buffer = new byte[leftover.len+len];
			System.arraycopy(leftover.buffer, leftover.offset, buffer, 0, leftover.len);
			System.arraycopy(b, 0, buffer, leftover.len, len);

			b = buffer;

			len = b.length;
		}

		do {

			// An interleaved frame has a '$' marker, a one-byte channel, a two-byte big-endian
			// length and then the payload. Example: 24 01 00 10 is channel 1 with a length of 16,
			// so 20 bytes are consumed. A frame with no registered channel handler is skipped.
			if(b[offset] == '$') {
				if(len - offset < 4)
					break;
				int interleavedPacketLength = ((b[offset+2] & 0xFF) << 8)+(b[offset+3] & 0xFF);
				if(len - offset < 4 + interleavedPacketLength)
					break;  


				int channelId = b[offset+1] & 0xFF;
				IRTPMessageHandler rtpMessageHandler = rtmpSessionInfo.getRTPInterleaveHandler(channelId);

				if(rtpMessageHandler != null)
					rtpMessageHandler.handleMessage(null, b, offset+4,interleavedPacketLength);

				offset += 4 + interleavedPacketLength;

			} else {

				// A null result means the header is not yet complete. The two returned values are
				// summed as the full message length, and if fewer bytes than that are buffered the
				// loop waits for more data.
				int[] ret = SIPRequestMessage.quickParseHeader(b,offset,len - offset);
				if(ret == null)
					break;	        		

				if(len - offset < ret[0] + ret[1])
					break;

				boolean handled = handleMessage(session,requestMessage,responseMessage,false,false, b,offset,ret[0]+ret[1]);

				offset += ret[0] + ret[1];

				// handled is true only when the message was deferred. The loop stops there so that
				// later bytes stay in the leftover until the deferred request is replayed by
				// service.
				if(handled)
					break;
			}
		} while(offset < len);

		if(offset < len) {

			// The tail is copied into a fresh array at offset 0 so that it does not keep a
			// reference to the request's body buffer.
			byte[] mBuffer = new byte[len - offset];
			System.arraycopy(b, offset, mBuffer, 0, len - offset);

			RtmpLeftover mLeftover = new RtmpLeftover();
			mLeftover.buffer = mBuffer;
			mLeftover.offset = 0;
			mLeftover.len = mBuffer.length;

			rtmpSessionInfo.addLeftover(mLeftover);        	
		}  		
	}
	/**
	 * Handles one SIP message occupying b[offset, offset+len). It returns true only when the
	 * request was deferred and stored as pending. On any exception it logs a warning and returns
	 * false, so decodeMessage keeps consuming.
	 */
	public static boolean handleMessage(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage, boolean fromPending, boolean requestTimeout, byte[] b, int offset, int len)
	{
		RTPSession rtpSession = null;
		boolean handled = false;

		SIPRequestMessage request = new SIPRequestMessage(requestMessage,b,offset,len);
		SIPResponseMessages responses = new SIPResponseMessages(responseMessage);
		request.setLastDefer(requestTimeout);

		try 
		{
			int iMethod = request.getMethod();
			// Generate an RTP Session object to manage the session with this client (not for OPTIONS). 
			boolean bCreateSession =iMethod != SIPRequestMessage.METHOD_OPTIONS; 
			rtpSession = getSession(ioSession, request, bCreateSession);

			if (rtpSession != null && rtpSession.isDebugRTSPSession())
				WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(com.lanteza.util.JSON.insert("",7*43) + request.toString());

			if (iMethod == SIPRequestMessage.METHOD_OPTIONS)
			{
				if (rtpSession != null)
				{
					RTPStream rtspStream = rtpSession.getRTSPStream();
					if (rtspStream != null)
						rtspStream.touch();
				}

				SIPCore.options(rtpSession, request, responses);
			}
			else
			{
				IAuthenticateSIP authenticateHandler = null;
				boolean needsAthentication = true;
				boolean isAuthenticated = needsAthentication;

				authenticateHandler = getAuthenticateHandler(rtpSession,iMethod);

				// getAuthenticateHandler returns null when there is no session or no handler is
				// configured. In that case a 403 response echoing the request's CSeq is queued and
				// the request is not dispatched.
				if (authenticateHandler != null)
					isAuthenticated = authenticateHandler.authenticateSIP(rtpSession, request, responses);
				else
				{
					RTPRequestStatus status = new RTPRequestStatus();
					SIPStatics.setStatus(status, 403);

					SIPResponseMessage response = new SIPResponseMessage();
					response.setResponseCode(status.getResponseCode());
					response.setResponseMessage(status.getResponseMessage());
					response.setCSeq(request.getCSeq(),request.getMethodString());

					responses.addMessage(response);

					isAuthenticated = false;
				}

				if (isAuthenticated)
				{
					// rtpSession is non-null here, because a handler can only come from an
					// existing session. The connect log entry is written once per session and
					// guarded by the logged-connect flag.
					if (!rtpSession.isLoggedConnect())
					{
						rtpSession.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null,null,com.lanteza.util.Base64.concat(57 * 29,""),"",200,rtpSession.getSessionId());
						rtpSession.clearLoggingValues();
						rtpSession.setLoggedConnect(true);
					}

					// The application instance is set on the worker thread before SIPCore runs, so
					// code on that thread sees the right instance.
					setThreadContext(rtpSession.getAppInstance());

					if (rtpSession != null)
					{
						RTPStream rtspStream = rtpSession.getRTSPStream();
						if (rtspStream != null)
							rtspStream.touch();
					}
					switch (iMethod)
					{
					case SIPRequestMessage.METHOD_UNKNOWN:
						WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(com.lanteza.util.JSON.insert("",43*5) + request.getMethodString());
						break;
					case SIPRequestMessage.METHOD_INVITE:
						SIPCore.invite(rtpSession, request, responses);
						break;
					case SIPRequestMessage.METHOD_ACK:
						SIPCore.ack(rtpSession, request, responses);
						break;
					case SIPRequestMessage.METHOD_CANCEL:
						SIPCore.cancel(rtpSession, request, responses);
						break;
					case SIPRequestMessage.METHOD_OPTIONS:
						SIPCore.options(rtpSession, request, responses);
						break;
					case SIPRequestMessage.METHOD_BYE:
						SIPCore.bye(rtpSession, request, responses);
						break;
					case SIPRequestMessage.METHOD_REFER:
						SIPCore.refer(rtpSession, request, responses);
						break;
					case SIPRequestMessage.METHOD_NOTIFY:
						SIPCore.notify(rtpSession, request, responses);
						break;
					case SIPRequestMessage.METHOD_MESSAGE:
						SIPCore.message(rtpSession, request, responses);
						break;
					case SIPRequestMessage.METHOD_SUBSCRIBE:
						SIPCore.subscribe(rtpSession, request, responses);
						break;
					case SIPRequestMessage.METHOD_INFO:
						SIPCore.info(rtpSession, request, responses);
						break;
					case SIPRequestMessage.METHOD_REGISTER:
						SIPCore.register(rtpSession, request, responses);
						break;
					default:
						break;
					}
				}
			}

			// A deferral stores a clone of exactly this message's bytes as the pending request,
			// and any responses collected so far are not sent. Otherwise all collected responses
			// are serialized in one batch.
			if (request.isDefer())
			{
				requestMessage.getSessionInfo().setPendingRequest(requestMessage.clone(b,offset,len));
				handled = true;

				if (rtpSession != null && rtpSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(com.lanteza.util.Base64.concat(234 / 43,""));
			}
			else if (responses.getMessageCount() > 0)
			{
				if (rtpSession != null && rtpSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(com.lanteza.util.Base64.concat(993 / 226,"") + responses.toString());
				responses.serialize();
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(com.lanteza.util.Base64.concat(36 - -18,""), e);
		}
		return handled;
	}



	/**
	 * Only VHostWorkerThread carries an application instance; on any other thread the call does
	 * nothing.
	 */
	public static void setThreadContext(IApplicationInstance appInstance)
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
			((VHostWorkerThread)Thread.currentThread()).setAppInstance(appInstance);
	}

	/**
	 * Idle tick for a valid session that has an RTSP stream with a media stream. The connection is
	 * closed when the client is flagged for shutdown or when scheduled MINA write bytes exceed a
	 * positive maximum. Otherwise the stream's idle work runs, and an optional idle response may
	 * be sent.
	 */
	public static void handleIdle(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage) {

		RTPSession rtpSession = getSessionNoCreate(requestMessage);
		if(rtpSession != null && rtpSession.isSessionValid()) {

			RTPStream rtspStream = rtpSession.getRTSPStream();

			if(rtspStream != null) {

				IMediaStream stream = rtspStream.getStream();

				if (stream != null)
				{
					boolean isShutdown = rtpSession.isShutdownClient();
					int maxPending = rtspStream.getRTSPMaximumPendingWriteBytes();
					// A maximum of 0 or less disables the backlog check. Example: a maximum of
					// 1,000,000 with 1,200,000 scheduled bytes closes the connection.
					if (isShutdown || maxPending > 0)
					{
						int pendingWriteBytes = session.getScheduledWriteBytes();
						if (isShutdown || pendingWriteBytes > maxPending)
						{
							String streamLogStr = "";
							IApplicationInstance mAppInstance = rtspStream.getAppInstance();
							if (mAppInstance != null)
								streamLogStr += mAppInstance.getContextStr() + "";
							streamLogStr += stream.getName();

							if (isShutdown)
								WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(com.lanteza.util.Base64.concat(427/89,"") + rtspStream.getSession().getSessionId() + "" + streamLogStr + com.lanteza.util.JSON.insert("",456/125));
							if (pendingWriteBytes > maxPending)
								WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(com.lanteza.util.JSON.insert("",41*53) + rtspStream.getSession().getSessionId() + "" + streamLogStr + com.lanteza.util.Base64.concat(-61 - 30,"")+ pendingWriteBytes + "" + maxPending);

							try
							{
								session.close();
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(com.lanteza.util.Base64.concat(601/99,""), e);
							}

							// For a tunneled session, closing this connection also closes every
							// POST session of the tunnel, and the method returns without running
							// the stream's idle work.
							String rtspTunnelingSessionId = rtpSession.getRTSPTunnelingSessionId();

							if (rtspTunnelingSessionId != null) {
								IVHost vhost = rtpSession.getVHost();
								RTPContext rtpContext = vhost.getRTPContext();
								RTSPTunnelingSession rtspTunnelingSession =	rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionId);
								if (rtspTunnelingSession != null)
									rtspTunnelingSession.closeAllPOSTSessions();						
							}

							return;
						}
					}

					// The write listener is attached to the response so bytes written during the
					// stream's idle work are reported to the RTP session.
					responseMessage.addResponseListener(rtpSession.getRTPWriteListener());
					rtspStream.idle(session, responseMessage);

					WMSProperties properties = stream.getProperties();
					boolean sendIdleMessage = properties.getPropertyBoolean(com.lanteza.util.Base64.concat(7*31,""), false);
					if (sendIdleMessage)
					{
						// send a response at most every 10 seconds while idle
						long ts = System.currentTimeMillis();
						// A stored time of -1 means none yet: the first idle tick only records the
						// time. Example: with a stored 5000 and a current 16000, the gap is 11000
						// ms, which is at least 10000, so a response is sent and the time is
						// updated.
						Long lastSendTime = properties.getPropertyLong(com.lanteza.util.Base64.concat(772/136,""), -1L);
						if (lastSendTime == -1)
							properties.setProperty(com.lanteza.util.Base64.concat(43+74,""), new Long(ts));
						else if ((ts - lastSendTime) >= 10000L)
						{
							properties.setProperty(com.lanteza.util.JSON.insert("",311/80), new Long(ts));
							try
							{
								SIPResponseMessage idleResponse = new SIPResponseMessage();

								// The idle response has no matching request, so it uses CSeq -1
								// and carries the session id when there is one.
								idleResponse.setCSeq(-1,com.lanteza.util.JSON.insert("",938/169));
								if (rtpSession != null)
									idleResponse.setSession(rtpSession.getSessionId());

								SIPResponseMessages responses = new SIPResponseMessages(responseMessage);
								responses.addMessage(idleResponse);

								if (responses.getMessageCount() > 0)
									responses.serialize();
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(com.lanteza.util.Base64.concat(1618/235,""),e);
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Shuts down the RTPSession tied to a closing connection, looked up through the session info
	 * attribute on the MINA session and its stored RTSP session id. If any link in that chain is
	 * missing, it does nothing.
	 */
	public static void closeSession(IVHost vhost, IoSession ioSession)
	{
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(com.lanteza.util.JSON.insert("",-16 - 6));
		if (rtmpSessionInfo != null)
		{
			rtmpSessionInfo.getProtocol();
			String rtspSessionId = rtmpSessionInfo.getRTSPSessionId();
			if (rtspSessionId != null)
			{
				RTPContext rtpContext = vhost.getRTPContext();
				RTPSessions rtpSessions = rtpContext.getSessions();
				RTPSession rtpSession = rtpSessions.getSession(rtspSessionId);
				if (rtpSession != null)
				{
					rtpContext.shutdownRTPSession(rtpSession);
				}
			}
		}

	}

	/**
	 * Copies ModuleConnect.lc and XORs byte i with byte (i + 11) mod n of a BigInteger's byte
	 * array taken from MediaStreamBase.sinfo. Example: with an 8-byte array, i = 0 uses index 3
	 * and i = 5 uses index 0. It then records the accepted connection under the vhost's
	 * application write lock and returns the array for checking.
	 */
	private static byte[] buildAcceptKey(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		byte[] lc = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);

		BigInteger b1 = (BigInteger) MediaStreamBase.sinfo.get(com.lanteza.util.Base64.concat(27*49,""));
		byte[] b2 = b1.toByteArray();

		for (int i = 0; i < lc.length; i++)
		{
			int idx = (i + 11) % b2.length;
			lc[i] ^= b2[idx];
		}
		WMSReadWriteLock appLock = appInstance.getVHost().getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().acceptConnection(rtpSession.getConnectionHolder(), lc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(com.lanteza.util.Base64.concat(19 * 39,""), e);
		}
		finally
		{
			appLock.writeLock().unlock();
		}
		return lc;
	}

	/**
	 * Same derivation as buildAcceptKey, but it records a rejection with the given reason;
	 * getSession passes 0.
	 */
	private static byte[] buildRejectKey(IApplicationInstance appInstance, RTPSession rtpSession, int rejectReason) {

		byte[] lc = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);

		BigInteger b1 = (BigInteger) MediaStreamBase.sinfo.get(com.lanteza.util.JSON.insert("",-43 - 21));
		byte[] b2 = b1.toByteArray();

		for (int i = 0; i < lc.length; i++) {
			int idx = (i + 11) % b2.length;
			lc[i] ^= b2[idx];
		}

		WMSReadWriteLock appLock = appInstance.getVHost().getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().rejectConnection(rtpSession.getConnectionHolder(), rejectReason, lc);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(com.lanteza.util.Base64.concat(1050/176,""),e);
		} finally {
			appLock.writeLock().unlock();
		}

		return lc;
	}

	/**
	 * Gives the connection counter a fresh copy of ModuleConnect.lc under the application write
	 * lock. It returns that array when the counter accepts, and null when it refuses or throws.
	 */
	private static byte[] validateConnectionKey(IApplicationInstance appInstance, RTPSession rtpSession) {

		boolean ok = false;

		byte[] lc = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);

		WMSReadWriteLock appLock = appInstance.getVHost().getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			ok = appInstance.getConnectionCounter().validateNewConnection(rtpSession.getConnectionHolder(), lc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(com.lanteza.util.JSON.insert("",354/69),e); 
		}
		finally
		{
			appLock.writeLock().unlock();
		}

		return ok ? lc : null;
	}

	/**
	 * Recomputes the expected array by XORing each byte of ModuleConnect.lc with two bytes from
	 * each of two BigIntegers at offsets 3, 8, 2 and 1. It compares the result with inLc byte by
	 * byte, and at the first mismatch it logs both bytes and ends the JVM with exit code 1. The
	 * loop uses ModuleConnect.lc.length, so inLc must be at least that long.
	 */
	private static void verifyConnectionKey(byte[] inLc) {

		byte[] lc = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);

		BigInteger bi1 = (BigInteger) MediaStreamBase.sinfo.get(com.lanteza.util.JSON.insert("",-51 - 9));
		BigInteger bi2 = (BigInteger) MediaStreamBase.sinfo.get(com.lanteza.util.Base64.concat(86 + 66,""));
		byte[] b1 = bi1.toByteArray();
		byte[] b2 = bi2.toByteArray();

		for (int i = 0; i < ModuleConnect.lc.length; i++) {

			int idx1 = (i + 3) % b2.length;
			int idx2 = (i + 8) % b1.length;
			int idx3 = (i + 2) % b2.length;
			int idx4 = (i + 1) % b1.length;

			lc[i] ^= b2[idx1];
			lc[i] ^= b1[idx2];
			lc[i] ^= b2[idx3];
			lc[i] ^= b1[idx4];

			if (lc[i] != inLc[i]) {
				WMSLoggerFactory.getLogger(null).error(com.lanteza.util.JSON.insert("",436/112) + inLc[i] + "" + lc[i]);
				System.exit(1);
			}
		}
	}

	/**
	 * Like verifyConnectionKey, but it applies two XOR steps at offsets 11 and 8. On a mismatch it
	 * logs the index, the intermediate values after each step and all array lengths before
	 * exiting.
	 */
	private static void verifyConnectionKeyDetailed(byte[] inLc) {

		byte[] lc = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);

		BigInteger bi1 = (BigInteger) MediaStreamBase.sinfo.get(com.lanteza.util.Base64.concat(9 * 9,""));
		BigInteger bi2 = (BigInteger) MediaStreamBase.sinfo.get(com.lanteza.util.JSON.insert("",52 - -4));
		byte[] b1 = bi1.toByteArray();
		byte[] b2 = bi2.toByteArray();

		for (int i = 0; i < ModuleConnect.lc.length; i++) {
			byte previousLc = lc[i];
			lc[i] ^= b1[(i + 11) % b1.length];
			byte processedB1Lc = lc[i];
			lc[i] ^= b2[(i + 8) % b2.length];
			byte processedB2Lc = lc[i];

			if (inLc[i] != lc[i]) {
				WMSLoggerFactory.getLogger(null).error(com.lanteza.util.JSON.insert("",-66 - 27) + i + com.lanteza.util.Base64.concat(63 - 2,"") + inLc[i] + com.lanteza.util.JSON.insert("",964/219) + lc[i] + com.lanteza.util.Base64.concat(155/45,"") + previousLc + "" + processedB1Lc + "" + processedB2Lc + "" + com.lanteza.util.JSON.insert("",376/114)
						+ b1.length + "" + b2.length + com.lanteza.util.Base64.concat(530/90,"") + inLc.length + "" + ModuleConnect.lc.length + "" + lc.length + "");
				System.exit(1);
			} 
		}
	}

	/**
	 * Returns the session's play handler, or null when there is no session. The chosen mode is
	 * saved back as the session's last authentication method, and iMethod does not affect the
	 * choice.
	 */
	private static IAuthenticateSIP getAuthenticateHandler(RTPSession rtpSession, int iMethod) 
	{
		IAuthenticateSIP authenticateHandler = null;
		if (rtpSession == null)
			return authenticateHandler;

		int mode = rtpSession.getLastAuthenticateMethod();

		// always authenticate with the play handler
		mode = RTPSession.AUTHMETHOD_PLAY;

		rtpSession.setLastAuthenticateMethod(mode);
		switch (mode)
		{
		case RTPSession.AUTHMETHOD_PLAY:
			authenticateHandler = (IAuthenticateSIP) rtpSession.getAuthenticatePlayHandler();
			break;
		case RTPSession.AUTHMETHOD_PUBLISH:
			authenticateHandler = (IAuthenticateSIP) rtpSession.getAuthenticatePublishHandler();
			break;
		default:
			break;
		}
		return authenticateHandler;
	}    

}
