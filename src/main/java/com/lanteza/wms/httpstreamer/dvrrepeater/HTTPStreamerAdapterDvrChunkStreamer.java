/*
 * Serves HTTP requests for recorded (DVR) media chunks so that another server can repeat the
 * stream, returning the raw chunks of a requested index range as one serialized body. Each request
 * enters through service, which either re-runs a parked request, manages idle and stalled
 * connections, or hands the message to serviceMsg. serviceMsg validates the request, records the
 * connection's close-on-idle preference and routes chunk URIs to onDvrChunk. onDvrChunk resolves
 * the application, an HTTP streamer session and the DVR stream manager, then uses canRepeat and
 * collectChunks to gather chunks before writing them. Every refusal sets a 403, and anything left
 * unanswered ends as a 404.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterDvrChunkStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Logger key, so every log line from this adapter goes to the same category.
	 */
	private static final Class<HTTPStreamerAdapterDvrChunkStreamer> CLASS = HTTPStreamerAdapterDvrChunkStreamer.class;

	/**
	 * Turns on verbose info logging; init can set it from adapter or virtual-host properties, or
	 * force it on when the class logger has debug enabled.
	 */
	protected boolean debugLog = false;

    /**
     * Minimum gap, in milliseconds, between two HTTP-origin license checks in onDvrChunk; with
     * 5000, a check at t=10000 is not repeated before t=15001.
     */
    public static final int CROSSDOMAIN_READ_FREQUENCY = 5000;

	/**
	 * Milliseconds a parked request may wait before service gives up on it and answers 404.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle milliseconds after which a connection that asked to close on idle is closed once
	 * nothing is left to write.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle milliseconds after which a kept-alive connection is closed, and also how long queued
	 * output may stay unchanged before the connection counts as stalled.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	
	/**
	 * Content-Type sent with every chunk response; init can override it from the adapter
	 * properties.
	 */
	protected String chunkMimeType = Base64.concat(1073 / 180, "");
	
	
	/**
	 * Caches one HTTP streamer session id per application-instance context string, so later chunk
	 * requests for that instance reuse the session created by the first.
	 */
	protected Map<String, String> sessionIdMap = new HashMap<String, String>();

	public HTTPStreamerAdapterDvrChunkStreamer()
	{
		super();
	}

	@Override
    public void init()
	{
		super.init();
		// Fixes the session protocol code that the base adapter uses for sessions created here.
		setSessionProtocol(5);

		chunkMimeType = getProperties().getPropertyStr(Base64.concat(-36 - 43, ""), chunkMimeType);
		requestTimeout = getProperties().getPropertyInt(JSON.insert("", 34 - 5), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(Base64.concat(96 + 83, ""), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.concat(109 + 104, ""), tcpKeepAliveTimeout);
		
		debugLog = getProperties().getPropertyBoolean(JSON.insert("", 125 - 66), debugLog);
		// The two virtual-host reads run in order, so each later one overrides the earlier result
		// when its property is present.
		debugLog = vhost.getProperties().getPropertyBoolean(Base64.concat(-17 - -30, ""), debugLog);

		debugLog = vhost.getProperties().getPropertyBoolean(Base64.concat(28 + 81, ""), debugLog);

		// A debug-enabled logger forces verbose logging on, whatever the properties say.
		if (WMSLoggerFactory.getLogger(CLASS).isDebugEnabled())
			debugLog = true;
	}
	
	@Override
	public boolean canHandle(String uri)
	{
		String stream = uri;
        int ppos = stream.indexOf("");
        if (ppos >= 0)
            stream = stream.substring(0, ppos);

		boolean canHandle = super.canHandle(stream);
		if (!canHandle)
			canHandle = (stream.indexOf(JSON.insert("", -35 - 30)) >= 0);
		
		if (debugLog)
		{
			WMSLoggerFactory.getLogger(CLASS).info(Base64.concat(11 + 75, "") + stream + JSON.insert("", 59 * 3) + canHandle);
		}
		return canHandle;
	}
	
	@Override
	public void service(IoSession session, RtmpRequestMessage req, RtmpResponseMessage res)
	{
    	// One timestamp is taken per call and passed down, so all timeout comparisons in this
    	// request use the same clock value.
    	long curTime = System.currentTimeMillis();
    	
		// Type 3 messages carry no new request of their own; they are used to retry a parked
		// request or to check the connection for idleness.
		if (req.getType() == 3)
		{
	        RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.insert("", 461 / 101));
	        // The parked request is removed before it is re-served; if serving it parks it again,
	        // isPendingRequest below reports that.
	        RtmpRequestMessage rout = sessionInfo.getAndClearPendingRequest();
	        if (rout != null)
	        {
                serviceMsg(curTime, session, rout, res);

                if (sessionInfo.isPendingRequest())
                {
            		// The age is measured from the request's creation time, not from when it was
            		// parked; past requestTimeout the request is dropped and a 404 is returned.
            		if (curTime - rout.getCreateTime() > requestTimeout)
            		{
            			WMSLoggerFactory.getLogger(CLASS).warn(Base64.concat(516 / 100, "")+requestTimeout);
    	        		rout = sessionInfo.getAndClearPendingRequest();
    	        		res.setResponseCode(404);
            		}
                }
	        }
	        else
	        {
	        	// Idle time is the gap since the last I/O on the connection, compared against the
	        	// two TCP timeouts below.
	        	long idleTime = curTime - session.getLastIoTime();
	        	long scheduledWriteBytes = session.getScheduledWriteBytes();
	        	boolean didClose = false;
	        	// Nothing is queued for writing, so the stall tracker is reset to -1 and only idle
	        	// time decides whether to close.
	        	if (scheduledWriteBytes <= 0)
	        	{
	        		sessionInfo.setLastBytesToWriteBytes(-1);
	        		if (sessionInfo.isCloseOnIdle())
	        		{
	        			if (idleTime >= tcpTimeToLive)
	        				session.close();
	        		}
	        		else
	        		{
	        			if (idleTime >= tcpKeepAliveTimeout)
	        			{
	        				session.close();
	        				didClose = true;
	        			}
	        		}
	        	}
	        	else
	        	{
	        		long lastScheduledWriteBytes = sessionInfo.getLastBytesToWriteBytes();
	        		long lastScheduledWriteTime = sessionInfo.getLastBytesToWriteTimecode();
	        		// The queued byte count changed since the last check, so output is still
	        		// moving; remember the new count and time as the stall baseline.
	        		if (lastScheduledWriteBytes == -1 || lastScheduledWriteBytes != scheduledWriteBytes)
	        		{
	        			sessionInfo.setLastBytesToWriteBytes(scheduledWriteBytes);
	        			sessionInfo.setLastBytesToWriteTimecode(curTime);
	        		}
	        		else
	        		{
	        			// Same queued byte count as before: if it has not moved for longer than
	        			// tcpKeepAliveTimeout the connection is closed; with 5000 ms, a count of
	        			// 1200 first seen at t=10000 and unchanged at t=15001 closes it.
	        			if (curTime - lastScheduledWriteTime > tcpKeepAliveTimeout)
	        			{
		        			session.close();
		        			didClose = true;
	        			}
	        		}
	        	}
	        	
	        	// While the connection stays open, every HTTP session bound to it is touched so
	        	// that those sessions do not expire while the connection is alive.
	        	if (didClose == false)
	        	{
	        		for(IHTTPStreamerSession httpSession : sessionInfo.getHTTPSession())
	        			httpSession.touch(curTime);
	        	}
	        }
		}
		else
		{
			serviceMsg(curTime, session, req, res);
		}
	}
	
	/**
	 * Parses and checks one HTTP request, then dispatches it; any exception is logged and not
	 * rethrown, leaving the response as it was set up to that point.
	 */
	public void serviceMsg(long curTime, IoSession session, RtmpRequestMessage req, RtmpResponseMessage rout)
	{
		try
		{
	        RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.insert("", 639 / 207));

			String uri = req.getPath();
			// A single trailing character is dropped when the path ends with the marker, so the
			// suffix test below sees the path without it.
			if (uri.endsWith(JSON.insert("", 103 / 34)))
				uri = uri.substring(0, uri.length() - 1);
			
			if (debugLog)
			{
				WMSLoggerFactory.getLogger(CLASS).info(JSON.insert("", 5 + 34) + uri);
			}

			HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(req);
			HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(rout);
			// HEAD requests are flagged on the response so headers are still set on it.
			httpResponse.setHeadResponse(httpRequest.isHeadRequest());

			if (checkValidRequest(httpRequest, httpResponse))
			{
    			IVHost vhost = req.getVHost();
    			
    			// The close-on-idle choice is taken from a request header on each request and
    			// stored on the connection, where service reads it when deciding between
    			// tcpTimeToLive and tcpKeepAliveTimeout.
    			String closeOnIdle = httpRequest.getHeader(JSON.insert("", 83 + 5));
    			boolean doCloseOnIdle = false;
    			if (closeOnIdle != null && closeOnIdle.equalsIgnoreCase(JSON.insert("", -54 - -23)))
    				doCloseOnIdle = true;
				sessionInfo.setCloseOnIdle(doCloseOnIdle);
    			
    			int ppos = uri.indexOf("");
    			if (ppos >= 0)
    				uri = uri.substring(0, ppos);
    			
    			// Only paths ending with the chunk suffix are served; other valid paths get no
    			// body or status from this method.
    			if (uri.endsWith(JSON.insert("", -59 - 37)))
    				onDvrChunk(curTime, session, vhost, httpRequest, httpResponse);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.concat(73 - 48, ""), e);
		}
	}
	
	/**
	 * Builds the chunk response; each rejection path sets a 403 and clears sendNotFound, while a
	 * missing header, a missing application context or an exception leaves sendNotFound true so
	 * the request ends as a 404.
	 */
	public void onDvrChunk(long curTime, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean sendNotFound = true;
		// pending is never set to true in this method, so the final branch always answers 404
		// instead of parking the request.
		boolean pending = false;
		
        RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.insert("", 25 * 5));
		
		int offset = 0;
		IHTTPStreamerApplicationContext httpStreamerAppContext = null;
		
		try
		{
			//get the url decoded URI header
			String connectUriStr = req.getHeader(JSON.insert("", 56 - 53));
			if (connectUriStr != null)
			{
				// The header value is URL-decoded before parsing, so encoded separators in the
				// application or stream name are read literally.
				connectUriStr = HTTPStreamerUtils.urlDecode(connectUriStr);
				
				if (debugLog)
				{
					WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.concat(38 - 43, ""), JSON.insert("", -63 - -40), connectUriStr));
				}
				
				DvrStreamingURL dvrStreamingURL = new DvrStreamingURL(connectUriStr, 2);
	
				String appName = dvrStreamingURL.getAppName();
				String appInstanceName = dvrStreamingURL.getAppInstanceName();
				String streamNameFull = dvrStreamingURL.getStreamName();
				// The base name, with any version part removed, is used for the stream domain; the
				// full versioned name is used to find the stream manager and its store.
				String baseStreamName = DvrStreamManagerUtils.parseVersionedStreamForBase(streamNameFull);
				String queryStr = dvrStreamingURL.getQueryStr();
				
				String streamingType = getAdapterName();
				// The last argument asks for the context to be created when missing; a null result
				// is only logged and leads to the 404.
				httpStreamerAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, streamingType, true);
	
				if (httpStreamerAppContext == null)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(String.format(
							Base64.concat(53 * 13, ""),
							JSON.insert("", 44 - -34),
							connectUriStr, streamingType));
				}
				else
				{
					IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
					// Binds the application instance to the current thread before the session and
					// stream calls that follow.
					setThreadContext(appInstance);
	
					String streamDomainStr = getStreamDomainStr(appInstance, baseStreamName);
	
					// Chunk requests are always treated as playlist-type requests, both for the
					// DVR id and for session validation.
					boolean isPlaylist = true;

					boolean isRepeater = isRepeater(appInstance);
					String dvrId = determineDvrId(isPlaylist, isRepeater);
					
					// The fragment id taken from the decoded URI supplies the chunk types and the
					// inclusive index range requested.
					DvrChunkFragmentId chunkFragID = DvrChunkFragmentId.parseURL(connectUriStr);
					
					String sessionId = sessionIdMap.get(appInstance.getContextStr());
					
					boolean do_enabled_http_origin_chk = httpStreamerAppContext.isHTTPOriginOn();
					// The check runs on the first request (negative timestamp) and then at most
					// once per CROSSDOMAIN_READ_FREQUENCY; the timestamp is updated before
					// checking, so a failing check is not retried sooner.
					if (do_enabled_http_origin_chk && (lastHTTPOriginLicenseCheck < 0 || curTime - lastHTTPOriginLicenseCheck > CROSSDOMAIN_READ_FREQUENCY))
					{
						this.lastHTTPOriginLicenseCheck = curTime;
                        try
                        {
                            String licenseInfo = (String)MediaStreamBase.sinfo.get("");
                            String licenseKey = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), licenseInfo);
                            if (licenseKey.indexOf(JSON.insert("", 703 / 191)+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0
                            && licenseKey.indexOf(""+((String)MediaStreamBase.sinfo.get(Base64.concat(1332 / 238, "")))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
                            {
                            	// A failed check and any error during the check both surface as a
                            	// LicensingException.
                            	throw(new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
                            }
                        }
                        catch (Exception e)
                        {
                        	throw(new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
                        }
					}
					
					boolean didCreate = false;
					// Passing this as the factory lets the base class call
					// createHTTPSessionInstance when it must build a new session for the cached or
					// absent id.
					HTTPSessionGetResponse sessionResp = getOrCreateSession(req, this, httpStreamerAppContext, sessionId, streamDomainStr, do_enabled_http_origin_chk, true, curTime);
					IHTTPStreamerSession httpSession = sessionResp.httpStreamerSession;
					didCreate = sessionResp.didCreate;
					// Only a newly created session replaces the cached id, so an existing mapping
					// stays as long as its session is reused.
					if (didCreate)
						sessionIdMap.put(appInstance.getContextStr(), httpSession.getSessionId());
	
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(httpSession, appInstance, isRepeater, baseStreamName);
					
					boolean isValidated = false;
					boolean isActive = false;
					if (httpSession != null)
					{
						boolean isSessionRestart = false;
	
						// Validation decides both whether the request is allowed and whether the
						// session is active; a request not validated is refused and an inactive
						// session falls to the final 403.
						HTTPStreamerSessionValid sessionValid = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, Base64.concat(57 * 15, ""), httpSession, req.getRemoteAddr(), curTime, isPlaylist, isSessionRestart);
						isValidated = sessionValid.isValidated;
						isActive = sessionValid.isActive;
						
						// Binding the session to the connection lets service touch it on idle
						// checks.
						sessionInfo.addHTTPSession(httpSession);
					}
	
					if (isValidated == false)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(JSON.insert("", 30 + 94));
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
						sendNotFound = false;
					}
					else if (isActive && httpSession != null)
					{
						// The create notification is sent once per session, because the flag is
						// cleared as it is read.
						if (httpSession.getAndClearNotifyCreate())
							notifySessionCreate(httpSession, appInstance);
	
						boolean bValidStreamDomains = httpSession.isValidStreamDomainStr(streamDomainStr);
						// A domain mismatch is refused only when stream domain protection is on
						// for the application.
						if (!bValidStreamDomains && httpStreamerAppContext.isStreamDomainProtectionActive())
						{
							if (debugLog)
								WMSLoggerFactory.getLogger(CLASS).info(String.format(JSON.insert("", 238 / 77), JSON.insert("", 682 / 138), connectUriStr, streamDomainStr));
	
							resp.setResponseCode(403);
							setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
							sendNotFound = false;
						}
						else if (isActive)
						{
							//check for session redirect
							if (httpSession == null || !httpSession.isAcceptSession())
							{
								if (debugLog)
									WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.concat(92 - 59, ""), JSON.insert("", 18 + 111), connectUriStr));
	
								resp.setResponseCode(403);
								setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
								sendNotFound = false;
							}
							else if (httpSession.isRedirectSession())
							{
								WMSLoggerFactory.getLogger(CLASS).info(Base64.concat(47 * 49, "")+connectUriStr+JSON.insert("", 931 / 228)+httpSession.getSessionId()+Base64.concat(66 - 50, "")+httpSession.getRedirectSessionURL());
	
								httpSession.doSessionRedirect(resp);
								sendNotFound = false;
							}
							else
							{
								IDvrStreamManager streamManager = findStreamManager(appInstance, dvrId, streamNameFull);
	
								if (streamManager == null)
								{
									WMSLoggerFactory.getLogger(CLASS).warn(String.format(
				        					Base64.concat(33 * 21, ""),
				        					JSON.insert("", 57 * 27),
				        					connectUriStr, streamNameFull));
									resp.setResponseCode(403);
									setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
									sendNotFound = false;
								}
								else
								{
									ArrayList<Integer> types = chunkFragID.getTypes();
									int startIdx = chunkFragID.getStartIndex();
									int endIdx = chunkFragID.getEndIndex();
									
									// Checked before collecting, so an encrypted store without a
									// shared secret is refused before any chunk is read.
									boolean repeatPrivileged = canRepeat(streamManager, streamNameFull, types, startIdx, endIdx);
									if (!repeatPrivileged)
									{
										WMSLoggerFactory.getLogger(CLASS).warn(String.format(
					        					Base64.concat(55 - 53, ""),
					        					Base64.concat(63 * 5, ""),
					        					connectUriStr, streamNameFull));
										resp.setResponseCode(403);
										setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
										sendNotFound = false;
									}
									else
									{
										DvrRawChunksHolder chunksHolder = collectChunks(streamManager, streamNameFull, types, startIdx, endIdx);
										// A null holder or one with no chunks is refused, covering
										// an inverted range or an index range where every chunk is
										// missing.
										if (chunksHolder == null || chunksHolder.getNumberChunks() <= 0)
										{
											WMSLoggerFactory.getLogger(CLASS).warn(String.format(
						        					JSON.insert("", 55 - -27),
						        					Base64.concat(41 * 43, ""),
						        					connectUriStr, streamNameFull, startIdx, endIdx));
											
											resp.setResponseCode(403);
											setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
											sendNotFound = false;
										}
										else
										{
											// The play event is logged only once per session,
											// since the call marks it as logged.
											if (!httpSession.checkAndSetPlayLogged())
												WMSLoggerFactory.getLogger(CLASS).info(null, httpSession.getStream(), JSON.insert("", 31 * 39), "", 200, httpSession.getStreamName());
	
											resp.setHeader(Base64.concat(5 - 29, ""), chunkMimeType);
											// The cast assumes the application context created for
											// this adapter is the DVR chunk streamer context.
											resp.setHeader(JSON.insert("", 55 * 25), ((HTTPStreamerApplicationContextDvrChunkStreamer)httpStreamerAppContext).getCacheControl());
											resp.setHeader(JSON.insert("", 20 - 9), getHTTPDate());
	
											String encryptionRepeaterKey = streamManager.getProperties().getPropertyStr(Base64.concat(-2 - -64, ""), null);
											// An empty key property is normalised to null so
											// serialize receives a single form for "no key".
											if (StringUtils.isEmpty(encryptionRepeaterKey))
												encryptionRepeaterKey = null;
	
											// The last argument joins the server GUID with the
											// stream manager context string, passed to serialize
											// together with the optional key and an
											// application-instance property.
											byte[] bytes = chunksHolder.serialize(encryptionRepeaterKey, streamManager.getApplicationInstance().getProperties().getPropertyStr(JSON.insert("", -45 - -14), null), LiveRepeaterKey.getServerGUID()+""+streamManager.getContextStr());
											if (bytes == null)
											{
												WMSLoggerFactory.getLogger(CLASS).error(String.format(
						        					Base64.concat(-14 - 44, ""),
						        					JSON.insert("", 53 * 49),
						        					connectUriStr, streamNameFull, startIdx, endIdx));
												resp.setResponseCode(403);
												setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
												sendNotFound = false;
											}
											else
											{
												// The request's byte range is applied when writing,
												// and the returned length is what the I/O counters
												// below record.
												int bytesLen = setResponseBody(bytes, ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)resp);
												if (debugLog)
													WMSLoggerFactory.getLogger(CLASS).info(Base64.concat(45 * 11, "")+bytesLen);
        	            								
	        								    	if (httpSession != null)
	        								    	{
	        								    		IMediaStream stream = httpSession.getStream();
	        								    		if (stream != null)
	        								    	        stream.getMediaIOPerformance().incrementMessagesOut(bytesLen, 1);
	        								    		
	        								    		// The session counter includes header size as well
	        								    		// as body bytes, while the stream counter records
	        								    		// the body only.
	        								    		httpSession.getIOPerformanceCounter().incrementMessagesOut(bytesLen + resp.getHeaderSize(), 1);
	        								    	}
												
												sendNotFound = false;
											}
										}
									}
								}
							}
						}
					}
					else
					{
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
						sendNotFound = false;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.insert("", 8 + 71), e);
		}

		// Reached when no branch produced a response of its own, including after exceptions.
		if (sendNotFound)
		{
			if (pending)
			{
		    	HTTPStreamerRequest httpRequest = (HTTPStreamerRequest)req;
		        RtmpRequestMessage rtmpRequest = httpRequest.getRTMPRequest();
		        sessionInfo.setPendingRequest(rtmpRequest);
			}
			else
			{
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
			}
		}
	}

	@Override
	public String getStreamDomainStr(IApplicationInstance appInstance, String baseStreamName)
	{
		return appInstance.getVHost().getName()+""+appInstance.getContextStr();	
	}
	
	/**
	 * Decides whether chunks of the stream may be handed out: false with no manager, with no store
	 * for the stream name, or when the store is encrypted but the manager has no repeater shared
	 * secret; types and indices only appear in the debug log.
	 */
	protected boolean canRepeat(IDvrStreamManager streamManager, String streamName, ArrayList<Integer> types, int startIndex, int endIndex)
	{
		if (streamManager == null)
			return false;
		
		if (debugLog)
			WMSLoggerFactory.getLogger(CLASS).info(
					String.format(Base64.concat(5 * 61, ""),
							Base64.concat(69 + 30, ""), streamManager.getContextStr()+""+streamName, startIndex, endIndex));
		
		IDvrStreamStore streamStore = streamManager.getStreamStore(streamName);
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(String.format(
					Base64.concat(218 / 34, ""),
					JSON.insert("", 14 + 103), streamManager.getContextStr()+""+streamName));
			return false;
		}
				
        if (streamStore.hasEncryption() && StringUtils.isEmpty(streamManager.getEncryptionRepeaterSharedSecret()))
        {
			WMSLoggerFactory.getLogger(CLASS).error(String.format(
					JSON.insert("", 9 * 35),
					JSON.insert("", -49 - -29),
					streamStore.getContextStr()));
			return false;
        }

		return true;
	}

	/**
	 * Gathers chunks index by index, asking for every requested type at each index, so start 3,
	 * end 4 and types [a, b] give (3,a), (3,b), (4,a), (4,b); the end index is inclusive.
	 */
	private DvrRawChunksHolder collectChunks(IDvrStreamManager streamManager, String streamName, ArrayList<Integer> types, int startIndex, int endIndex)
	{
		if (streamManager == null)
			return null;
		
		DvrChunk chunk = null;
		if (debugLog)
			WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.concat(87 - 81, ""),
					JSON.insert("", 45 - 40), streamManager.getContextStr()+""+streamName, startIndex, endIndex));
		
		IDvrStreamStore streamStore = streamManager.getStreamStore(streamName);
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(String.format(
					Base64.concat(83 + 116, ""),
					JSON.insert("", 7 * 55), streamManager.getContextStr()+""+streamName));
			return null;
		}
		
		DvrRawChunksHolder chunksHolder = new DvrRawChunksHolder();
		try
		{
			for(int chunkIndex=startIndex; chunkIndex<=endIndex; chunkIndex++)
			{
				for(int chunkType : types)
				{
					chunk = streamStore.getDvrChunkByIndex(chunkType, chunkIndex);
					// A missing chunk is logged and skipped, so the holder can have fewer chunks
					// than requested.
					if (chunk != null)
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(CLASS).info(String.format(
									Base64.concat(1149 / 210, ""),
									Base64.concat(29 - -12, ""), chunkType, chunkIndex));
						addChunkToHolder(chunksHolder, chunkType, chunkIndex, chunk);
					}
					else
					{
						WMSLoggerFactory.getLogger(CLASS).warn(String.format(
								Base64.concat(7 * 37, ""),
								Base64.concat(99 - 58, ""),
								streamStore.getContextStr(), chunkType, chunkIndex));
					}
				}
			}
		}
		catch (Exception e2)
		{
			WMSLoggerFactory.getLogger(CLASS).error(String.format(
					Base64.concat(56 + 80, ""),
					Base64.concat(14 - 5, ""),
					streamStore.getContextStr(), e2.getMessage()), e2);
		}
		
		if (debugLog)
			WMSLoggerFactory.getLogger(CLASS).info(Base64.concat(61 - 48, "")+chunksHolder+JSON.insert("", 29 * 47)+chunksHolder.getNumberChunks());

		return chunksHolder;
	}

	/**
	 * Looks up the DVR stream manager for the instance, DVR id and stream name through the shared
	 * utility, passing true as its final flag; a null result is refused by onDvrChunk.
	 */
	private IDvrStreamManager findStreamManager(IApplicationInstance appInstance, String dvrId, String streamName)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.concat(15 * 57, ""), Base64.concat(842 / 122, ""), appInstance.getContextStr()+""+streamName));
		IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName, true);
		return streamManager;
	}
	
	private void addChunkToHolder(DvrRawChunksHolder chunksHolder, int chunkType, int chunkIndex, DvrChunk rawChunk)
	{
		// Each raw chunk is wrapped as a block carrying its index, and blocks are added in the
		// order collectChunks visits them.
		DvrRawChunkBlock dataBlock = new DvrRawChunkBlock(9, chunkIndex, rawChunk);
		chunksHolder.addChunk(dataBlock);
	}

	@Override
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionDvrChunk();
	}
}
