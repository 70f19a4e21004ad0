/*
 * Serves MPEG-DASH manifest and media-segment requests that reach the server's HTTP layer, for
 * live, repeater, DVR and file-based streams. service() is the entry point: message type 3 is a
 * tick with no request of its own, which either retries a parked request or handles idle and
 * stalled connections; any other message goes to serviceMsg, which picks onManifest or onMediaFile
 * by the path's ending. Both handlers resolve the application context, the HTTP session and the
 * stream name, validate the session, and then send a response, park the request on the
 * connection's RtmpSessionInfo for a later tick, or answer 404. The settings read in init()
 * (timeouts, query parameter names, redirect options, debug flag) are shared by every later
 * request.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.mina.common.IoSession;

/**
 * Adapter and session factory in one: getOrCreateSession is handed this object, so new sessions
 * come from createHTTPSessionInstance.
 */
public class HTTPStreamerAdapterMPEGDashStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Class key for every logger lookup in this adapter.
	 */
	private static final Class<HTTPStreamerAdapterMPEGDashStreamer> LOG_CLASS = HTTPStreamerAdapterMPEGDashStreamer.class;

	/**
	 * Gates the extra per-request info and debug logging. init() can turn it on from adapter
	 * properties, from vhost properties, or whenever the logger's debug level is enabled.
	 */
	protected boolean debugLog = false;

	//http redirect to packager property options
	protected boolean httpRedirectEnabled = false;
	/**
	 * Used only when the application context has no redirect status property of its own, and only
	 * when HTTP origin mode is off.
	 */
	protected int httpRedirectDefaultStatusCode = 307; //307 Temporary Redirect: Resubmit request to another URI with same method that was used in the prior request.
	/**
	 * When false, onManifest may replace the redirect status with 302 if the request protocol
	 * string matches a fixed value; when true, the configured code is always kept.
	 */
	protected boolean httpRedirectDisableStatusCode302Override = false;

	/**
	 * Milliseconds a parked request may wait before service() gives up with 404. The age is
	 * counted from the request's creation time, so a request created at 0 and still pending on a
	 * tick at 8001 ms gets 404; at exactly 8000 ms it is retried again.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle limit in ms for connections flagged close-on-idle that have nothing queued to write.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle limit in ms for keep-alive connections with nothing queued to write. It is also the
	 * limit for a write queue whose byte count stops changing.
	 */
	protected int tcpKeepAliveTimeout = 5000;

	/**
	 * Names of the query parameters that override the session's play start, duration and seek;
	 * init() can replace these defaults from adapter properties.
	 */
	protected String playStartQueryParameter = Base64.concat(-2 + 26, "");
	protected String playDurationQueryParameter = Base64.concat(63 * 63, "");
	protected String playSeekQueryParameter = Base64.concat(355 / 115, "");

	/**
	 * Name of the query parameter whose value overrides the session's getVODTranscodeNGRP value in
	 * both handlers.
	 */
	protected String ngrpQueryParameter = Base64.concat(-3 - -35, "");

	/**
	 * Value sent as the content-type header on manifest responses.
	 */
	protected String playlistMimeType = JSON.insert("", 25 * 7);

	/**
	 * Name of the query parameter read by parseTimedTextRequest. init() never overrides it.
	 */
	protected String captionLanguageQueryParameter = JSON.insert("", 25 * 43); 


	public HTTPStreamerAdapterMPEGDashStreamer()
	{
		super();
	}
	
	/**
	 * Must run before any request is served, because the handlers read the fields it sets. Each
	 * property lookup passes the current field as its default, so a missing property keeps the
	 * value from the field declaration.
	 */
	public void init()
    {
        // The base adapter is initialised first, before this adapter reads properties through
        // getProperties() and the vhost.
        super.init();
        this.setSessionProtocol(4); 
        
        playlistMimeType = getProperties().getPropertyStr(JSON.insert("", 43 - 15),playlistMimeType);

        requestTimeout = getProperties().getPropertyInt(Base64.concat(114 + 40, ""), requestTimeout);
        tcpTimeToLive = getProperties().getPropertyInt(Base64.concat(48 - 8, ""), tcpTimeToLive);
        tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.concat(818 / 251, ""), tcpKeepAliveTimeout);

        playStartQueryParameter = getProperties().getPropertyStr(JSON.insert("", 167 / 43), playStartQueryParameter);
        playDurationQueryParameter = getProperties().getPropertyStr(JSON.insert("", -21 - 44), playDurationQueryParameter);
        playSeekQueryParameter = getProperties().getPropertyStr(Base64.concat(41 * 59, ""), playSeekQueryParameter);
        ngrpQueryParameter = getProperties().getPropertyStr(JSON.insert("", 102 + 118), ngrpQueryParameter);

        httpRedirectEnabled = getProperties().getPropertyBoolean(JSON.insert("", 47 * 45), httpRedirectEnabled);
        httpRedirectDefaultStatusCode = getProperties().getPropertyInt(Base64.concat(-23 - -48, ""), httpRedirectDefaultStatusCode);
        httpRedirectDisableStatusCode302Override = getProperties().getPropertyBoolean(Base64.concat(70 + 11, ""), httpRedirectDisableStatusCode302Override);

        debugLog = getProperties().getPropertyBoolean(Base64.concat(58 + 107, ""), debugLog);
        // Order matters: the vhost property is read with the adapter value as its default, so a
        // vhost setting wins over the adapter setting.
        debugLog = vhost.getProperties().getPropertyBoolean(Base64.concat(7 * 25, ""), debugLog);

        // force debug on for the global log setting
        debugLog = vhost.getProperties().getPropertyBoolean(JSON.insert("", -13 - 46), debugLog);
        // An enabled debug level on this class's logger forces debugLog on, whatever the
        // properties say.
        if (WMSLoggerFactory.getLogger(LOG_CLASS).isDebugEnabled())
            debugLog = true;
     }
	
	/**
	 * Reads two HTTP streamer properties, the first falling back to the second and that to 10000.
	 * With neither set the result is 10000; with only the second set to 6000 the result is 6000;
	 * if the first is set, its value wins.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance)
	{
		WMSProperties props = appInstance.getHTTPStreamerProperties();
		return props.getPropertyInt(Base64.concat(-56 - 33, ""), props.getPropertyInt(JSON.insert("", 905 / 143), 10000));
	}
	
	@Override
	public boolean canHandle(String mediaName)
	{
	    int p = mediaName.indexOf("");
	    if (p >= 0)
	        mediaName = mediaName.substring(0,  p);
	        
		// The base adapter makes the decision; this override only adds debug logging of the name
		// checked and the result.
		boolean result = super.canHandle(mediaName);
		if (debugLog)
			WMSLoggerFactory.getLogger(LOG_CLASS).debug(JSON.insert("", 31 - -2)+mediaName+Base64.concat(76 + 116, "")+result);
		return result;
	}

	/**
	 * Overrides base class
	 * 
	 * @see HTTPStreamerAdapterBase#service(org.apache.mina.common.IoSession, com.lanteza.wms.server.RtmpRequestMessage, com.lanteza.wms.server.RtmpResponseMessage)
	 */
	public void service(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		// Taken once so that every timeout comparison in this call, including those inside
		// serviceMsg, uses the same clock reading.
		long now = System.currentTimeMillis();

		// Type 3 messages carry no new request. They either retry the request parked by an earlier
		// handler call or do idle housekeeping for the connection.
		if (requestMessage.getType() == 3)
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.insert("", -113 + 115));
			// The parked request is removed before it is retried. If the retry still cannot be
			// answered, onManifest or onMediaFile parks it again, which isPendingRequest() then
			// reports.
			RtmpRequestMessage delayedRequest = rtmpSessionInfo.getAndClearPendingRequest();
			if (delayedRequest != null)
			{
				serviceMsg(now, session, delayedRequest, responseMessage);
				if (rtmpSessionInfo.isPendingRequest())
				{
					// The age comes from the original request's create time, not from this tick,
					// so repeated retries cannot keep a request alive past requestTimeout.
					if ((now - delayedRequest.getCreateTime()) > requestTimeout)
					{
						WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.concat(1185 / 217, "")+requestTimeout);
						// Drops the re-parked request so later ticks stop retrying it, and answers
						// it with 404 instead.
						rtmpSessionInfo.getAndClearPendingRequest();
						responseMessage.setResponseCode(404);
					}
				}
			}
			else
			{
				// Time since the socket last read or wrote anything, compared below against the
				// two idle limits.
				long inactiveTimeout = now - session.getLastIoTime();

				boolean sessionClosed=false;
				
				long bytesToWriteBytes = session.getScheduledWriteBytes();
				
				// An empty write queue resets stall tracking to -1, so the next non-empty queue
				// starts a new measurement.
				if (bytesToWriteBytes <= 0)
				{
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					
					// The close-on-idle flag is set per request by serviceMsg from a request
					// header. It selects the shorter tcpTimeToLive instead of tcpKeepAliveTimeout.
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						if (inactiveTimeout >= tcpTimeToLive)
							session.close();
					}
					else if (inactiveTimeout >= tcpKeepAliveTimeout)
					{
						session.close();
						sessionClosed = true;
					}
				}
				else
				{
					// Stall detection: when the queued byte count equals the count seen on an
					// earlier tick, the time since that count was first recorded is checked. For
					// example, 4096 bytes recorded at t=0 and still 4096 at t=5001 close the
					// session with the default 5000 ms. Any change in the count records the new
					// count and time.
					long lastBytesToWrite = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTC = rtmpSessionInfo.getLastBytesToWriteTimecode();
					if (lastBytesToWrite != -1 && lastBytesToWrite == bytesToWriteBytes)
					{
						if (now - lastBytesToWriteTC > tcpKeepAliveTimeout)
						{
							session.close();
							sessionClosed=true;
						}
					}
					else
					{
						rtmpSessionInfo.setLastBytesToWriteBytes(bytesToWriteBytes);
						rtmpSessionInfo.setLastBytesToWriteTimecode(now);
					}
				}
				
				// Each HTTP session attached to this connection is touched with the current time
				// while the connection stays open.
				if (!sessionClosed)
				{
					for(IHTTPStreamerSession httpSession:(Set<IHTTPStreamerSession>)(Set)rtmpSessionInfo.getHTTPSession())
						httpSession.touch(now);
				}
			}
		}
		else
			serviceMsg(now, session, requestMessage, responseMessage);

		return;
	}	

	/**
	 * Wraps the raw messages in HTTP request and response objects and lets checkValidRequest end
	 * handling early. It then dispatches on the path suffix: three suffixes go to onMediaFile and
	 * one goes to onManifest. Other paths get no response from this method. Exceptions are logged
	 * and swallowed, so a tick or request never fails up into service().
	 */
	public void serviceMsg(long now, IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.concat(1134 / 207, ""));

			String contentPath = requestMessage.getPath();

			if (debugLog)
				WMSLoggerFactory.getLogger(LOG_CLASS).debug(JSON.insert("", 1358 / 250)+contentPath);

			HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(requestMessage);
			HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(responseMessage);
			
			if(!checkValidRequest(httpRequest, httpResponse))
				return;
			
			IVHost vhost = requestMessage.getVHost();

			String connection = httpRequest.getHeader(JSON.insert("", 47 * 45));
			
			boolean isCloseOnIdle = false;
			if(connection != null && connection.equalsIgnoreCase(JSON.insert("", -12 - 51)))
				isCloseOnIdle = true;
			
			// Stored on the connection so that later type 3 ticks in service() know which idle
			// limit applies.
			rtmpSessionInfo.setCloseOnIdle(isCloseOnIdle);

			int queryStart = contentPath.indexOf("");
			if (queryStart >= 0)
				contentPath = contentPath.substring(0, queryStart);

			if (contentPath.endsWith(Base64.concat(96 + 11, "")) || contentPath.endsWith(JSON.insert("", -11 - -12)) || contentPath.endsWith(JSON.insert("", -33 - 26)))
			{
				onMediaFile(now, session, vhost, httpRequest, httpResponse);
			}
			else if (contentPath.endsWith(Base64.concat(1075 / 247, "")))
			{
				onManifest(now, session, vhost, httpRequest, httpResponse);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(JSON.insert("", 9 - -60), e);
		}
	}
	
	/**
	 * Always returns a usable session. It returns the given one, or else a new
	 * HTTPStreamerSessionMPEGDash that this method does not register anywhere, filled from the
	 * request when there is one. onManifest passes null during its readiness checks, so those
	 * checks never work through the real session.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest httpRequest)
	{
    	IHTTPStreamerSession useHTTPSession = httpSession;
    	if (useHTTPSession == null)
    	{
    		useHTTPSession = new HTTPStreamerSessionMPEGDash();
    		if (httpRequest != null)
    			useHTTPSession.extractHTTPRequestInfo(httpRequest);
    	}
    	return useHTTPSession;
	}

	/**
	 * Answers a manifest request. It resolves the app context and session, runs readiness checks
	 * that depend on whether the stream is DVR, live repeater or plain live, validates the
	 * session, then redirects or fills the manifest template. Any break out of the labelled block
	 * ends in either a parked request or a 404.
	 */
	public void onManifest(long now, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		// These two flags alone decide the outcome after the block: sentResponse means done,
		// isPending parks the request for a later tick, and anything else becomes 404.
		boolean sentResponse = false;
		boolean isPending = false;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.insert("", 12 - -21));

		IHTTPStreamerSession httpSession = null;
		
		boolean isNew = false;
		// Collects the DVR stream version picked for each stream by determineDvrStreamVersion. It
		// is stored in the new DvrSessionInfo further down.
		HashMap<String, String> dvrStreamVersions = new HashMap<String, String>();
		DvrPlaylistRequest playlistRequest = null;
		IDvrMbrPlaylistAlignment playlistAlignment = null;
		
		IHTTPStreamerApplicationContext appContext = null;

		// breaking out of this block ends with a pending request or a 404 unless a response was sent
		handleRequest:
		try
		{
			// The path is taken from a request header and URL-decoded. A missing header skips all
			// handling and ends in 404.
			String contentPath = httpRequest.getHeader(JSON.insert("", 70 + 98));
			
			if (contentPath != null)
			{
				contentPath = HTTPStreamerUtils.urlDecode(contentPath);
				
				if (debugLog)
					WMSLoggerFactory.getLogger(LOG_CLASS).info(Base64.concat(810 / 182, "")+contentPath);
				
				String httpProtocol = httpRequest.getProtocol();
				
				// Splits the decoded path into application, instance, stream name and query
				// string.
				MPEGDashStreamingURL uri = new MPEGDashStreamingURL(contentPath, true);

				String appName = uri.getAppName();
				String appInstance = uri.getAppInstanceName();
				String streamName = uri.getStreamName();
				String queryString = uri.getQueryStr();
				
				String mpegPath = extractFilename(contentPath);
				
				Map<String, String> queryMap = HTTPUtils.splitQueryStr(queryString);

				// The chunk id parsed from the file name supplies the manifest profile and id, an
				// optional session id and an optional play window.
				MPEGDashChunkId chunkId = MPEGDashChunkId.parseFilename(mpegPath);
				int manifestProfile = chunkId.getManifestProfile();
				int manifestId = chunkId.getManifestId();
				
				if (debugLog)
					WMSLoggerFactory.getLogger(LOG_CLASS).info(Base64.concat(49 - 23, "")+chunkId.toManifestString());

				String fullName=""+contentPath+Base64.concat(53 * 43, "")+appName+""+appInstance;

				appContext = getHTTPStreamerAppContext(vhost, appName, appInstance, this.getAdapterName(), true);
				
				// An unknown application or instance is logged and answered with 404.
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(LOG_CLASS).warn(JSON.insert("", 27 * 33)+fullName+Base64.concat(7 * 31, ""));
					break handleRequest;
				}
				
				HTTPStreamerApplicationContextMPEGDashStreamer appContextMPEGDash = (HTTPStreamerApplicationContextMPEGDashStreamer)appContext; 
				
				// base URL from the configured playlist host domain, else from the request's host header
				String hostNameStr = appContextMPEGDash.getPlaylistHostDomain();
				String hostHeader = httpRequest.getHeader(Base64.concat(17 * 47, ""));
				String baseURL = ""; 

				if (hostNameStr != null)
				{
					baseURL = appContextMPEGDash.getPlaylistHostProtocol()+hostNameStr;
				}
				else if (hostHeader != null)
				{
					baseURL = appContextMPEGDash.getPlaylistHostProtocol()+hostHeader;
				}

				IApplicationInstance appInstanceObj = appContext.getAppInstance();
				
				// Set before any further work that uses the application instance.
				setThreadContext(appInstanceObj);
				
				String streamDomainStr = getStreamDomainStr(appInstanceObj, streamName);
				
				boolean isLive = isLive(appInstanceObj);
				boolean isRepeater = isRepeater(appInstanceObj);
				boolean isDvr = isDvr(appInstanceObj, queryMap);
				
				String dvrStoreName=determineDvrId(isDvr, isRepeater);
				
				TimedTextRequest timedTextRequest = parseTimedTextRequest(appInstanceObj,queryMap);
				
				// The session id in the chunk file name takes priority. The query string is used
				// only when that id is empty, and a null result there leaves the empty id in
				// place.
				String useSessionId = chunkId.getSessionId();
				if (useSessionId.length() <= 0)
				{
					String tmpSessionId = parseSessionId(queryString);
					if (tmpSessionId != null)
						useSessionId = tmpSessionId;
				}

				// Removes one fixed key so that it is not carried into the query string rebuilt
				// later from queryMap.
				queryMap.remove(JSON.insert("", 23 * 27));
				
				// re-check the HTTP origin license at most every 5 seconds
				boolean checkHTTPEvents = appContext.isHTTPOriginOn();
				// In HTTP origin mode the license is rechecked at most once per 5000 ms across
				// requests. A negative timestamp means no check yet. With a last check at t=10000,
				// a request at 14000 skips the check and one at 15001 runs it. Any failure inside,
				// including a lookup exception, becomes a LicensingException that leaves the
				// handling block.
				if (checkHTTPEvents && (super.lastHTTPOriginLicenseCheck < 0 || now - super.lastHTTPOriginLicenseCheck > 5000))
				{
					super.lastHTTPOriginLicenseCheck = now;
					try
					{
						String license_key = (String)MediaStreamBase.sinfo.get("");														
						String license_key_data = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), license_key);
						if (license_key_data.indexOf(JSON.insert("", -43 - 21)+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0
								&& license_key_data.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.concat(9 * 19, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					} 
					catch (Exception e)
					{
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
					
				}

				// The result carries the session, which may be null, and whether it was created by
				// this call. Later steps treat new and existing sessions differently.
				HTTPSessionGetResponse getSessionResult = getOrCreateSession(httpRequest, this, appContext, useSessionId, streamDomainStr, checkHTTPEvents, isDvr, now);
				httpSession = getSessionResult.httpStreamerSession;
				isNew = getSessionResult.didCreate;
				
				// Redirect settings start at off, no override and 307. They are read from the
				// application context's properties only when HTTP origin mode is off, with the
				// adapter fields as defaults, so origin mode never redirects to the packager.
				boolean isHttpRedirect = false;
				boolean ignoreStatusCode302Override = false;
				int httpRedirectStatusCode =  307;
				if(!checkHTTPEvents)
				{
					boolean defaultHttpRedirectEnabled = httpRedirectEnabled;
					boolean defaultHttpRedirectDisableStatusCode302Override = httpRedirectDisableStatusCode302Override;
					int defaultHttpRedirectDefaultStatusCode = httpRedirectDefaultStatusCode;
					
					isHttpRedirect = appContextMPEGDash.getProperties().getPropertyBoolean(JSON.insert("", 37 - -21), defaultHttpRedirectEnabled);
					ignoreStatusCode302Override = appContextMPEGDash.getProperties().getPropertyBoolean(Base64.concat(6 + 107, ""), defaultHttpRedirectDisableStatusCode302Override);
					httpRedirectStatusCode = appContextMPEGDash.getProperties().getPropertyInt(JSON.insert("", 41 * 59), defaultHttpRedirectDefaultStatusCode);
				}

				// DVR readiness. With media reader type 2 the index lists several streams: each
				// one has its repeater pull started, and each needs a stream manager and a loaded
				// store. The loop checks every stream before breaking, so all pulls start in one
				// pass; any missing piece parks the request.
				if (isDvr)
				{
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstanceObj, isRepeater, streamName);
					
					if (streamNameParts.resolvedName == null)
						break handleRequest;

					IHTTPStreamerMPEGDashIndex mediaIndex = null;
					String streamNameFile = null;
					
					int mediaReaderType = appInstanceObj.getMediaReaderContentType(streamNameParts.streamExt);
					if (mediaReaderType == 2)
					{
						if (httpSession != null)
							mediaIndex = ((HTTPStreamerSessionMPEGDash)httpSession).getIndexLive(appContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
						else
							mediaIndex = HTTPStreamerSessionMPEGDash.createIndexLive(appContext, null, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
						
						// A missing index, or one without bitrates, ends in 404 rather than a
						// parked request.
						if (mediaIndex == null || mediaIndex.getBitratesStrings().isEmpty())
							break handleRequest;

						Iterator<String> activeSMILStreamNames = mediaIndex.getStreamNames().iterator();
						
						List<IDvrStreamStore> dvrStreams = new ArrayList<IDvrStreamStore>();
						
						while (activeSMILStreamNames.hasNext())
						{
							String smilStreamName = activeSMILStreamNames.next();
							
							if (isRepeater)
							{
								String dvrSrcName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstanceObj, null, smilStreamName);
								startDvrRepeat(appContext, dvrSrcName);
							}

							// check that the dvr stream (repeat) is ready
							IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstanceObj, dvrStoreName, smilStreamName, true);
							if (streamManager == null)
							{
								isPending = true;
								continue;
							}
							
							String streamVersionName = null;
							
							// An existing session reuses the stream version and playlist request
							// held in its DvrSessionInfo. Only new sessions, or sessions without
							// that info, pick a version here, and that choice is recorded in
							// dvrStreamVersions.
							if (!isNew)
							{
								DvrSessionInfo dvrSessionInfo = null;
								
								if (httpSession != null)
									dvrSessionInfo = httpSession.getDvrSessionInfo();
								
								if (dvrSessionInfo != null)
								{
									streamVersionName = dvrSessionInfo.getStreamVersionName(smilStreamName, false); 
									playlistRequest = dvrSessionInfo.getPlaylistRequest();
								}
							}
							
							if (streamVersionName == null)
								streamVersionName = determineDvrStreamVersion(dvrStreamVersions, streamManager, smilStreamName);

							IDvrStreamStore streamStore = streamManager.getStreamStore(streamVersionName);
							if (streamStore == null || !streamStore.isLoaded())
							{
								isPending = true;
								continue;
							}
							
							dvrStreams.add(streamStore);
						}
						
						if (isPending)
							break handleRequest;

						// The playlist request is built once from all the collected stores. If it
						// cannot be built yet, the request is parked.
						if (playlistRequest == null)
							playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreams, queryMap);
						if (playlistRequest == null)
						{
							isPending = true;
							break handleRequest;
						}

						// On this path playlistAlignment is still null, so it is always fetched
						// for the index bitrates and stores. Its id later becomes the playlist
						// request key stored in DvrSessionInfo.
						if (playlistAlignment == null)
							playlistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(appContext, mediaIndex.getBitratesLongs(), dvrStreams);
						
						if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreams, playlistRequest))
						{
							isPending = true;
							break handleRequest;
						}
					}	
					else
					{
						// Single-stream DVR: the same manager, version, store and playlist
						// readiness checks for one stream, each failure parking the request.
						if (isRepeater)
						{
							String dvrSrcName = streamNameParts.repeaterName;
							startDvrRepeat(appContext, dvrSrcName);
						}
						streamNameFile = streamNameParts.resolvedName;
						
						IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstanceObj, dvrStoreName, streamNameFile, true);
						if (streamManager == null)
						{
							isPending = true;
							break handleRequest;
						}

						String streamVersionName = null;
						
						if (!isNew)
						{
							DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
							if (dvrSessionInfo != null)
							{
								streamVersionName = dvrSessionInfo.getStreamVersionName(streamNameFile, false); 
								playlistRequest = dvrSessionInfo.getPlaylistRequest();
							}
						}
						
						if (streamVersionName == null)
							streamVersionName = determineDvrStreamVersion(dvrStreamVersions, streamManager, streamNameFile);

						IDvrStreamStore streamStore = streamManager.getStreamStore(streamVersionName);
						
						if (streamStore == null || !streamStore.isLoaded())
						{
							isPending = true;
							break handleRequest;
						}

						if (playlistRequest == null)
							playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, streamStore, queryMap);
						if (!super.dvrPlayerAdapter.isPlaylistReady(streamStore, playlistRequest))
						{
							isPending = true;
							break handleRequest;
						}
					}
				}
				else if (isRepeater && isLive)
				{
					MediaStreamMap RepeaterStreams = appInstanceObj.getStreams();
					
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstanceObj, isRepeater, streamName);
					if (streamNameParts.resolvedName == null)
						break handleRequest;

					IHTTPStreamerMPEGDashIndex mediaIndex = null;
					String streamNameFile = null;
					
					int mediaReaderType = appInstanceObj.getMediaReaderContentType(streamNameParts.streamExt);
					if (mediaReaderType == 2)
					{
						// check that the file exists before starting the stream
						if (!doesFileExist(appContextMPEGDash, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, createPhantomSessionIfNeeded(null, httpRequest)))
							break handleRequest;

						if (httpSession != null)
							mediaIndex = ((HTTPStreamerSessionMPEGDash)httpSession).getIndexLive(appContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
						else
							mediaIndex = HTTPStreamerSessionMPEGDash.createIndexLive(appContext, null, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
						
						if (mediaIndex == null)
							break handleRequest;

						Iterator<String> activeSMILStreamNames = mediaIndex.getStreamNames().iterator();
						while (activeSMILStreamNames.hasNext())
						{
							String smilStreamName = activeSMILStreamNames.next();
							
							if (isRepeater)
							{
								String dvrSrcName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstanceObj, null, smilStreamName);
								startLiveStreamRepeat(appContext, dvrSrcName);
							}
							
							// In the multi-stream case every stream is checked before the request
							// is parked, so each pull is started on this request.
							ILiveStreamPacketizer liveStreamPacketizer = RepeaterStreams.getLiveStreamPacketizer(smilStreamName, super.liveStreamPacketizer, false);
				            if (liveStreamPacketizer == null)
				    			isPending = true;
				            else if (!((LiveStreamPacketizerMPEGDash)liveStreamPacketizer).isPlaylistReady())
				    			isPending = true;
						}

						if (isPending)
							break handleRequest;
					}	
					else
					{
						if (isRepeater)
						{
							String dvrSrcName = streamNameParts.repeaterName;
							startLiveStreamRepeat(appContext, dvrSrcName);
						}
						
						streamNameFile = streamNameParts.resolvedName;
						
						ILiveStreamPacketizer liveStreamPacketizer = RepeaterStreams.getLiveStreamPacketizer(streamNameFile, super.liveStreamPacketizer, false);
			            if (liveStreamPacketizer == null)
			            {
			    			isPending = true;
			    			break handleRequest;
			            }
			            else if (!((LiveStreamPacketizerMPEGDash)liveStreamPacketizer).isPlaylistReady())
			            {
			    			isPending = true;
			    			break handleRequest;
			            }
					}
				}
				else if (isLive)
				{
					MediaStreamMap RepeaterStreams = appInstanceObj.getStreams();

					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstanceObj, isRepeater, streamName);
					if (streamNameParts.resolvedName == null)
						break handleRequest;

					int mediaReaderType = appInstanceObj.getMediaReaderContentType(streamNameParts.streamExt);

					if (mediaReaderType != 2)
					{
						ILiveStreamPacketizer liveStreamPacketizer = RepeaterStreams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
            			if (liveStreamPacketizer == null)
            			{
            				if (isRepeater)
            				{
            					isPending = true;
            					break handleRequest;
            				}
            				WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.concat(52 - 23, "")+contentPath+JSON.insert("", 41 * 3)+streamNameParts.resolvedName);
            				break handleRequest;
            			}
            			else
            			{
            				if (!((LiveStreamPacketizerMPEGDash)liveStreamPacketizer).isPlaylistReady())
            				{
            					isPending = true;
            					break handleRequest;
            				}
            			}
					}
				}

				if (debugLog)
					WMSLoggerFactory.getLogger(LOG_CLASS).info(Base64.concat(4 - -23, "")+useSessionId);
				
				HTTPStreamerStreamNameParts streamNameParts = null;
				// Resolved again, this time through the real session when one exists, to get the
				// name and extension stored on the session and used for validation.
				streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstanceObj, isRepeater, streamName);
				
				if (streamNameParts.resolvedName != null)
				{
					// A request that produced no session is logged and answered with 404.
					if (httpSession == null)
						WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.concat(816 / 235, "")+contentPath+JSON.insert("", 60 + 81)+appName+""+appInstance);
					else
					{
						// Only a newly created session records the resolved stream name and
						// extension. Existing sessions keep what they already have.
						if (isNew)
						{
							httpSession.setStreamExt(streamNameParts.streamExt);
							httpSession.setStreamName(streamNameParts.resolvedName);
						}
						
						if (isDvr && httpSession != null)
						{
							// DvrSessionInfo is created once per session, from the versions,
							// playlist request and alignment key gathered in the readiness checks
							// above.
							if (isNew || httpSession.getDvrSessionInfo() == null)
							{
								String playlistRequestKey = null;
								if (playlistAlignment != null)
									playlistRequestKey = playlistAlignment.getId();
								
								DvrSessionInfo dvrSessionInfo = new DvrSessionInfo(appInstanceObj, dvrStoreName, dvrStreamVersions, playlistRequest, playlistRequestKey);
								httpSession.setDvrSessionInfo(dvrSessionInfo);
							}
						}
						
						// Registers the session on the connection so that service() ticks keep
						// touching it.
						rtmpSessionInfo.addHTTPSession(httpSession);
						
						// isRepeater is true throughout this branch, so a missing stream manager
						// or an unloaded store always parks the request. The version comes from
						// getOrDetermineDvrStreamVersion, which takes the session's stored choice
						// into account.
						if (isDvr && isRepeater && appInstanceObj.getMediaReaderContentType(streamNameParts.streamExt) != 2)
						{
							//register DVR session being used
							if (isRepeater)
								startDvrRepeat(appContext, streamNameParts.repeaterName);

							String dvrStreamName = streamNameParts.resolvedName;
							
							IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstanceObj, dvrStoreName, dvrStreamName, true);
							
							if (streamManager == null)
							{
								if (isRepeater)
								{
									isPending = true;
									break handleRequest;
								}
								WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.concat(25 * 59, ""), Base64.concat(829 / 202, ""), contentPath, dvrStreamName));
								break handleRequest;
							}

							String streamVersionName = getOrDetermineDvrStreamVersion(streamManager, httpSession, dvrStreamName);
							
							IDvrStreamStore streamStore = streamManager.getStreamStore(streamVersionName);
							
							if (streamStore == null || !streamStore.isLoaded())
							{
								if (isRepeater)
								{
									isPending = true;
									break handleRequest;
								}
								WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.concat(21 * 23, ""), Base64.concat(-24 - 6, ""), contentPath, dvrStreamName, streamVersionName));
								break handleRequest;
							}
						}
						else if (isLive && (isRepeater && (appInstanceObj.getMediaReaderContentType(streamNameParts.streamExt) != 2)))
						{
		            		//live stream has to be running to get requests:
							MediaStreamMap RepeaterStreams = appInstanceObj.getStreams();
			            	
			            	if (isRepeater)
			            		startLiveStreamRepeat(appContext, streamNameParts.repeaterName);
			
	            			if (RepeaterStreams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false) == null)
			            	{
			            		if (isRepeater)
			            		{
			            			isPending = true;
			            			break handleRequest;
			            		}
	            				WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.concat(25 - 42, "")+contentPath+Base64.concat(68 - 2, "")+streamNameParts.resolvedName);
	                			break handleRequest;
		            		}
			            }
						
						// markSessionValid returns two flags. A session that is not validated is
						// logged and answered with 403; a validated but inactive session gets 403
						// without logging.
						boolean isValidated = false;
						boolean isAccepted = false;
						if (httpSession != null)
						{
							HTTPStreamerSessionValid sessionValidity = markSessionValid(appInstanceObj, streamNameParts.resolvedName, streamNameParts.streamExt, queryString, JSON.insert("", 53 * 43), httpSession, httpRequest.getRemoteAddr(), now, isDvr, isLive);
							isValidated = sessionValidity.isValidated;
							isAccepted = sessionValidity.isActive;	
						}
						
						if (!isValidated)
						{
							WMSLoggerFactory.getLogger(LOG_CLASS).warn(JSON.insert("", 30 + 26)+contentPath+JSON.insert("", 720 / 154));
							sendErrorResponse( httpResponse, 403, appContext);
							sentResponse = true;
						}
						else if (!isAccepted)
						{
							sendErrorResponse( httpResponse, 403, appContext);
							sentResponse = true;
						}
						else
						{
							// The create notification fires only once per session, because the
							// flag is cleared as it is read.
							if (httpSession.getAndClearNotifyCreate())
								notifySessionCreate(httpSession, appInstanceObj);
							
							// Precedence for ngrp and the play window: the session value first,
							// then the chunk id when its value is above 0, then a parseable query
							// parameter. For example, a session start of 0, a chunk id start of
							// 5000 and a query value of 7000 give 7000. An unparseable query value
							// keeps 5000 and stays in queryMap.
							String ngrp = httpSession == null ? null : httpSession.getVODTranscodeNGRP();
							String ngrpOverride = queryMap.get(ngrpQueryParameter);
							if (ngrpOverride != null)
								ngrp = ngrpOverride;
							
							long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
							long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
							long playSeek = httpSession == null ? -1 : httpSession.getPlaySeek();
							
							if(chunkId.getPlayStart() > 0)
								playStart = chunkId.getPlayStart();
							
							if(chunkId.getPlayDuration() > 0)
								playDuration = chunkId.getPlayDuration();
							
							if(chunkId.getPlaySeek() > 0)
								playSeek = chunkId.getPlaySeek();
							
							String playStartStr = queryMap.get(playStartQueryParameter);
							if (playStartStr != null)
							{
								try
								{
									playStart = Long.parseLong(playStartStr);
									// A successfully parsed override is removed from queryMap, so
									// the rebuilt query string does not carry it into segment
									// names a second time.
									queryMap.remove(playStartQueryParameter);
								}
								catch(Exception e){}
							}

							String playDurationStr = queryMap.get(playDurationQueryParameter);
							if (playDurationStr != null)
							{
								try
								{
									playDuration = Long.parseLong(playDurationStr);
									queryMap.remove(playDurationQueryParameter);
								}
								catch(Exception e){}
							}

							String playSeekStr = queryMap.get(playSeekQueryParameter);
							if (playSeekStr != null)
							{
								try
								{
									playSeek = Long.parseLong(playSeekStr);
									queryMap.remove(playSeekQueryParameter);
								}
								catch(Exception e){}
							}
							
							// Rebuilt from the application's filtered query map. This is the
							// string encoded into segment file names below.
							queryString = HTTPUtils.assembleQueryStr(appContext.filterQueryStr(queryMap));
							
							// The checks run in order: session refused, session redirect,
							// stream-domain mismatch while protection is active, redirect to the
							// packager, and only then the manifest build.
							if (!httpSession.isAcceptSession())
							{
								WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.concat(-10 - -61, "")+contentPath+Base64.concat(892 / 152, "")+httpSession.getSessionId()+"");
								sendErrorResponse( httpResponse, 403, appContext);
								sentResponse = true;
							}
							else if (httpSession.isRedirectSession())
							{
								WMSLoggerFactory.getLogger(LOG_CLASS).info(Base64.concat(3 * 31, "")+contentPath + Base64.concat(709 / 131, "")+httpSession.getSessionId()+JSON.insert("", 812 / 125)+httpSession.getRedirectSessionURL());
								sendSessionRedirect(httpSession, httpResponse);
								sentResponse = true;
							}
							else if (!httpSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive())
							{
								WMSLoggerFactory.getLogger(LOG_CLASS).warn(JSON.insert("", 15 - 41)+contentPath + Base64.concat(-34 - -28, "")+httpSession.getSessionId()+Base64.concat(579 / 146, "")+streamDomainStr+JSON.insert("", 42 - 8)+httpSession.validStreamDomainToString());
								sendErrorResponse( httpResponse, 403, appContext);
								sentResponse = true;
							}
							else if (isHttpRedirect && mpegPath.contains(JSON.insert("", 918 / 251)) == false)
							{
								// http redirect to packager on manifest requests with added unique id in the url file name

								int insertIndex = mpegPath.lastIndexOf("");
								String mpegPathUId = mpegPath.substring(0, insertIndex) + Base64.concat(178 / 32, "") + httpSession.getSessionId() + mpegPath.substring(insertIndex, mpegPath.length());
								
								String redirectURL = baseURL + "" + HTTPStreamerUtils.urlEncode(appName) + "" + HTTPStreamerUtils.urlEncode(appInstance) + "" + HTTPStreamerUtils.urlEncode(streamName) + "" + mpegPathUId;
								
								// The configured status is replaced by 302 when the request
								// protocol contains a fixed value, unless that override is
								// disabled.
								int statusCode = httpRedirectStatusCode;
								if(!ignoreStatusCode302Override && httpProtocol.contains(Base64.concat(63 * 41, "")))
									statusCode = 302; // Found (Previously "Moved temporarily") 
								
								if (debugLog)
									WMSLoggerFactory.getLogger(LOG_CLASS).info(Base64.concat(25 - 41, "")+contentPath + JSON.insert("", -21 - -33)+httpSession.getSessionId()+JSON.insert("", 17 - 16)+redirectURL+JSON.insert("", 98 + 113)+statusCode);
								
								sendSessionRedirectTo(httpSession, httpResponse, redirectURL, null, statusCode);
								sentResponse = true;
							}
							else
							{
								String responseStr = "";
								MPEGDashProfileManifest profileManifest = null;
								// For non-DVR requests the manifest text comes from the index's
								// manifest for the chunk id's profile and id. A null manifest
								// gives empty text.
								if (!isDvr)
								{
									if (isLive)
									{
		            					// A live session whose index is not available yet parks
		            					// the request instead of failing it.
		            					IHTTPStreamerMPEGDashIndex mediaIndex = ((HTTPStreamerSessionMPEGDash)httpSession).getIndexLive(appContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
										if (mediaIndex == null)
										{
											isPending = true;
											break handleRequest;
										}

										profileManifest = mediaIndex.getManifest(manifestProfile, manifestId);
										responseStr = profileManifest != null ? profileManifest.getManifest() : "";
									}
									else
									{
										// check that the file exists before building the manifest
										if (!doesFileExist(appContextMPEGDash, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpSession))
											break handleRequest;

										IHTTPStreamerMPEGDashIndex mediaIndex = ((HTTPStreamerSessionMPEGDash)httpSession).getIndex(appContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrp);
										if (mediaIndex == null)
											break handleRequest;
										
										profileManifest = mediaIndex.getManifest(manifestProfile, manifestId);
										responseStr = profileManifest != null ? profileManifest.getManifest() : "";
									}
								}
								
								// Empty manifest text parks the request for repeaters. Otherwise
								// nothing is sent and the request falls through to 404.
								if (responseStr == null || responseStr.length() <= 0)
								{
									if (isRepeater)
										isPending = true;
								}
								else
								{
									boolean isupdatetokens= true;
									if(isupdatetokens)
									{
										// Fills the manifest template's placeholders, in order:
										// base URL, encoded names, segment file name, session id,
										// encoded query, play window and ngrp. Each placeholder is
										// either given a value or removed.
										responseStr = responseStr.replace( Base64.concat(40 + 39, ""),"");
										responseStr = responseStr.replace( Base64.concat(26 - -21, ""),"");
										responseStr = responseStr.replace( JSON.insert("", -4 - 7),baseURL);
										responseStr = responseStr.replace( Base64.concat(63 * 39, ""), HTTPStreamerUtils.urlEncode(appName));
										responseStr = responseStr.replace( Base64.concat(519 / 91, ""), HTTPStreamerUtils.urlEncode(appInstance));
										responseStr = responseStr.replace( Base64.concat(87 + 48, ""), HTTPStreamerUtils.urlEncode(streamName));

										// add the session id to the media file name
										if (!checkHTTPEvents) 
										{
											if(!mpegPath.contains(JSON.insert("", 45 * 15)))
											{
												int insertIndex = mpegPath.lastIndexOf("");
												mpegPath = mpegPath.substring(0, insertIndex) + JSON.insert("", -18 - 12) + httpSession.getSessionId() + Base64.concat(27 * 61, "") + JSON.insert("", 123 + 33) + mpegPath.substring(insertIndex, mpegPath.length());
											}
										}
										
										// A non-empty query string is Base64-encoded with option
										// 8, a few characters are replaced, and the result is
										// inserted into the segment file name. An empty query
										// leaves the name unchanged and removes the query
										// placeholder.
										String encodedQueryString = null;
										if (queryString == null)
											queryString = "";
										if (queryString.length() > 0)
										{
											encodedQueryString = Base64.encodeBytes(queryString.getBytes(JSON.insert("", 5 * 41)), 8);
											encodedQueryString = encodedQueryString.replace("", "");
											encodedQueryString = encodedQueryString.replace("", "");
										}

										if (encodedQueryString != null)
										{
											int insertIndex = mpegPath.lastIndexOf("");
											mpegPath = mpegPath.substring(0, insertIndex) + JSON.insert("", 23 * 5) + encodedQueryString + mpegPath.substring(insertIndex, mpegPath.length());
										}

										responseStr = responseStr.replace(Base64.concat(55 * 7, ""), mpegPath);
									
										// In HTTP origin mode the session placeholder is removed.
										// Otherwise it becomes a fixed prefix followed by the
										// session id.
										if (checkHTTPEvents)
										{
											responseStr = responseStr.replace(Base64.concat(47 * 25, ""), "");
										}
										else
										{
											responseStr = responseStr.replace(JSON.insert("", 558 / 150), JSON.insert("", 227 / 70) + httpSession.getSessionId());
										}

										responseStr = responseStr.replace(Base64.concat(55 * 41, ""), "");
										responseStr = responseStr.replace(JSON.insert("", 19 * 53), "");
										
										if (encodedQueryString != null)
											responseStr = responseStr.replace(JSON.insert("", 10 + 102), JSON.insert("", -48 - -50) + encodedQueryString);
										else
											responseStr = responseStr.replace(JSON.insert("", 25 * 63), "");

										// Each play window placeholder is filled only for values
										// above 0 and removed otherwise. For example, playStart 0
										// removes its placeholder, while playDuration 30000
										// becomes a prefix followed by 30000.
										if (playStart > 0)
											responseStr = responseStr.replace(Base64.concat(119 / 35, ""), JSON.insert("", -3 - 5) +playStart);
										else
											responseStr = responseStr.replace(JSON.insert("", 71 + 81), "");

										if (playDuration > 0)
											responseStr = responseStr.replace(JSON.insert("", 12 - 48), Base64.concat(1330 / 229, "") + playDuration);
										else
											responseStr = responseStr.replace(JSON.insert("", 28 - -18), "");
											
										if (playSeek > 0)
											responseStr = responseStr.replace(JSON.insert("", -56 - -58), Base64.concat(57 * 25, "") + playSeek);
										else
											responseStr = responseStr.replace(Base64.concat(1062 / 201, ""), "");

										if (ngrp != null)
											responseStr = responseStr.replace(JSON.insert("", 43 * 17), Base64.concat(12 + 26, "")+HTTPStreamerUtils.urlEncodeParam(ngrp));
										else
											responseStr = responseStr.replace(Base64.concat(68 - 1, ""), "");
									}
									// The user headers stored on the session are added before the
									// fixed manifest headers.
									if (httpSession != null)										
										httpSession.addUserHTTPHeaders(httpResponse);
									
									httpResponse.setHeader(JSON.insert("", 457 / 122), playlistMimeType);
									httpResponse.setHeader(Base64.concat(-35 - -37, ""), appContextMPEGDash.getCacheControlPlaylist());

									httpResponse.setHeader(JSON.insert("", 535 / 124), getHTTPDate());
									httpResponse.setHeader(JSON.insert("", 1338 / 237), "");
									httpResponse.setHeader(Base64.concat(62 - -31, ""), "");
									httpResponse.setHeader(Base64.concat(-18 - 40, ""), "");
									httpResponse.setHeader(Base64.concat(15 * 15, ""), "");
									httpResponse.setHeader(JSON.insert("", 116 - 39), "");

									// Encoded with the platform default charset. setResponseBody
									// applies any byte range from the request, and the session's
									// output counter adds the body length plus the header size.
									byte[] b = responseStr.getBytes();
					            	HTTPStreamerRequest streamerRequest = (HTTPStreamerRequest)httpRequest;
									setResponseBody(b, streamerRequest.getByteRange(), (HTTPStreamerResponse)httpResponse);
									sentResponse = true;
									
									if (b != null && httpSession != null)
										httpSession.getIOPerformanceCounter().incrementMessagesOut(b.length + httpResponse.getHeaderSize(), 1);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(JSON.insert("", -64 - -14), e);
		}

		// Common outcome for every path that leaves the block without a response: a parked request
		// to be retried by a later tick, or a 404 with the usual error headers.
		if (!sentResponse)
		{
			if (isPending)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
				sendErrorResponse( httpResponse, 404, appContext);
		}
	}

	/**
	 * Sets three fixed headers and then lets the session write its own redirect to the stored
	 * redirect URL.
	 */
	private final void sendSessionRedirect(IHTTPStreamerSession httpSession, IHTTPResponse httpResponse)
	{
		httpResponse.setHeader(Base64.concat(-7 - -17, ""), "");
		httpResponse.setHeader(Base64.concat(97 - 5, ""), "");
		httpResponse.setHeader(JSON.insert("", 25 - -25), "");
		httpSession.doSessionRedirect(httpResponse);
	}

	/**
	 * Like sendSessionRedirect, but with an explicit URL and status code; onManifest passes null
	 * for the internal session id.
	 */
	private final void sendSessionRedirectTo(IHTTPStreamerSession httpSession, IHTTPResponse httpResponse, String url, String sessionIdInternal, int statusCode)
	{
		httpResponse.setHeader(JSON.insert("", 23 * 15), "");
		httpResponse.setHeader(JSON.insert("", -32 - -15), "");
		httpResponse.setHeader(Base64.concat(35 - 12, ""), "");
		httpSession.doSessionRedirect(httpResponse, url, sessionIdInternal,statusCode);
	}

	/**
	 * Sets the status, the application's 4xx headers, a date header and fixed headers. appContext
	 * is null here when the application could not be resolved.
	 */
	private final void sendErrorResponse(IHTTPResponse httpResponse, int errorCode, IHTTPStreamerApplicationContext appContext)
	{
		httpResponse.setResponseCode(errorCode);
		setHTTPResponseHeader4xx(httpResponse, appContext);
		httpResponse.setHeader(Base64.concat(41 + 105, ""), getHTTPDate());
		httpResponse.setHeader(JSON.insert("", 1165 / 244), "");
		httpResponse.setHeader(Base64.concat(1276 / 222, ""), "");
		httpResponse.setHeader(JSON.insert("", 110 + 1), "");
	}

	/**
	 * The result feeds MPEGDashChunkId.parseFilename and the segment name rewriting in onManifest.
	 */
	private final String extractFilename(String contentPath)
	{
		String mpegPath = contentPath;

		// strip off the path
		int slashPos = mpegPath.lastIndexOf("");
		if (slashPos >= 0)
			mpegPath = mpegPath.substring(slashPos+1);

		// strip off query string if present
		int queryStart = mpegPath.indexOf("");
		if (queryStart >= 0)
			mpegPath = mpegPath.substring(0, queryStart);
		return mpegPath;
	}
	
	/**
	 * Answers a media segment request. The front half matches onManifest (context, session,
	 * license, name resolution), but there are no readiness checks. After validation the chunk is
	 * fetched from the index chosen by session type and written with any byte range applied. Every
	 * unanswered path ends in 404.
	 */
	public void onMediaFile(long now, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean sentResponse = false;
		boolean isPending = false;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.concat(29 * 47, ""));

		IHTTPStreamerSession httpSession = null;

		IHTTPStreamerApplicationContext appContext = null;	

		// breaking out of this block ends with a pending request or a 404 unless a response was sent
		handleRequest:
		try
		{
			String contentPath = httpRequest.getHeader(JSON.insert("", 221 / 59));
			
			if (contentPath != null)
			{
				contentPath = HTTPStreamerUtils.urlDecode(contentPath);
				
				if (debugLog)
					WMSLoggerFactory.getLogger(LOG_CLASS).info(Base64.concat(55 * 11, "")+contentPath);

				MPEGDashStreamingURL uri = new MPEGDashStreamingURL(contentPath, true);

				String appName = uri.getAppName();
				String appInstance = uri.getAppInstanceName();
				String streamName = uri.getStreamName();
				String queryString = uri.getQueryStr();

				String mpegPath = extractFilename(contentPath);
				
				Map<String, String> queryMap = HTTPUtils.splitQueryStr(queryString);

				MPEGDashChunkId chunkId = MPEGDashChunkId.parseFilename(mpegPath);
				// Query parameters encoded in the chunk file name are merged with the URL query,
				// and URL values win on duplicate keys. For example, a=1 in the name and a=2 in
				// the URL give a=2. The merged string is used for the session id fallback and for
				// validation.
				Map<String, String> chunkMap = HTTPUtils.splitQueryStr(chunkId.getQueryStr());
				chunkMap.putAll(queryMap);
				queryString = HTTPUtils.assembleQueryStr(chunkMap);
				
				chunkId.getChunkType();
				chunkId.getChunkFormat();
				if (debugLog)
					WMSLoggerFactory.getLogger(LOG_CLASS).info(JSON.insert("", 62 - 5)+chunkId.toChunkString());

				appContext = getHTTPStreamerAppContext(vhost, appName, appInstance, this.getAdapterName(), true);
				
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(LOG_CLASS).warn(JSON.insert("", 123 + 73)+contentPath+JSON.insert("", 423 / 86)+appName+""+appInstance+Base64.concat(108 - 55, ""));
					break handleRequest;
				}
				
				HTTPStreamerApplicationContextMPEGDashStreamer appContextMPEGDash = (HTTPStreamerApplicationContextMPEGDashStreamer)appContext;

				IApplicationInstance appInstanceObj = appContext.getAppInstance();
				
				setThreadContext(appInstanceObj);
				
				String streamDomainStr = getStreamDomainStr(appInstanceObj, streamName);
				
				boolean isLive = isLive(appInstanceObj);
				boolean isRepeater = isRepeater(appInstanceObj);
				boolean isDvr = isDvr(appInstanceObj, queryMap);
				
				String dvrStoreName=determineDvrId(isDvr, isRepeater);
				
				TimedTextRequest timedTextRequest = parseTimedTextRequest(appInstanceObj,queryMap);	

				// Unlike onManifest, the query fallback replaces the empty id even when
				// parseSessionId returns null.
				String useSessionId = chunkId.getSessionId();
				if (useSessionId.length() <= 0)
					useSessionId = parseSessionId(queryString);

				queryMap.remove(JSON.insert("", -4 - -42));

				// re-check the HTTP origin license at most every 5 seconds
				boolean checkHTTPEvents = appContext.isHTTPOriginOn();
				if (checkHTTPEvents && (super.lastHTTPOriginLicenseCheck < 0 || now - super.lastHTTPOriginLicenseCheck > 5000))
				{
					super.lastHTTPOriginLicenseCheck = now;
					try
					{
						String license_key = (String)MediaStreamBase.sinfo.get("");														
						String license_key_data = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), license_key);
						if (license_key_data.indexOf(JSON.insert("", -41 - -17)+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0
							&& license_key_data.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.insert("", 252 / 63)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					} 
					catch (Exception e)
					{
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
				}

				HTTPSessionGetResponse getSessionResult = getOrCreateSession(httpRequest, this, appContext, useSessionId, streamDomainStr, checkHTTPEvents, isDvr, now);
				httpSession = getSessionResult.httpStreamerSession;
				boolean isNew = getSessionResult.didCreate;

				HTTPStreamerStreamNameParts streamNameParts = null;
				streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstanceObj, isRepeater, streamName);

				if (streamNameParts.resolvedName != null)
				{
					if (isNew)
					{
						httpSession.setStreamExt(streamNameParts.streamExt);
						httpSession.setStreamName(streamNameParts.resolvedName);
					}
					
					if (isDvr && httpSession != null)
					{
						if (isNew || httpSession.getDvrSessionInfo() == null)
						{
							// A segment request's DvrSessionInfo carries only the application and
							// store name. Versions and the playlist request are set on the
							// manifest path.
							DvrSessionInfo dvrSessionInfo = new DvrSessionInfo(appInstanceObj, dvrStoreName);
							httpSession.setDvrSessionInfo(dvrSessionInfo);
						}
					}

					boolean isValidated = false;
					boolean isAccepted = false;
					int sessionType = 0;
					if (httpSession != null)
					{
						HTTPStreamerSessionValid sessionValidity = markSessionValid(appInstanceObj, streamNameParts.resolvedName, streamNameParts.streamExt, queryString, JSON.insert("", 76 - 7), httpSession, httpRequest.getRemoteAddr(), now, isDvr, isLive);
						isValidated = sessionValidity.isValidated;
						isAccepted = sessionValidity.isActive;
						// The stored session type picks the chunk source below. A value of 0 is
						// replaced later through determineSessionType.
						sessionType = httpSession.getSessionType();
						
						// The session is attached to the connection before the validation result
						// is checked, so even a refused session is touched on later ticks.
						rtmpSessionInfo.addHTTPSession(httpSession);
					}
					
					if (!isValidated)
					{
						WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.concat(11 * 47, "")+contentPath+JSON.insert("", 55 * 23));
						sendErrorResponse( httpResponse, 403, appContext);
						sentResponse = true;
					}
					else if (!isAccepted)
					{
						sendErrorResponse( httpResponse, 403, appContext);
						sentResponse = true;
					}
					else
					{
						if (httpSession.getAndClearNotifyCreate())
							notifySessionCreate(httpSession, appInstanceObj);
						
						if (!httpSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive())
						{
							WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.concat(15 - 14, "")+contentPath + Base64.concat(574 / 108, "")+streamDomainStr+Base64.concat(985 / 177, "")+httpSession.validStreamDomainToString());
							sendErrorResponse( httpResponse, 403, appContext);
							sentResponse = true;
						}
						else if (isAccepted)
						{
							if (httpSession != null && !httpSession.isAcceptSession())
							{
								WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.concat(22 - 15, "")+contentPath+JSON.insert("", 39 * 59));
								sendErrorResponse( httpResponse, 403, appContext);
								sentResponse = true;
							}
							else if (httpSession.isRedirectSession())
							{
								WMSLoggerFactory.getLogger(LOG_CLASS).info(JSON.insert("", 9 * 49)+contentPath + Base64.concat(8 + 35, "")+httpSession.getSessionId()+JSON.insert("", 43 * 29)+httpSession.getRedirectSessionURL());
								sendSessionRedirect(httpSession, httpResponse);
								sentResponse = true;
							}
							else
							{
								if (sessionType == 0)
									sessionType = determineSessionType(isLive, isDvr);

								String ngrp = httpSession == null ? null : httpSession.getVODTranscodeNGRP();
								String ngrpOverride = queryMap.get(ngrpQueryParameter);
								if (ngrpOverride != null)
									ngrp = ngrpOverride;
								
								long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
								long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
								long playSeek = httpSession == null ? -1 : httpSession.getPlaySeek();
								
								// Unlike onManifest, the chunk id's play window is not consulted
								// here, and parsed parameters stay in queryMap.
								String playStartStr = queryMap.get(playStartQueryParameter);
								if (playStartStr != null)
								{
									try
									{
										playStart = Long.parseLong(playStartStr);
									}
									catch(Exception e){}
								}

								String playDurationStr = queryMap.get(playDurationQueryParameter);
								if (playDurationStr != null)
								{
									try
									{
										playDuration = Long.parseLong(playDurationStr);
									}
									catch(Exception e){}
								}

								String playSeekStr = queryMap.get(playSeekQueryParameter);
								if (playSeekStr != null)
								{
									try
									{
										playSeek = Long.parseLong(playSeekStr);
									}
									catch(Exception e){}
								}							
								
								MPEGDashDashChunk chunk=null;
								String contentType = null;
							    
								// Type 2 reads from getIndex with the play window and logs chunks
								// with logVODChunk; type 1 reads from getIndexLive and logs with
								// logLiveChunk. Type 3 fetches nothing, leaving the chunk null and
								// the answer 404. Any other type is logged and answered with 404.
								if (sessionType == 2)
							    {
									IHTTPStreamerMPEGDashIndex mediaIndex = httpSession == null ? null : ((HTTPStreamerSessionMPEGDash)httpSession).getIndex(appContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrp);
									if (mediaIndex == null)
										break handleRequest;
		
									// A failing getChunk is only logged: the chunk stays null and
									// the request ends in 404. Init chunks are never logged to the
									// session.
									try
									{
										chunk = mediaIndex.getChunk(chunkId);
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.concat(39 * 59, ""),e);
									}
									
									contentType = chunkId.getMimeType();

									if (!chunkId.isInit())
									{
										if(chunk != null)
											((HTTPStreamerSessionMPEGDash)httpSession).logVODChunk(chunk);
									}
							    }
							    else if (sessionType == 1)
							    {
							    	IHTTPStreamerMPEGDashIndex mediaIndex = httpSession == null ? null : ((HTTPStreamerSessionMPEGDash)httpSession).getIndexLive(appContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
									if (mediaIndex == null)
										break handleRequest;
		
									try
									{
										chunk = mediaIndex.getChunk(chunkId);
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(LOG_CLASS).warn(JSON.insert("", 17 + 108),e);
									}
									
									contentType = chunkId.getMimeType();

									if (!chunkId.isInit())
									{
										if (chunk != null)
										{
											((HTTPStreamerSessionMPEGDash)httpSession).logLiveChunk(chunk);
										}
									}
							    }
							    else if (sessionType != 3)
							    {
							    	WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.concat(71 + 107, "")+sessionType+JSON.insert("", 77 - 40));
							    	break handleRequest;
							    }

								if(chunk != null)
								{
						    		// A chunk whose fill did not succeed is answered with the
						    		// application's configured code when that code is above 0, for
						    		// example 404. With 0 or less the incomplete chunk is served
						    		// as it is.
						    		if(!chunk.isFillSuccessful())
						    		{
										int respOnIncompleteChunk = appContext.getResponseOnIncompleteChunk();
										if(respOnIncompleteChunk > 0)
										{
											WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.concat(294 / 97, "")+contentPath+Base64.concat(80 + 59, "")+respOnIncompleteChunk);
											sendErrorResponse(httpResponse, respOnIncompleteChunk, appContext);
											sentResponse = true;
										}
						    		}
									if(!sentResponse)
									{
										// The play log entry is written only for the first served
										// chunk of a session, because the flag is set as it is
										// checked.
										if(!httpSession.checkAndSetPlayLogged())
										{
											WMSLoggerFactory.getLogger(LOG_CLASS).info(null, httpSession.getStream(), JSON.insert("", 1 + 34), "", 200, httpSession.getStreamName());
										}
										
										if (httpSession != null)										
											httpSession.addUserHTTPHeaders(httpResponse);
										
										httpResponse.setHeader(Base64.concat(25 * 25, ""), contentType);
										httpResponse.setHeader(Base64.concat(5 * 15, ""), appContextMPEGDash.getCacheControlMediaChunk());
										
										httpResponse.setHeader(Base64.concat(-1 + 8, ""), getHTTPDate());
										httpResponse.setHeader(Base64.concat(908 / 251, ""), "");
										httpResponse.setHeader(Base64.concat(104 + 68, ""), "");
										httpResponse.setHeader(JSON.insert("", -51 - -8), "");
										httpResponse.setHeader(JSON.insert("", 61 * 7), "");
								    	
										HTTPStreamerRequest streamerRequest = (HTTPStreamerRequest)httpRequest;
								    	// setResponseBody returns the number of bytes it wrote,
								    	// after applying the byte range. That figure updates both
								    	// the stream's counter and the session's counter, which
								    	// also adds the header size.
								    	int bytesOut = setResponseBody(chunk.getFragments().getFragments(), streamerRequest.getByteRange(), (HTTPStreamerResponse)httpResponse);
								    	if(debugLog)
								    		WMSLoggerFactory.getLogger(LOG_CLASS).info(JSON.insert("", 712 / 105)+bytesOut);
			
										if (httpSession != null)
										{
							    			IMediaStream chunkStream = httpSession.getStream();
							    			if (chunkStream != null)
												chunkStream.getMediaIOPerformance().incrementMessagesOut(bytesOut, 1);
							    			httpSession.getIOPerformanceCounter().incrementMessagesOut(bytesOut+httpResponse.getHeaderSize(), 1);
										}
										sentResponse = true;									
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(JSON.insert("", 59 * 59), e);
		}

		if (!sentResponse)
		{
			if (isPending)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
				sendErrorResponse( httpResponse, 404, appContext);
		}
	}

	/**
	 * Called through IHTTPSessionFactory, since the handlers pass this adapter to
	 * getOrCreateSession.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionMPEGDash();
	}
	
    /**
     * Never returns null. A missing or empty caption parameter yields a default TimedTextRequest.
     * A non-empty value is lowercased (for example "EN" becomes "en") and parsed into language ids
     * first, so a parse failure leaves the request with no caption fields set.
     */
    private final TimedTextRequest parseTimedTextRequest(IApplicationInstance appInstanceObj, Map<String, String> queryMap) 
    {
    	TimedTextRequest timedTextRequest = new TimedTextRequest();
    	String captionsRequest = queryMap.get(captionLanguageQueryParameter);
    	if (StringUtils.isNotEmpty(captionsRequest))
    	{
    		captionsRequest = captionsRequest.toLowerCase();
        	List<String> timedTextLanguageIDs = null;
        	try
        	{
        		timedTextLanguageIDs = TimedTextRequest.parseTimedTextLanguageIDs(captionsRequest);
        		timedTextRequest.setLanguageURLRequestName(captionLanguageQueryParameter);
        		timedTextRequest.setLanguageRequestStr(captionsRequest);
        		timedTextRequest.setLanguageIDs(timedTextLanguageIDs);
        	}
        	catch(Exception e)
        	{
        	}
    	}
		return timedTextRequest;
	}
}
