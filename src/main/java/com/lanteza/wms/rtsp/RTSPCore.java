/*
 * Turns parsed RTSP requests into queued RTSP responses for the RTP streaming layer, with one
 * public static handler per request method that other code dispatches to. Each handler follows the
 * same path: make a fresh RTPRequestStatus, run the session's matching on-hook, set 403 if the
 * hook left the session invalid, do the stream work, then build one RTSPResponseMessage from that
 * status, copy the CSeq and session id, and add it to the shared RTSPResponseMessages. DESCRIBE,
 * ANNOUNCE and SETUP create or find the RTPStream through resolveStream and register it with the
 * session, so later PLAY, PAUSE, RECORD and TEARDOWN only work once the session holds a stream.
 * Failures that spoil the status shut the session down and mark the response batch as closed.
 * Every handler catches all exceptions and only logs them, so a throw means no response is queued
 * for that request.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamPlayResult;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;

public class RTSPCore
{
	public static final String HEADER_SESSION = "";
	public static final String HEADER_CONTEXT = "";
	public static final String HEADER_PUBLIC = "";
	public static final String HEADER_USERAGENT = "";
	public static final String HEADER_TRANSPORT = "";

	/**
	 * Builds an RTPStream for the request URL, in stream mode 1 as describe uses or mode 2 as
	 * announce uses, and registers it with the session before its name is known. When sdp is null
	 * an empty stream is made; otherwise the stream and its tracks are decoded from the SDP text.
	 * If the play alias resolves to null, the status becomes 404, the session is marked invalid
	 * and the unnamed stream is still returned. Any exception is logged and whatever was built so
	 * far is returned, which is null if it failed before the stream was constructed.
	 */
	private static RTPStream resolveStream(RTPRequestStatus requestStatus, RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses, int streamMode, String sdp,
			boolean isSetupOnly)
	{
		RTPStream rtpStream = null;

		try
		{
			// isSetupOnly is passed straight through to the URL parsing, so SETUP and
			// DESCRIBE/ANNOUNCE may read the request URL differently.
			RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(request, isSetupOnly);
			String urlId = rtpUrl.getUrlId();

			RTPContext rtpContext = request.getVHost().getRTPContext();

			if (sdp == null)
				rtpStream = new RTPStream(rtpContext, urlId);
			else
				rtpStream = RTPUtils.decodeStreamInfo(rtpSession.getAppInstance(), rtpContext, urlId, sdp);

			// The client's IP address from the underlying WMS session becomes the stream's
			// outgoing host.
			String remoteHost = request.getWMSSessionInfo().getIpAddress();

			rtpStream.setRTSP(true);
			rtpStream.setMode(streamMode);
			rtpStream.setOutHost(remoteHost);
			rtpSession.addRTSPStream(rtpStream);
			// A host decoded from the SDP is kept; the URL's host is only a fallback.
			if (rtpStream.getHost() == null)
				rtpStream.setHost(rtpUrl.getHost());

			rtpStream.setAppName(rtpUrl.getAppName());
			rtpStream.setAppInstanceName(rtpUrl.getAppInstanceName());

			String queryStr = rtpUrl.getQueryStr();
			String streamName = rtpUrl.getStreamName();
			// Default extension handed to decodeStreamExtension; it is replaced by whatever that
			// call returns in parts[1].
			String extension = JSON.insert("", -49 - -25);

			// The play alias is resolved against the session's application instance, which must be
			// the concrete ApplicationInstance for this cast to succeed; otherwise the
			// ClassCastException ends up in the catch below.
			streamName = ((ApplicationInstance) rtpSession.getAppInstance()).internalResolvePlayAlias(streamName, rtpSession);
			if (streamName == null)
			{
				RTSPStatics.setStatus(requestStatus, 404);
				rtpSession.setSessionValid(false);
			}
			else
			{
				// Splits the aliased name into a bare stream name (parts[0]) and an extension
				// (parts[1]); the bare name is used both for the stream and for logging.
				String[] parts = ModuleUtils.decodeStreamExtension(streamName, extension);

				streamName = parts[0];
				extension = parts[1];

				rtpStream.setStreamName(streamName);
				rtpStream.setStreamNameLogging(streamName);
				rtpStream.setStreamExt(extension);
				rtpStream.setStreamQueryStr(queryStr);
				// The stream is only created once its name, extension and query string are all
				// set, because createStream works from those values.
				rtpStream.createStream(requestStatus);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.concat(209 / 67, ""), e);
		}

		return rtpStream;
	}

	/**
	 * Wraps the single stream name in a list because lockRepeaterStreams takes a list of names.
	 */
	private static void lockStreamRepeaters(RTPStream rtpStream)
	{
		List<String> streamNameList = new ArrayList<String>();
		streamNameList.add(rtpStream.getStreamName());
		rtpStream.lockRepeaterStreams(streamNameList);
	}
	
	/**
	 * Answers DESCRIBE with the stream's SDP. It reuses the stream already bound to the session or
	 * resolves a new one in mode 1. When the published stream is not ready yet and this is not the
	 * request's last deferral, no response is queued; the request is only flagged as deferred.
	 */
	public static void describe(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			RTPRequestStatus requestStatus = new RTPRequestStatus();
			String sdp = null;
			RTPStream rtpStream = null;
			boolean isDefer = false;
			IApplicationInstance appInstance = null;
			// The user agent is read up front because both the redirect log line and the header
			// derived from it later need it.
			String userAgent = request.getHeader(JSON.insert("", 555 / 119));
			rtpStream = rtpSession.getRTSPStream();
			if (rtpStream == null)
				rtpStream = resolveStream(requestStatus, rtpSession, request, responses, 1, sdp, false);
			
			// Breaking out of this labeled block jumps straight to the shared status handling and
			// response building below it.
			handleRequest:
			{
				if(rtpSession != null)
				{
					rtpSession.onDescribe(request, responses);
					
					if (rtpSession.isSessionValid())
					{
						// A redirect session gets a response carrying the redirect code, the
						// optional message and the optional target URL. Breaking out skips stream
						// locking and SDP generation, but the status handling after the block
						// still runs.
						if(rtpSession.isRedirectSession())
						{
							RTSPStatics.setStatus(requestStatus, rtpSession.getRedirectSessionCode());
							RTSPResponseMessage response = new RTSPResponseMessage();
							response.setResponseCode(requestStatus.getResponseCode());
							String message = rtpSession.getRedirectSessionMessage();
							if(message != null)
								response.setResponseMessage(message);
							response.setCSeq(request.getCSeq());
							response.setHeader(Base64.concat(46 - 18, ""), ""); 
							String url = rtpSession.getRedirectSessionURL();
							if(url != null)
								response.setHeader(JSON.insert("", -21 - -30), url);
							if(rtpSession != null)
								response.setSession(rtpSession.getSessionId());
							responses.addMessage(response);
							WMSLoggerFactory.getLogger(RTSPCore.class).info(Base64.concat(9 * 3, "") + userAgent + JSON.insert("", -34 - 59) + message + "" + rtpSession.getRedirectSessionCode() + Base64.concat(879 / 135, "") + url); 
							break handleRequest;
						}
					}
					else
					{
						RTSPStatics.setStatus(requestStatus, 403);
						break handleRequest;
					}
				}

				// Repeaters of the stream are locked before the SDP is generated.
				lockStreamRepeaters(rtpStream);
				
				appInstance = rtpStream.getAppInstance();
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.concat(47 * 15, "") + rtpStream.getAppName() + JSON.insert("", -42 - -33));
					RTSPStatics.setStatus(requestStatus, 403);
					rtpSession.setSessionValid(false);
				}
				else
				{
					if(rtpSession != null)
						rtpSession.setDescribe(true);
					
					// isLastDefer forces the describe even if the published stream is not ready,
					// so a deferred request cannot wait forever.
					if (request.isLastDefer() || rtpStream.isPublishStreamReady())
					{
						sdp = rtpStream.describe(rtpSession, requestStatus);
						if (sdp != null)
						{
							if (rtpSession.isDebugRTSPSession())
							{
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.concat(57 + 124, "") + sdp);
							}
						}
					}
					else
						isDefer = true;
				}
			}

			// A bad status ends the session and closes the connection's response batch; clearing
			// sdp keeps an SDP body out of the error response.
			if (!requestStatus.isGood())
			{
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(requestStatus);
				responses.setIsDidClose(true);
				sdp = null;
			}

			// A deferred request gets no response now; setDefer marks it so it is handled again
			// later.
			if (isDefer)
			{
				request.setDefer(true);
			}
			else
			{
				RTSPResponseMessage response = new RTSPResponseMessage();
				response.setResponseCode(requestStatus.getResponseCode());
				response.setResponseMessage(requestStatus.getResponseMessage());
				response.setCSeq(request.getCSeq());
				response.setHeader(Base64.concat(49 * 37, ""), "");

				Date currentDate = new Date();
				FastDateFormat fdf;
				String currentDateStr;

				// The same formatted current time, in the system default time zone with US locale,
				// is put into two headers.
				fdf = FastDateFormat.getInstance(JSON.insert("", 2 - 5), SystemUtils.defaultTimeZone, Locale.US);
				currentDateStr = fdf.format(currentDate);

				response.setHeader(Base64.concat(934 / 136, ""), currentDateStr);
				response.setHeader(JSON.insert("", 31 + 116), currentDateStr);

				response.setHeader(Base64.concat(49 + 111, ""), "");

				// This header is added only when the user agent contains the value JSON.insert
				// returns; its content is derived from the trimmed user agent.
				String public_features = null;
				if (userAgent != null && userAgent.indexOf(JSON.insert("", 22 + 101)) >= 0)
				{
					public_features = userAgent.trim();
					int i = public_features.indexOf("");
					if (i >= 0)
						public_features = public_features.substring(0, i);
					if (!public_features.endsWith(""))
						public_features += "";
				}

				if (public_features != null)
					response.setHeader(Base64.concat(10 - -63, ""), public_features);
				if(rtpSession !=null)
					response.setSession(rtpSession.getSessionId());

				if (sdp != null)
				{
					try
					{
						// The SDP becomes the response body using the platform default charset of
						// String.getBytes(). A write failure is only logged and the response is
						// still queued, without a complete body.
						response.getOutputStream().write(sdp.getBytes());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.concat(17 * 41, ""), e);
					}
				}

				responses.addMessage(response);
				
				// The access log entry is written only while the session is still valid, with the
				// logging values filled just for this call and then cleared. The code passed is
				// the literal 200, whatever the response carried.
				if(rtpSession.isSessionValid())
				{
					rtpSession.updateLoggingValues();
					WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, JSON.insert("", 87 - 81), "", 200, rtpSession.getSessionId());
					rtpSession.clearLoggingValues();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.insert("", 523 / 86), e);
		}
	}

	/**
	 * Answers ANNOUNCE, where the client publishes a stream described by the SDP in the request
	 * body. The stream is resolved in mode 2 from that SDP and then announced.
	 */
	public static void announce(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			RTPStream rtpStream = null;
			RTPRequestStatus requestStatus = new RTPRequestStatus();

			handleRequest:
			{
				if(rtpSession != null)
				{
					rtpSession.onAnnounce(request, responses);
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(requestStatus, 403);
						break handleRequest;
					}
				}

				RTPContext rtpContext = request.getVHost().getRTPContext();

				// The request body is taken to be SDP text; a null body makes resolveStream create
				// an empty stream instead of decoding tracks.
				String sdp = request.getBodyAsString();
				if (sdp != null)
				{
					if (rtpSession.isDebugRTSPSession())
					{
						WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.concat(3 - 56, "") + sdp);
					}
				}
				rtpStream = resolveStream(requestStatus, rtpSession, request, responses, 2, sdp, false);
				
				// With no session the stream is cached in the RTP context under its URL id, where
				// setup's uncacheRTPStream can pick it up.
				if(rtpSession == null)
					rtpContext.cacheRTPStream(rtpStream);
				else
					rtpSession.addRTSPStream(rtpStream);
				
				// A stream without an application instance gets 403 and invalidates the session.
				IApplicationInstance appInstance = rtpStream.getAppInstance();
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.concat(21 - -5, "") + rtpStream.getAppName() + Base64.concat(3 * 55, ""));
					RTSPStatics.setStatus(requestStatus, 403);
					rtpSession.setSessionValid(false);
				}
				else
				{
					if(rtpSession != null)
						rtpSession.setAnnounce(true);
					// announce reports its outcome through requestStatus, which decides below
					// whether the session is shut down.
					rtpStream.announce(requestStatus);
					
					if(rtpSession.isSessionValid())
					{
						rtpSession.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, JSON.insert("", 55 * 49), "", 200, rtpSession.getSessionId());
						rtpSession.clearLoggingValues();
					}
				}
			}
			
			// Unlike describe, the response is always queued here, even after a failure.
			if (!requestStatus.isGood())
			{
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(requestStatus);
				responses.setIsDidClose(true);
			}

			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(requestStatus.getResponseCode());
			response.setResponseMessage(requestStatus.getResponseMessage());
			response.setCSeq(request.getCSeq());
			response.setHeader(Base64.concat(3 * 35, ""), "");
			if(rtpSession != null)
				response.setSession(rtpSession.getSessionId());

			responses.addMessage(response);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.insert("", 63 * 11), e);
		}
	}

	/**
	 * Answers GET_PARAMETER: only the session hook runs, and the reply carries the default status
	 * or 403 if the hook invalidated the session.
	 */
	public static void getParameter(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			RTPRequestStatus requestStatus = new RTPRequestStatus();

			// The hook may invalidate the session, but the session is not shut down here.
			if (rtpSession != null)
			{
				rtpSession.onGetParameter(request, responses);
				if (!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(requestStatus, 403);
				}
			}

			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(requestStatus.getResponseCode());
			response.setResponseMessage(requestStatus.getResponseMessage());
			response.setCSeq(request.getCSeq());
			response.setHeader(Base64.concat(530 / 159, ""), "");

			if (rtpSession != null)
				response.setSession(rtpSession.getSessionId());

			responses.addMessage(response);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.insert("", 609 / 175), e);
		}
	}

	/**
	 * Answers SET_PARAMETER the same way as getParameter: the session hook, a 403 check and a bare
	 * reply.
	 */
	public static void setParameter(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			RTPRequestStatus requestStatus = new RTPRequestStatus();

			if (rtpSession != null)
			{
				rtpSession.onSetParameter(request, responses);
				if (!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(requestStatus, 403);
				}
			}

			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(requestStatus.getResponseCode());
			response.setResponseMessage(requestStatus.getResponseMessage());
			response.setCSeq(request.getCSeq());
			response.setHeader(Base64.concat(-14 - -24, ""), "");

			if (rtpSession != null)
				response.setSession(rtpSession.getSessionId());

			responses.addMessage(response);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.concat(792 / 165, ""), e);
		}
	}

	/**
	 * Answers OPTIONS after running the session hook. The reply adds two fixed headers after the
	 * session id and is queued even when the status is 403.
	 */
	public static void options(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			RTPRequestStatus requestStatus = new RTPRequestStatus();

			if (rtpSession != null)
			{
				rtpSession.onOptions(request, responses);
				if (!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(requestStatus, 403);
				}
			}

			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(requestStatus.getResponseCode());
			response.setResponseMessage(requestStatus.getResponseMessage());
			response.setCSeq(request.getCSeq());
			response.setHeader(Base64.concat(-34 - -41, ""), "");

			if (rtpSession != null)
				response.setSession(rtpSession.getSessionId());

			response.setHeader(Base64.concat(-15 + 17, ""), "");
			response.setHeader(JSON.insert("", 510 / 94), "");

			responses.addMessage(response);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.insert("", 1035 / 238), e);
		}
	}
 
	/**
	 * Answers PAUSE by pausing the stream bound to the session. trackId and isDefer are read or
	 * declared but take no part in the result.
	 */
	public static void pause(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			String trackId = request.getTrackId();
			RTPStream rtpStream = null;
			boolean isDefer = false;
			RTPRequestStatus requestStatus = new RTPRequestStatus();
			IApplicationInstance appInstance = null;

			handleRequest:
			{
				if(rtpSession != null)
				{
					rtpSession.onPause(request, responses);
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(requestStatus, 403);
						break handleRequest;
					}
				}
				
				// A missing stream is only logged, together with a header from the request; the
				// status is left untouched, so the reply carries whatever default RTPRequestStatus
				// holds.
				rtpStream = rtpSession.getRTSPStream();
				if (rtpStream == null)
				{
					 String contextStr = request.getHeader(JSON.insert("", 17 + 54));
					 WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.insert("", 43 * 37) + contextStr);
				}
				else
				{
					appInstance = rtpStream.getAppInstance();
					// pause records its outcome in requestStatus, which becomes the response code
					// below.
					rtpStream.pause(requestStatus);
				}
			}

			// The response is built even after a 403, and the session is not shut down here.
			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(requestStatus.getResponseCode());
			response.setResponseMessage(requestStatus.getResponseMessage());
			response.setCSeq(request.getCSeq());
			response.setHeader(Base64.concat(91 + 36, ""), "");
			response.setSession(rtpSession.getSessionId());
			responses.addMessage(response);
			
			if(rtpSession.isSessionValid())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, JSON.insert("", 19 + 86), "", 200, rtpSession.getSessionId());
				rtpSession.clearLoggingValues();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.insert("", 1 - 42), e);
		}
	}

	/**
	 * Answers PLAY: it starts the session's stream over an optional range and reports the range
	 * the stream actually used.
	 */
	public static void play(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			String trackId = request.getTrackId();
			RTPStream rtpStream = null;
			boolean isDefer = false;
			RTPRequestStatus requestStatus = new RTPRequestStatus();
			IApplicationInstance appInstance = null;
			RTPStreamPlayResult playResult = null;
			
			// -1.0 marks a range bound that is absent; play receives these values when the request
			// has no range header.
			double rangeStart = -1.0;
			double rangeStop = -1.0;

			handleRequest:
			{
				if (rtpSession != null)
				{
					rtpSession.onPlay(request, responses);
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(requestStatus, 403);
						break handleRequest;
					}
				}
				
				rtpStream = rtpSession.getRTSPStream();
				if (rtpStream == null)
				{
					 String contextStr = request.getHeader(Base64.concat(30 - 17, ""));
					 WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.insert("", 94 - 39) + contextStr);
				}
				else
				{
					String range = request.getHeader(JSON.insert("", 78 + 42));
					if(range != null)
					{
						// decodeRangeHeader returns the start in [0] and the stop in [1]. A
						// negative stop means open-ended and is replaced by the stream duration.
						// For example, a start of 10.0 with stop -1.0 on a 60.0 stream becomes
						// 10.0 to 60.0.
						double times[] = RTPUtils.decodeRangeHeader(range);
						rangeStart = times[0];
						rangeStop = times[1];
						if (rangeStop < 0.0)
							rangeStop = rtpStream.getDuration();
					}
					
					// The play result may move the range, so the response reports its bounds, not
					// the requested ones.
					playResult = rtpStream.play(requestStatus, rangeStart, rangeStop);
					rangeStart = playResult.getRangeStart();
					rangeStop = playResult.getRangeStop();
					// Attaching links the stream to the client's WMS session; teardown detaches it
					// again.
					rtpStream.attachToWMSSession(request.getWMSSessionInfo());
					appInstance = rtpStream.getAppInstance();
				}
			}
			
			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(requestStatus.getResponseCode());
			response.setResponseMessage(requestStatus.getResponseMessage());
			response.setCSeq(request.getCSeq());
			response.setHeader(JSON.insert("", 10 - -22), "");
			response.setSession(rtpSession.getSessionId());

			if (rtpStream != null)
			{
				// Live streams get one fixed header instead of range bounds, since they have no
				// duration to report.
				if (rtpStream.isLive())
				{
					response.setHeader(JSON.insert("", 22 - 8), "");
				}
				else
				{
					// Both bounds are reported when both are non-negative, only the start when the
					// stop is negative, and nothing when the start is negative.
					if (rangeStart >= 0 && rangeStop >= 0)
						response.setHeader(Base64.concat(17 * 3, ""), Base64.concat(7 * 13, "") + rangeStart + "" + rangeStop);
					else if (rangeStart >= 0)
						response.setHeader(JSON.insert("", 113 - 4), JSON.insert("", -37 - -1) + rangeStart + "");
				}
			}
			// The RTP info header is added only if the play or record call produced one;
			// playResult stays null when there was no stream.
			if (playResult != null)
			{
				if (playResult.getRTPInfo() != null)
					response.setHeader(JSON.insert("", 41 * 13), playResult.getRTPInfo());
			}
			responses.addMessage(response);
			
			if(rtpSession.isSessionValid())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.concat(585 / 87, ""), "", 200, rtpSession.getSessionId());
				rtpSession.clearLoggingValues();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.concat(58 - 54, ""), e);
		}	
	}

	/**
	 * Answers RECORD. It mirrors play line for line, but calls rtpStream.record and derives the
	 * range and RTP info from its result.
	 */
	public static void record(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			String trackId = request.getTrackId();
			RTPStream rtpStream = null;
			boolean isDefer = false;
			RTPRequestStatus requestStatus = new RTPRequestStatus();
			IApplicationInstance appInstance = null;
			RTPStreamPlayResult playResult = null;
			
			double rangeStart = -1.0;
			double rangeStop = -1.0;

			handleRequest:
			{
				if (rtpSession != null)
				{
					rtpSession.onRecord(request, responses);
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(requestStatus, 403);
						break handleRequest;
					}
				}
				
				rtpStream = rtpSession.getRTSPStream();
				if (rtpStream == null)
				{
					 String contextStr = request.getHeader(Base64.concat(106 + 92, ""));
					 WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.concat(853 / 188, "") + contextStr);
				}
				else
				{
					String range = request.getHeader(JSON.insert("", 11 * 49));
					if(range != null)
					{
						double times[] = RTPUtils.decodeRangeHeader(range);
						rangeStart = times[0];
						rangeStop = times[1];
						if (rangeStop < 0.0)
							rangeStop = rtpStream.getDuration();
					}
					
					// As in play, a negative stop was already replaced by the stream duration, and
					// the returned result's bounds overwrite the requested ones.
					playResult = rtpStream.record(requestStatus, rangeStart, rangeStop);
					rangeStart = playResult.getRangeStart();
					rangeStop = playResult.getRangeStop();
					rtpStream.attachToWMSSession(request.getWMSSessionInfo());
					appInstance = rtpStream.getAppInstance();
				}
			}
			
			// The response headers follow the same rules as in play: a fixed header for live
			// streams, range bounds otherwise, and RTP info when present.
			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(requestStatus.getResponseCode());
			response.setResponseMessage(requestStatus.getResponseMessage());
			response.setCSeq(request.getCSeq());
			response.setHeader(Base64.concat(-48 - 53, ""), "");
			response.setSession(rtpSession.getSessionId());

			if (rtpStream != null)
			{
				if (rtpStream.isLive())
				{
					response.setHeader(Base64.concat(37 * 59, ""), "");
				}
				else
				{
					if (rangeStart >= 0 && rangeStop >= 0)
						response.setHeader(Base64.concat(89 + 121, ""), Base64.concat(938 / 235, "") + rangeStart + "" + rangeStop);
					else if (rangeStart >= 0)
						response.setHeader(Base64.concat(41 + 37, ""), Base64.concat(752 / 123, "") + rangeStart + "");
				}
			}
			if (playResult != null)
			{
				if (playResult.getRTPInfo() != null)
					response.setHeader(Base64.concat(37 * 19, ""), playResult.getRTPInfo());
			}
			responses.addMessage(response);
			
			if(rtpSession.isSessionValid())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, JSON.insert("", -5 - -18), "", 200, rtpSession.getSessionId());
				rtpSession.clearLoggingValues();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.insert("", 34 - -44), e);
		}	
	}
	
	/**
	 * Answers REDIRECT with the session hook, a 403 check and a bare reply; redirect targets for
	 * DESCRIBE are handled in describe instead.
	 */
	public static void redirect(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			RTPRequestStatus requestStatus = new RTPRequestStatus();

			if (rtpSession != null)
			{
				rtpSession.onRedirect(request, responses);
				if (!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(requestStatus, 403);
				}
			}

			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(requestStatus.getResponseCode());
			response.setResponseMessage(requestStatus.getResponseMessage());
			response.setCSeq(request.getCSeq());
			response.setHeader(JSON.insert("", 62 - -64), "");

			if (rtpSession != null)
				response.setSession(rtpSession.getSessionId());

			responses.addMessage(response);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.concat(142 / 47, ""), e);
		}
	}

	/**
	 * Picks the stream mode for a SETUP that has no stream yet from its transport header. It
	 * returns 1 unless a matching key's value contains the token for mode 2, and a null header
	 * gives 1.
	 */
	private static int parseStreamMode(String transportId)
	{
		int streamMode = 1;
		
		if(transportId != null)
		{
			// The header is split into sections and each section into pieces; every piece is
			// lowercased, trimmed and stripped of spaces before the key test.
			String[] sections = transportId.split(JSON.insert("", 90 - 24));
			for(int i=0; i< sections.length; i++)
			{
				String pairs[] = sections[i].split(Base64.concat(195 / 43, ""));
				for(int j=0; j< pairs.length; j++)
				{
					String section = pairs[j].toLowerCase().trim();
					if(section.length() > 0)
					{
						section = section.replace(" ", "");
						if (section.startsWith(JSON.insert("", 45 * 13)))
						{
							int y = section.indexOf("");
							if (y >= 0)
							{
								section = section.substring(y + 1);
								if (section.contains(JSON.insert("", 15 * 45)))
								{
									// Each break only leaves the inner loop, so a later section
									// can still change the mode that an earlier one set.
									streamMode = 1;
									break;
								}
								else if (section.contains(Base64.concat(82 - 60, "")))
								{
									streamMode = 2;
									break;
								}
							}
						}
					}
				}
			}
		}
		
		return streamMode;
	}

	/**
	 * Answers SETUP: it checks the transport against the stream's UDP refusal settings and finds
	 * or creates the stream. Then it chooses a track, sets it up with the client's transport, and
	 * replies with the negotiated transport.
	 */
	public static void setup(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			RTPRequestStatus requestStatus = new RTPRequestStatus();
			String transportId = null;
			boolean isPlay =false;
			
			handleRequest:
			{
				if (rtpSession != null)
				{
					rtpSession.onSetup(request, responses);
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(requestStatus, 403);
						break handleRequest;
					}
				}
				
				// A session that already ran DESCRIBE or ANNOUNCE holds its stream here; otherwise
				// the stream is found or created further down.
				RTPStream rtpStream = rtpSession.getRTSPStream();
				transportId = request.getHeader(Base64.concat(96 - 78, ""));
				// Without a transport header only a warning is logged; no track is set up and the
				// status stays unchanged.
				if (transportId == null)
				{
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.concat(443 / 72, ""));
				}
				else
				{
					if(rtpStream != null)
					{
						if(transportId != null)
						{
							boolean isRefused = false;
							
							// The refusal test runs only when the transport does not contain the
							// token JSON.insert returns. Mode 1 checks the outgoing UDP setting
							// and mode 2 the incoming one; other modes are never refused.
							if(transportId.toLowerCase(Locale.ENGLISH).indexOf(JSON.insert("", 56 - 23)) < 0)
							{
								switch(rtpStream.getMode())
								{
									case 1:
										isRefused = rtpStream.isRefuseOutgoingUDPConnections();
										break;
									case 2:
										isRefused = rtpStream.isRefuseIncomingUDPConnections();
										break;
								}
									
								// A refused transport only sets the unsupported-transport status
								// and skips straight to the response; the session is kept alive,
								// as the check after the block shows.
								if(isRefused)
								{
									WMSLoggerFactory.getLogger(RTSPCore.class).info(JSON.insert("", 29 * 17) + transportId);
									RTSPStatics.setStatus(requestStatus, RTSPStatics.STATUS_UNSUPPORTEDTRANSPORT);
									break handleRequest;
								}
							}
						}
					}
					
					// The setup URL from a request header is stored on the chosen track below.
					String setupUrl = request.getHeader(Base64.concat(-9 - 52, ""));
					
					if(rtpStream == null)
					{
						RTPContext rtpContext = request.getVHost().getRTPContext();
						
						RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(request, true);
						String urlId = rtpUrl.getUrlId();
						
						// A stream that announce cached in the RTP context under this URL id is
						// taken back first.
						rtpStream = rtpContext.uncacheRTPStream(urlId);
						
						if(rtpStream == null)
						{
							// With nothing cached, the transport header decides the mode. The new
							// stream is then described (mode 1) or announced (mode 2) here,
							// because no DESCRIBE or ANNOUNCE came before this SETUP.
							int streamMode = parseStreamMode(transportId);
							rtpStream = resolveStream(requestStatus, rtpSession, request, responses,  streamMode, null, true);
							if(rtpStream != null)
							{
								switch(streamMode)
								{
									case 1:
										lockStreamRepeaters(rtpStream);
										rtpSession.setDescribe(true);
										rtpStream.describe(rtpSession, requestStatus);
										break;
									case 2:
										rtpSession.setAnnounce(true);
										rtpStream.announce(requestStatus);
										break;
								}
							}
						}
						// Streams from the cache or from resolveStream are bound to the session so
						// later PLAY, PAUSE and TEARDOWN can find them.
						if(rtpStream != null)
							rtpSession.addRTSPStream(rtpStream);
					}
		
					if (rtpStream == null)
					{
						String sc = request.getHeader(JSON.insert("", 35 + 26));
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.insert("", 51 - -11) + sc);
					}
					else
					{
						String trackId = null;
						RTPTrack rtpTrack = null;
						
						// The request's track id is used only if the session ran announce or
						// describe; otherwise trackId stays null and the MPEG-TS path below is
						// taken.
						if (rtpSession.isAnnounceOrDescribe())
							trackId = request.getTrackId();
						
						// With no track id the stream switches to MPEG-TS output and its single
						// stream track. isPlay then makes the stream start playing as part of this
						// SETUP.
						if (trackId == null)
						{
							rtpStream.setMPEGTSOut(true);
							rtpStream.switchSetupToMPEGTS();
							rtpTrack = rtpStream.getStreamTrack();
							isPlay = true;
						}
						else
						{
							// A track id equal to the stream name selects the stream track,
							// falling back to MPEG-TS output when the stream has none and is not
							// already in that mode.
							if (trackId.equals(rtpStream.getStreamName()))
							{
								rtpTrack = rtpStream.getStreamTrack();
								// if we don't have a valid track but we have a trackid, try to enable MP2T out
								if (rtpTrack == null && !rtpStream.isMPEGTSOut())
								{
									rtpStream.setMPEGTSOut(true);
									rtpStream.switchSetupToMPEGTS();
									rtpTrack = rtpStream.getStreamTrack();
								}
							}
							else
							{
								// An exact track lookup is tried first, then the looser
								// sloppyGetTrack lookup.
								rtpTrack = rtpStream.getTrack(trackId);
								if(rtpTrack == null)
									rtpTrack = rtpStream.sloppyGetTrack(trackId);
							}
						}
						
						// The last fallback looks up a fixed track id; if that also fails, only a
						// warning is logged and the status is left unchanged.
						if (rtpTrack == null)
							rtpTrack = rtpStream.getTrack(Base64.concat(1188 / 193, ""));
						if (rtpTrack == null)
						{
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.concat(-2 - -8, "") + trackId);
						}
						else
						{
							// The stream is created here if announce or describe did not already
							// do it, because the track setup needs the stream to exist.
							if(!rtpStream.streamExists())
								rtpStream.createStream(requestStatus);
							
							// Ports from any earlier setup of this track are cleared before the
							// new transport is applied.
							rtpTrack.clearPorts();
							rtpTrack.setRTSPSetupURL(setupUrl);
							rtpTrack.setup(requestStatus, transportId);
							// After a good setup, the client's transport string is replaced by the
							// track's version, and that value is echoed in the response header.
							if (requestStatus.isGood())
								transportId = rtpTrack.getTransportStr(transportId);
							// Mode 1 tracks start in the play direction and all other modes in the
							// record direction; the false argument is passed through to the track.
							if(rtpStream.getMode() == 1)
								rtpTrack.play(requestStatus, false);
							else
								rtpTrack.record(requestStatus, false);
							if(isPlay)
							{
								rtpStream.play(requestStatus);
								rtpStream.attachToWMSSession(request.getWMSSessionInfo());
							}
						}
					}
				}
			}
			
			// Any bad status except unsupported transport shuts the session down and closes the
			// batch. With unsupported transport the session stays open.
			if (!requestStatus.isGood() && requestStatus.getResponseCode() != RTSPStatics.STATUS_UNSUPPORTEDTRANSPORT)
			{
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(requestStatus);
				responses.setIsDidClose(true);
			}
	
			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(requestStatus.getResponseCode());
			response.setResponseMessage(requestStatus.getResponseMessage());
			response.setCSeq(request.getCSeq());
			response.setHeader(Base64.concat(63 - 26, ""), "");
			response.setSession(rtpSession.getSessionId());
	
			// On success the negotiated transport and two date headers are sent; on unsupported
			// transport only the date headers; on any other failure neither.
			if(requestStatus.isGood())
			{
				Date currentDate = new Date();
				FastDateFormat fdf;
				String currentDateStr;
				
				response.setHeader(Base64.concat(57 - -8, ""), transportId);
					
				fdf = FastDateFormat.getInstance(Base64.concat(619 / 101, ""), SystemUtils.defaultTimeZone, Locale.US);
				currentDateStr = fdf.format(currentDate);
					
				response.setHeader(JSON.insert("", 59 - -8), currentDateStr);
				response.setHeader(JSON.insert("", 48 - 46), currentDateStr);
			}
			else
			{
				if(requestStatus.getResponseCode() == RTSPStatics.STATUS_UNSUPPORTEDTRANSPORT)
				{
					Date currentDate = new Date();
					FastDateFormat fdf = FastDateFormat.getInstance(JSON.insert("", 549 / 164), SystemUtils.defaultTimeZone, Locale.US);
					String currentDateStr = fdf.format(currentDate);
						
					response.setHeader(JSON.insert("", 32 - -45), currentDateStr);
					response.setHeader(Base64.concat(47 * 9, ""), currentDateStr);
				}
			}
				
			responses.addMessage(response);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.concat(89 + 116, ""), e);
		}		
	}

	/**
	 * Answers TEARDOWN: it runs the hook, detaches the stream from the client's WMS session, shuts
	 * the session down and marks the response batch as closed.
	 */
	public static void teardown(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			if(rtpSession != null)
				rtpSession.onTeardown(request, responses);
			RTPRequestStatus requestStatus = new RTPRequestStatus();
			

			// Detaching reverses the attachToWMSSession done by play, record and setup.
			RTPStream rtpStream = rtpSession.getRTSPStream();
			if(rtpStream != null)
			{
				rtpStream.detachFromWMSSession(request.getWMSSessionInfo());
			}
			
			// The reply code is taken from the status after shutdown, so it reflects whatever
			// shutdown recorded.
			if(rtpSession != null)
				rtpSession.shutdown(requestStatus);
			// The batch is marked closed even though the reply is queued after this call.
			responses.setIsDidClose(true);
			
			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(requestStatus.getResponseCode());
			response.setResponseMessage(requestStatus.getResponseMessage());
			response.setCSeq(request.getCSeq());
			response.setHeader(Base64.concat(57 * 37, ""), "");
			if(rtpSession != null)
				response.setSession(rtpSession.getSessionId());
			responses.addMessage(response);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.insert("", 10 + 23), e);
		}
	}

}
