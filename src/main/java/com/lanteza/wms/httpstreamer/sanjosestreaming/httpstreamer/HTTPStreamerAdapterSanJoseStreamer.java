/*
 * Serves an HTTP streaming protocol over MINA I/O sessions. `service` receives each request
 * message and does one of three things: replays a parked request, runs idle and keep-alive
 * housekeeping, or passes the message to `serviceMsg`, which routes it to `onPlaylist`,
 * `onMediaFile` or `onCrossdomain`. The playlist and fragment handlers both rebuild the client
 * path from a header, get or create an HTTP streamer session, validate it, and then pick a DVR,
 * live (optionally repeated) or VOD source to produce manifest, bootstrap or fragment bytes. When
 * `onPlaylist` finds a source not ready, it parks the request on the shared `RtmpSessionInfo` so a
 * later type-3 message retries it; otherwise failures end in a 404. The fields configured in
 * `init` are shared by every handler.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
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
import com.lanteza.wms.httpstreamer.sanjosestreaming.dvr.DvrPlayerAdapterSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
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
 * The adapter is its own session factory: the handlers pass `this` to `getOrCreateSession`, and
 * `createHTTPSessionInstance` supplies `HTTPStreamerSessionSanJose` objects. The handlers later
 * cast sessions to that type to reach its index, bootstrap and chunk-logging state, so any other
 * session type would fail those casts.
 */
public class HTTPStreamerAdapterSanJoseStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
    private static final Class<HTTPStreamerAdapterSanJoseStreamer> logClass = HTTPStreamerAdapterSanJoseStreamer.class;

    /**
     * When true, URLs, paths and fragment body sizes are traced at info level. `init` layers three
     * property lookups, each defaulting to the previous result, so the last property present wins;
     * an enabled debug level on this class's logger then forces it on.
     */
    protected boolean debugLog = false;
    /**
     * Nothing in this class assigns it, so it stays false unless changed elsewhere. When true,
     * `getDvrFragmentChunk` logs every fragment index it is asked for.
     */
    protected boolean dvrLog = false;

	/**
	 * Age limit in milliseconds for the cached crossdomain text. For example, after a read at
	 * t=10000 a request at t=14000 reuses the cache, while one at t=15001 reads the file again.
	 */
	public static final int CROSSDOMAIN_READ_FREQUENCY = 5 * 1000;

	/**
	 * Milliseconds a parked request may stay pending, counted from its creation time. When a retry
	 * in `service` leaves it still pending past this limit, it is dropped and answered with 404.
	 */
	protected int requestTimeout = 8 * 1000;
	/**
	 * Idle limit in milliseconds used when the client asked for close-on-idle: with nothing queued
	 * to write and no I/O for this long, `service` closes the connection.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle limit in milliseconds for connections without close-on-idle. It also serves as the
	 * stall limit when the queued write byte count stays the same across checks for longer than
	 * this.
	 */
	protected int tcpKeepAliveTimeout = 5 * 1000;
	
	/**
	 * Default content types. `init` replaces each one with the adapter property of its key when
	 * that property is present, and keeps the default otherwise.
	 */
	protected String playlistMimeType = JSON.insert("", 387 / 126);
	protected String videoMimeType = JSON.insert("", 23 * 3);
	protected String audioAACMimeType = Base64.concat(1100 / 186, "");
	protected String audioMP3MimeType = Base64.concat(3 * 47, "");
	protected String keyMimeType = Base64.concat(-47 - 53, "");
	
	/**
	 * The configured crossdomain file location may contain variables. `getCrossdomainFile` expands
	 * them once and sets `crossdomainResolved`, while `lastCrossdomainRead` and `crossdomainStr`
	 * hold the cached text and when it was loaded.
	 */
	protected String crossdomainPath = Base64.concat(1191 / 215, "");
	protected boolean crossdomainResolved = false;
	protected long lastCrossdomainRead = -1;
	protected String crossdomainStr = null;
	
	/**
	 * Names of the query parameters that `onPlaylist` looks up in the request's query map to
	 * override the session's play start, play duration, play seek and ngrp values. `init` can
	 * rename them through adapter properties.
	 */
	protected String playStartQueryParameter = JSON.insert("", 529 / 83);
	protected String playDurationQueryParameter = Base64.concat(22 - 4, "");
	protected String playSeekQueryParameter = Base64.concat(-27 - -22, "");
	protected String ngrpQueryParameter = Base64.concat(51 * 63, "");
	
	/**
	 * Names of the query parameters that `createTimedTextRequest` reads for the caption language
	 * list and the caption file name.
	 */
	protected String captionLanguageQueryParameter = JSON.insert("", 30 - -29);
	protected String captionFilenameQueryParameter = JSON.insert("", 53 * 55);

	@Override
    public void init()
	{
		super.init();

		setSessionProtocol(2);
		
		dvrPlayerAdapter = new DvrPlayerAdapterSanJose();
		
		// Only the raw value is read here; variables in it are expanded lazily by
		// `getCrossdomainFile`, once the vhost is available.
		crossdomainPath = super.properties.getPropertyStr(JSON.insert("", 70 - 34), crossdomainPath);

		playlistMimeType = getProperties().getPropertyStr(JSON.insert("", -54 - 17), playlistMimeType);
		videoMimeType = getProperties().getPropertyStr(Base64.concat(23 * 53, ""), videoMimeType);
		audioAACMimeType = getProperties().getPropertyStr(Base64.concat(93 - 75, ""), audioAACMimeType);
		audioMP3MimeType = getProperties().getPropertyStr(Base64.concat(35 * 53, ""), audioMP3MimeType);
		keyMimeType = getProperties().getPropertyStr(Base64.concat(789 / 214, ""), keyMimeType);

		// These values are read as integers and compared against millisecond differences in
		// `service`, so they are interpreted as milliseconds.
		requestTimeout = getProperties().getPropertyInt(JSON.insert("", -51 - 26), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(JSON.insert("", -3 - 42), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(JSON.insert("", -63 - -5), tcpKeepAliveTimeout);
		
		playStartQueryParameter = getProperties().getPropertyStr(Base64.concat(229 / 57, ""), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(Base64.concat(43 * 7, ""), playDurationQueryParameter);
		playSeekQueryParameter = getProperties().getPropertyStr(Base64.concat(-57 - 29, ""), playSeekQueryParameter);
		ngrpQueryParameter = getProperties().getPropertyStr(Base64.concat(27 * 19, ""), ngrpQueryParameter);
		
		captionLanguageQueryParameter = getProperties().getPropertyStr(Base64.concat(421 / 63, ""), captionLanguageQueryParameter);
		captionFilenameQueryParameter = getProperties().getPropertyStr(Base64.concat(573 / 131, ""), captionFilenameQueryParameter);
		
        // The three lookups chain their defaults: an adapter property sets the first value, and
        // each of the two vhost properties replaces it only when present, so either can also turn
        // tracing back off.
        debugLog = getProperties().getPropertyBoolean(JSON.insert("", 400 / 96), debugLog);
        debugLog = super.vhost.getProperties().getPropertyBoolean(Base64.concat(-51 - -49, ""), debugLog);
        debugLog = super.vhost.getProperties().getPropertyBoolean(JSON.insert("", 1351 / 204), debugLog);
        // The logger's debug level is checked last so that it overrides any property that disabled
        // tracing.
        if (WMSLoggerFactory.getLogger(logClass).isDebugEnabled())
        	debugLog = true;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase#canHandle(java.lang.String)
	 */
	@Override
	public boolean canHandle(String url)
	{
		int p = url.indexOf("");
		if (p >= 0)
			url = url.substring(0, p);
		
		// The base class gets the first chance, so the fallback substring test only widens what
		// the base adapter accepts and never rejects a URL it took.
		boolean ret = super.canHandle(url);
		if (!ret)
			ret = url.indexOf(Base64.concat(43 + 66, "")) >= 0;
		
        if (debugLog)
            WMSLoggerFactory.getLogger(logClass).info(Base64.concat(-53 - -44, "") + url + JSON.insert("", 9 * 53) + ret);
		
		return ret;
	}

	/**
	 * Entry point for every message on a connection. Type-3 messages carry no new request: they
	 * either retry a parked request or run idle checks that can close the connection. All other
	 * messages are parsed and dispatched by `serviceMsg`.
	 */
	public void service(IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
	    // The clock is sampled once and reused for the pending timeout, idle checks, session
	    // touches and the handlers' license throttle, so every comparison in one call sees the
	    // same time. Despite the variable's name, it holds the current time.
	    long lastHTTPOriginLicenseCheck = System.currentTimeMillis();
		if (rtmpRequest.getType() == 3)
		{
			// The per-connection `RtmpSessionInfo` is shared by `service`, `serviceMsg` and the
			// handlers. It stores the parked request, the close-on-idle flag, write-stall tracking
			// and the attached HTTP sessions.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.concat(21 * 23, ""));
			
			// The request is cleared before the retry because the handler parks it again through
			// `setPendingRequest` if it is still not ready; `isPendingRequest` then detects
			// exactly that case.
			RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
			if (pendingRequest != null)
			{
				serviceMsg(lastHTTPOriginLicenseCheck, session, pendingRequest, rtmpResponse);
				if (rtmpSessionInfo.isPendingRequest())
				{
					long currTime = lastHTTPOriginLicenseCheck;
		    		// The age is taken from the original creation time, not from this retry. For
		    		// example, a request created at t=1000 that is still pending at t=9500 is 8500
		    		// ms old, which exceeds 8000, so it is discarded and answered with 404.
		    		if ((currTime - pendingRequest.getCreateTime()) > requestTimeout)
		    		{
		    			WMSLoggerFactory.getLogger(logClass).warn(Base64.concat(-7 - 40, "") + requestTimeout);
		    			rtmpSessionInfo.getAndClearPendingRequest();
		    			rtmpResponse.setResponseCode(404);
		    		}
				}
			}
			else
			{
				boolean sessionClosed = false;
				// Milliseconds since the connection last read or wrote anything, compared below
				// against the idle limits.
				long lastIoTime = lastHTTPOriginLicenseCheck-session.getLastIoTime();
				long ss = session.getScheduledWriteBytes();
				// With nothing queued, stall tracking is reset to -1 so that the next time bytes
				// queue up, the count and time are recorded fresh rather than compared with an old
				// count.
				if (ss <= 0)
				{
					rtmpSessionInfo.setLastBytesToWriteBytes(-1L);

					// The close-on-idle flag was set by the last request's header in `serviceMsg`.
					// It selects the short `tcpTimeToLive` limit instead of `tcpKeepAliveTimeout`.
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						if (lastIoTime >= tcpTimeToLive)
							session.close();
					}
					else if (lastIoTime >= tcpKeepAliveTimeout)
					{
						session.close();
						sessionClosed = true;
					}

				}
				else
				{
					long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
					
    				// A changed queued-byte count means the client is draining data, so the count
    				// and time are re-recorded. Only an identical count seen again triggers the
    				// stall timer below.
    				if (lastBytesToWriteBytes == -1L || lastBytesToWriteBytes != ss)
    				{
						rtmpSessionInfo.setLastBytesToWriteBytes(ss);
						rtmpSessionInfo.setLastBytesToWriteTimecode(lastHTTPOriginLicenseCheck);
    				}
    				else
    				{
    					// nothing has been written since the last check
    					if (lastHTTPOriginLicenseCheck-lastBytesToWriteTimecode > tcpKeepAliveTimeout)
    					{
    						session.close();
    						sessionClosed = true;
    					}
    				}
				}
				
				// Each HTTP streamer session attached to this connection is touched with the
				// sampled time while the connection stays open. Connections closed by the branches
				// that set `sessionClosed` skip the touch.
				if (!sessionClosed)
				{
					for(IHTTPStreamerSession httpSession : (Set<IHTTPStreamerSession>)(Set)rtmpSessionInfo.getHTTPSession())
						httpSession.touch(lastHTTPOriginLicenseCheck);
				}
				
			}
		}
		else
			serviceMsg(lastHTTPOriginLicenseCheck, session, rtmpRequest, rtmpResponse);
	}

	/**
	 * Parses one request and routes it by its path. Any exception is logged and swallowed, leaving
	 * the response as far as a handler had set it.
	 */
	public void serviceMsg(long currentTime, IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.insert("", 771 / 184));
			String path = rtmpRequest.getPath();
			// A single trailing character matching a fixed marker is removed before routing, so a
			// path with and without it routes the same way.
			if (path.endsWith(Base64.concat(27 * 3, "")))
				path = path.substring(0, path.length() - 1);
			
			if (debugLog)
				WMSLoggerFactory.getLogger(logClass).info(JSON.insert("", 45 * 57) + path);
			
			HTTPStreamerRequest httpStreamerRequest = new HTTPStreamerRequest(rtmpRequest);
			HTTPStreamerResponse httpStreamerResponse = new HTTPStreamerResponse(rtmpResponse);
			// When `checkValidRequest` rejects the request, nothing else is done here.
			if (!checkValidRequest(httpStreamerRequest, httpStreamerResponse))
				return;

			IVHost vhost = rtmpRequest.getVHost();
			
			// Check the headers to determine action
			String keepAliveHeader = httpStreamerRequest.getHeader(JSON.insert("", 101 + 61));

			boolean closeOnIdle = false;
			if (keepAliveHeader != null && keepAliveHeader.equalsIgnoreCase(JSON.insert("", 116 + 119)))
				closeOnIdle = true;
			rtmpSessionInfo.setCloseOnIdle(closeOnIdle);
			
			int p = path.indexOf("");
			if (p >= 0)
				path = path.substring(0, p);
			
			// Tests run in a fixed order (playlist suffixes, then a media substring, then the
			// crossdomain suffix), and the first match wins. A path matching none of them gets no
			// handler. The boolean passed to `onPlaylist` tells it whether the XML manifest or the
			// binary bootstrap is wanted.
			if (path.endsWith(Base64.concat(9 * 11, "")) || path.endsWith(JSON.insert("", 11 * 11)))
			{
				onPlaylist(currentTime, session, vhost, httpStreamerRequest, httpStreamerResponse, path.endsWith(Base64.concat(54 + 93, "")));
			}
			else if (path.indexOf(Base64.concat(117 - 111, "")) >= 0)
			{
				onMediaFile(currentTime, session, vhost, httpStreamerRequest, httpStreamerResponse);
			}
			else if (path.endsWith(Base64.concat(994 / 208, "")))
			{
				onCrossdomain(currentTime, session, vhost, httpStreamerRequest, httpStreamerResponse);
			}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(logClass).error(Base64.concat(61 - 40, ""), e);
        }
	}
	
	/**
	 * Returns the given session unchanged, or a new `HTTPStreamerSessionSanJose` filled from the
	 * request when the session is null, so `resolveStreamName` and `doesFileExist` always receive
	 * a session. This class never stores the new instance anywhere.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpStreamerSession, IHTTPRequest req)
	{
		IHTTPStreamerSession phantomSession = httpStreamerSession;
		if (phantomSession == null)
		{
			phantomSession = new HTTPStreamerSessionSanJose();
			if (req != null)
				phantomSession.extractHTTPRequestInfo(req);
		}
		return phantomSession;
	}
	
	/**
	 * Expands the vhost name and home path into the configured location the first time a vhost is
	 * present, then keeps the expanded value. With no vhost, the path is returned unexpanded and
	 * expansion is tried again on the next call.
	 */
	public File getCrossdomainFile()
	{
        if (!crossdomainResolved)
        {
            if (super.vhost != null)
            {
				Map<String, String> vars = new HashMap<String, String>();
				vars.put(Base64.concat(39 + 90, ""), super.vhost.getName());
				vars.put(Base64.concat(-17 - -19, ""), super.vhost.getHomePath());
              
				// The expanded result replaces the configured value, so expansion happens at most
				// once per adapter instance.
				crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, vars);

			    crossdomainResolved = true;
            }
        }
		
        return new File(crossdomainPath);
	}
	
	/**
	 * Serves a text file from a cache that is reloaded when it is empty or older than
	 * `CROSSDOMAIN_READ_FREQUENCY`. A null or zero-length cache yields a 404. Inner and outer
	 * catches log failures, so this method does not throw.
	 */
	public void onCrossdomain(long currentTime, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
    	try
    	{
	    	// The cache is also reloaded while it is still null, so a missing file is checked on
	    	// every request until it appears.
	    	if (crossdomainStr == null || currentTime-lastCrossdomainRead > CROSSDOMAIN_READ_FREQUENCY)
	    	{
	    		File f = getCrossdomainFile();
	    		// When the file does not exist, `lastCrossdomainRead` is left unchanged and any
	    		// previously cached text is served again.
	    		if (f.exists())
	    		{
	    			BufferedReader br = null;

	    			try
	    			{
	    				StringBuffer strBuf = new StringBuffer();
	    				br = new BufferedReader(new FileReader(f));
	    				String line = null;
	    				while((line = br.readLine()) != null)
	    				{
	    					// Lines are re-joined with a newline, so the served text uses newline
	    					// endings and always ends with one.
	    					strBuf.append(line + "\n");
	    				}
	    				// The cache is replaced only after the whole file has been read. A read
	    				// error is swallowed and keeps the previous text.
	    				crossdomainStr = strBuf.toString();
	    			}
	    			catch (Exception e)
	    			{
	    			}
	    			finally
	    			{
	    				if (br != null)
	    				{
	    					try{br.close();}catch(Exception e){}
	    				}
	    			}

	    			// The read time is recorded even when reading failed, so a failing file is
	    			// retried after at most `CROSSDOMAIN_READ_FREQUENCY` while the older text
	    			// keeps being served.
	    			lastCrossdomainRead = currentTime;
	    		}
	    	}

	    	boolean returnCrossdomain = true;
	    	if (crossdomainStr == null)
	    		returnCrossdomain = false;
	    	else if (crossdomainStr.length() == 0)
	    		returnCrossdomain = false;

	    	try
	    	{
	    		if (returnCrossdomain)
	    		{
	    			resp.setHeader(Base64.concat(3 * 61, ""), "");
	    			resp.setHeader(JSON.insert("", 93 + 56), "");
	    			resp.setHeader(Base64.concat(49 * 13, ""), "");
	    			// The request's byte range is honoured by `setResponseBody`. The casts rely on
	    			// `serviceMsg` having wrapped the request and response in
	    			// `HTTPStreamerRequest` and `HTTPStreamerResponse`.
	    			setResponseBody(crossdomainStr.getBytes(), ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)resp);
	    		}
	    		else
	    			resp.setResponseCode(404);
	    	}
	    	catch(Exception e)
	    	{
                WMSLoggerFactory.getLogger(logClass).error(JSON.insert("", 15 * 3), e);
	    	}
    	}
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(logClass).error(Base64.concat(21 * 3, ""), e);
        }
	}

	/**
	 * Answers manifest requests (`wantXML`) and bootstrap requests in three stages. The readiness
	 * pass checks that DVR stores or live packetizers exist and are ready, parking the request if
	 * not. Session validation then runs, followed by a build pass that yields either text
	 * `payload` or binary `data`. Every failure leaves through `break done`, where `sentResponse`
	 * and `pendingRequest` choose between a sent reply, a parked retry and a 404.
	 */
	public void onPlaylist(long lastHTTPOriginLicenseCheck, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp, boolean wantXML)
	{
		boolean sentResponse = false;
		boolean pendingRequest = false;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.concat(31 * 61, ""));
		String httpStreamerSessionId = null;
		// Passed to `determineDvrStreamVersion` during the readiness pass and then given to the
		// `DvrSessionInfo` created for a new session, so the DVR versions chosen on the first
		// request stay attached to that session.
		HashMap dvrSessionStreamVersionMap = new HashMap();
		DvrPlaylistRequest playlistRequest = null;
		IDvrMbrPlaylistAlignment playlistAlignment = null;
		String appInstStr = "";
		IHTTPStreamerApplicationContext httpStreamerAppContext = null;
		IHTTPStreamerSanJoseIndex index = null;
		String title = null;
		
		// leaving this block falls through to the pending/404 handling below
		done:
		{
			try
			{
				// The client path is taken from a request header rather than from the message
				// path. Without that header the request ends in a 404.
				String origInstPath = req.getHeader(Base64.concat(-14 - -5, ""));
				if (origInstPath == null)
					break done;

				origInstPath = HTTPStreamerUtils.urlDecode(origInstPath);
				if (origInstPath.endsWith(JSON.insert("", -12 - 19)))
					origInstPath = origInstPath.substring(0, origInstPath.length() - 1);
				
				// Parse mode 1 is used for playlist requests, while `onMediaFile` parses fragment
				// URLs with mode 2.
				SanJoseStreamingURL sanJoseStreamingURL = new SanJoseStreamingURL(origInstPath, 1);
				String appName = sanJoseStreamingURL.getAppName();
				String appInstName = sanJoseStreamingURL.getAppInstanceName();
				String streamName = sanJoseStreamingURL.getStreamName();
				req.getHeader(Base64.concat(-19 - 17, ""));
				String queryStr = sanJoseStreamingURL.getQueryStr();
				Map queryStrMap = HTTPUtils.splitQueryStr(queryStr);
				String abstStreamName = null;
				// Used only as context in the error log written by the outer catch.
				appInstStr = "" + origInstPath + JSON.insert("", 35 * 33) + appName + "" + appInstName;

				// The context is requested with its create flag set. A null result is logged and
				// ends in a 404, because nothing can be resolved without the application instance.
				httpStreamerAppContext = getHTTPStreamerAppContext(vhost, appName, appInstName, getAdapterName(), true);
				if (httpStreamerAppContext == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.concat(21 - 36, "") + appInstStr + Base64.concat(53 * 17, "") + appName + "" + appInstName);
					break done;
				}
				IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
				setThreadContext(appInstance);
				// The query string is passed through the context's filter and reassembled. Only
				// the surviving parameters, plus the session's user query string, are injected
				// into manifest text later.
				String filteredQueryStr = HTTPUtils.assembleQueryStr(httpStreamerAppContext.filterQueryStr(queryStrMap));
				
				String streamDomainStr = getStreamDomainStr(appInstance, streamName);
				vhost.getHTTPStreamerContext();

				boolean isLive = isLive(appInstance);
				boolean useRepeater = isRepeater(appInstance);
				// Here DVR mode may depend on the query map, while `onMediaFile` decides it from
				// the URL path with `isDvrPath`. `dvrId` is derived from both the DVR and repeater
				// flags.
				boolean useDvr = isDvr(appInstance, queryStrMap);
				String dvrId = determineDvrId(useDvr, useRepeater);
				
				TimedTextRequest timedTextRequest = createTimedTextRequest(appInstance, queryStrMap);

				// Only bootstrap requests carry a fragment-style URL. Its session id selects the
				// existing session, and its positive bitrate becomes `title`, the string later
				// mapped to one stream of a multi-bitrate index.
				if (!wantXML)
				{
					// the bootstrap request carries the session id and bitrate in its URL
					SanJoseFragmentId sanJoseFragmentId = SanJoseFragmentId.parseURL(origInstPath, false);
					if (sanJoseFragmentId != null)
					{
						httpStreamerSessionId = sanJoseFragmentId.getSessionId();
						if (sanJoseFragmentId.getBitrate() > 0)
							title = sanJoseFragmentId.getBitrate() + "";
					}
				}

				// periodic license check while acting as HTTP origin
				boolean httpOriginOn = httpStreamerAppContext.isHTTPOriginOn();
				// The license check is throttled: it runs only with HTTP origin on, and then only
				// on the first request or more than 5000 ms after the last check. The timestamp
				// lives in the superclass and is shared with `onMediaFile`, and it is updated
				// before the check runs, so a failure is re-evaluated at most every 5 s.
				if (httpOriginOn && (super.lastHTTPOriginLicenseCheck < 0L || lastHTTPOriginLicenseCheck - super.lastHTTPOriginLicenseCheck > 5000L))
				{
					super.lastHTTPOriginLicenseCheck = lastHTTPOriginLicenseCheck;
					try
					{
						String licenseKey = (String)MediaStreamBase.sinfo.get("");
						String licenseStr = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), licenseKey);
						if (licenseStr.indexOf(Base64.concat(63 - -38, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && licenseStr.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.concat(49 - 48, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
					catch (Exception e)
					{
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
				}

				// `didCreate` is kept as `sessionIsNew`. It decides below whether stream name,
				// extension and `DvrSessionInfo` are recorded, and whether saved DVR versions can
				// be reused.
				HTTPSessionGetResponse httpSessionResponse = getOrCreateSession(req, this, httpStreamerAppContext, httpStreamerSessionId, streamDomainStr, httpOriginOn, useDvr, lastHTTPOriginLicenseCheck);
				IHTTPStreamerSession httpStreamerSession = httpSessionResponse.httpStreamerSession;
				boolean sessionIsNew = httpSessionResponse.didCreate;

				if (useDvr)
				{
					// A phantom session is used because the real session may be null at this
					// point. The real session is only passed to `resolveStreamName` after
					// readiness is confirmed.
					HTTPStreamerStreamNameParts extractedParts = resolveStreamName(createPhantomSessionIfNeeded(null, req), appInstance, useRepeater, streamName);
					if (extractedParts == null || extractedParts.resolvedName == null)
						break done;

					// Content type 2 takes the index path: the resolved name leads to an index
					// whose `getStreamNames` lists several streams, and each of them must be ready
					// before a manifest can be built.
					if (appInstance.getMediaReaderContentType(extractedParts.streamExt) == 2)
					{
						if (!doesFileExist(httpStreamerAppContext, streamName, extractedParts.streamExt, extractedParts.resolvedName, createPhantomSessionIfNeeded(null, req)))
							break done;
						if (httpStreamerSession != null)
							index = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(httpStreamerAppContext, httpStreamerSession, streamName, extractedParts.streamExt, extractedParts.resolvedName);
						else
							index = HTTPStreamerSessionSanJose.createIndexLive(httpStreamerAppContext, null, streamName, extractedParts.streamExt, extractedParts.resolvedName);
						if (index == null || index.getBitrates().isEmpty())
							break done;

						List<String> streamNames = index.getStreamNames();
						if (streamNames == null || streamNames.isEmpty())
							break done;
						Iterator<String> streamIter = streamNames.iterator();
						List dvrStreams = new ArrayList();
						// The loop keeps going after a failure so that every stream in the index
						// gets its repeater started and its manager created in one pass; the
						// `pendingRequest` flag collects any not-ready stream.
						while(streamIter.hasNext())
						{
							String fnItem = streamIter.next();
							if (useRepeater)
								startDvrRepeat(httpStreamerAppContext, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, fnItem));
							IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, fnItem, true);
							if (dvrStreamManager == null)
							{
								pendingRequest = true;
								continue;
							}
							String dvrSessionVersionName = null;
							// An existing session reuses the version and playlist request saved in
							// its `DvrSessionInfo`, so repeated requests see the same DVR
							// recording. A new session falls back to `determineDvrStreamVersion`.
							if (!sessionIsNew)
							{
								DvrSessionInfo dvrSessionInfo = null;
								if (httpStreamerSession != null)
									dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
								if (dvrSessionInfo != null)
								{
									dvrSessionVersionName = dvrSessionInfo.getStreamVersionName(fnItem, false);
									playlistRequest = dvrSessionInfo.getPlaylistRequest();
								}
							}
							if (dvrSessionVersionName == null)
								dvrSessionVersionName = determineDvrStreamVersion(dvrSessionStreamVersionMap, dvrStreamManager, fnItem);

							IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrSessionVersionName);
							if (dvrStreamStore != null && dvrStreamStore.isLoaded())
								dvrStreams.add(dvrStreamStore);
							else
								pendingRequest = true;
						}
						// A single unready stream parks the whole request, to be retried by
						// `service` on a later type-3 message.
						if (pendingRequest)
							break done;
						// The playlist request comes from the session when one was saved.
						// Otherwise it is built from all the stores and the query map, and a null
						// result parks the request.
						if (playlistRequest == null)
							playlistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, dvrStreams, queryStrMap);
						if (playlistRequest == null)
						{
							pendingRequest = true;
							break done;
						}
						// The multi-bitrate alignment is computed from the index bitrates and the
						// loaded stores. Its id is saved later in the new session's
						// `DvrSessionInfo` so that `onMediaFile` can align fragments the same way.
						if (playlistAlignment == null)
							playlistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(httpStreamerAppContext, index.getBitrates(), dvrStreams);
						if (!dvrPlayerAdapter.isPlaylistReady(dvrStreams, playlistRequest))
						{
							pendingRequest = true;
							break done;
						}
					}
					else
					{
						if (useRepeater)
							startDvrRepeat(httpStreamerAppContext, extractedParts.repeaterName);
						
						String resolvedStreamName = extractedParts.resolvedName;
						IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, resolvedStreamName, true);
						// A missing manager or unloaded store parks the request only when
						// repeating, since a repeater may still be fetching. Without a repeater it
						// ends in a 404.
						if (dvrStreamManager == null)
						{
							if (useRepeater)
								pendingRequest = true;
							break done;
						}
						
						String dvrSessionVersionName = null;
						if (!sessionIsNew)
						{
							DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
							if (dvrSessionInfo != null)
							{
								dvrSessionVersionName = dvrSessionInfo.getStreamVersionName(resolvedStreamName, false);
								playlistRequest = dvrSessionInfo.getPlaylistRequest();
							}
						}
						if (dvrSessionVersionName == null)
							dvrSessionVersionName = determineDvrStreamVersion(dvrSessionStreamVersionMap, dvrStreamManager, resolvedStreamName);
						IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrSessionVersionName);
						if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
						{
							if (useRepeater)
								pendingRequest = true;
							break done;
						}
						
						if (playlistRequest == null)
							playlistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, dvrStreamStore, queryStrMap);
						
						if (!dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, playlistRequest))
						{
							pendingRequest = true;
							break done;
						}
					}
				}
				// so we need to make sure it's both a repeater and live
				else if (useRepeater && isLive)
				{
					// Repeater-and-live readiness pass. Packetizers are looked up without creating
					// them; each index stream's repeater is started first, and a missing or
					// unready packetizer marks the request pending while the loop continues.
					MediaStreamMap appInstMediaStreams = appInstance.getStreams();
					HTTPStreamerStreamNameParts extractedParts = resolveStreamName(createPhantomSessionIfNeeded(null, req), appInstance, useRepeater, streamName);
					if (extractedParts.resolvedName == null)
						break done;

					if (appInstance.getMediaReaderContentType(extractedParts.streamExt) == 2)
					{
						if (httpStreamerSession != null)
							index = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(httpStreamerAppContext, httpStreamerSession, streamName, extractedParts.streamExt, extractedParts.resolvedName);
						else
							index = HTTPStreamerSessionSanJose.createIndexLive(httpStreamerAppContext, null, streamName, extractedParts.streamExt, extractedParts.resolvedName);
						if (index == null)
							break done;
						for (String fnItem : index.getStreamNames())
						{
							if (useRepeater)
								startLiveStreamRepeat(httpStreamerAppContext, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, fnItem));
							ILiveStreamPacketizer livestreamPacketizer = appInstMediaStreams.getLiveStreamPacketizer(fnItem, liveStreamPacketizer, false);
							if (livestreamPacketizer == null)
							{
								pendingRequest = true;
								continue;
							}
							if (!((LiveStreamPacketizerSanJose)livestreamPacketizer).isPlaylistReady())
								pendingRequest = true;
						}
						if (pendingRequest)
							break done;
					}
					else
					{
						if (useRepeater)
							startLiveStreamRepeat(httpStreamerAppContext, extractedParts.repeaterName);
						ILiveStreamPacketizer livestreamPacketizer = appInstMediaStreams.getLiveStreamPacketizer(extractedParts.resolvedName, liveStreamPacketizer, false);
						if (livestreamPacketizer == null)
						{
							pendingRequest = true;
							break done;
						}
						if (!((LiveStreamPacketizerSanJose)livestreamPacketizer).isPlaylistReady())
						{
							pendingRequest = true;
							break done;
						}
					}
				}
				else if (isLive)
				{
					// Live readiness pass without a repeater. Only single streams are checked
					// here, and `abstStreamName` is recorded so that bootstrap delivery can be
					// tracked for this stream.
					MediaStreamMap appInstMediaStreams = appInstance.getStreams();
					HTTPStreamerStreamNameParts extractedParts = resolveStreamName(createPhantomSessionIfNeeded(null, req), appInstance, useRepeater, streamName);
					if (extractedParts.resolvedName == null)
						break done;

					if (appInstance.getMediaReaderContentType(extractedParts.streamExt) != 2)
					{
						abstStreamName = extractedParts.resolvedName;
						ILiveStreamPacketizer livestreamPacketizer = appInstMediaStreams.getLiveStreamPacketizer(extractedParts.resolvedName, liveStreamPacketizer, false);
						if (livestreamPacketizer == null)
						{
							if (useRepeater)
								pendingRequest = true;
							break done;
						}
						if (!((LiveStreamPacketizerSanJose)livestreamPacketizer).isPlaylistReady())
						{
							pendingRequest = true;
							break done;
						}
					}
				}

				// interact with session
				HTTPStreamerStreamNameParts extractedParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), appInstance, useRepeater, streamName);
				if (extractedParts.resolvedName == null)
					break done;

				// No session could be obtained even though the sources were ready, so the request
				// is logged and answered with 404.
				if (httpStreamerSession == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(JSON.insert("", 121 + 67) + origInstPath + JSON.insert("", 59 * 49) + appName + "" + appInstName);
					break done;
				}

				// Only the request that created the session records its stream name and extension,
				// so later requests cannot change them.
				if (sessionIsNew)
				{
					httpStreamerSession.setStreamExt(extractedParts.streamExt);
					httpStreamerSession.setStreamName(extractedParts.resolvedName);
				}
				// A `DvrSessionInfo` is attached once per session, or again when it is missing. It
				// carries the pinned version map, the playlist request and the alignment id
				// gathered above.
				if (useDvr && httpStreamerSession != null && (sessionIsNew || httpStreamerSession.getDvrSessionInfo() == null))
				{
					String playlistAlignmentId = null;
					if (playlistAlignment != null)
						playlistAlignmentId = playlistAlignment.getId();
					httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId, dvrSessionStreamVersionMap, playlistRequest, playlistAlignmentId));
				}
				// The session id is placed in the query map, and the session is attached to the
				// connection so that `service` touches it on idle checks.
				queryStrMap.put(Base64.concat(3 * 19, ""), httpStreamerSession.getSessionId());
				rtmpSessionInfo.addHTTPSession(httpStreamerSession);

				boolean isActive = false;
				boolean isValidated = false;
				if (httpStreamerSession != null)
				{
				    // Checks run in a fixed order: not validated (logged), not active, not
				    // accepted, redirect, then stream-domain protection. Each one sets
				    // `sentResponse`, so a rejected request is neither parked nor turned into a
				    // 404.
				    HTTPStreamerSessionValid sessionAuth = markSessionValid(appInstance, extractedParts.resolvedName, extractedParts.streamExt, queryStr, JSON.insert("", -61 - 37), httpStreamerSession, req.getRemoteAddr(), lastHTTPOriginLicenseCheck, useDvr, isLive);
				    isValidated = sessionAuth.isValidated;
				    isActive = sessionAuth.isActive;
				}
				if (!isValidated)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.concat(55 * 13, ""));
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
					sentResponse = true;
					break done;
				}
				if (!isActive)
				{
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
					sentResponse = true;
					break done;
				}

				// `notifySessionCreate` fires only after validation and the active check pass, and
				// `getAndClearNotifyCreate` makes it fire at most once per session.
				if (httpStreamerSession.getAndClearNotifyCreate())
					notifySessionCreate(httpStreamerSession, appInstance);

				if (!httpStreamerSession.isAcceptSession())
				{
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
					sentResponse = true;
					break done;
				}
				if (httpStreamerSession.isRedirectSession())
				{
					WMSLoggerFactory.getLogger(logClass).info(JSON.insert("", 147 / 35) + origInstPath + Base64.concat(21 - -32, "") + httpStreamerSession.getSessionId() + Base64.concat(37 * 53, "") + httpStreamerSession.getRedirectSessionURL());
					httpStreamerSession.doSessionRedirect(resp);
					sentResponse = true;
					break done;
				}
				// A stream-domain mismatch is rejected only when the context has domain protection
				// active. Otherwise it is allowed through.
				if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && httpStreamerAppContext.isStreamDomainProtectionActive())
				{
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
					sentResponse = true;
					break done;
				}

				// Add the user session queryStr data
				String userQueryStr = httpStreamerSession.getUserQueryStr();
				// The session's user query string is appended to the filtered query string so that
				// it travels into the manifest markers below.
				if (userQueryStr != null)
				{
					if (filteredQueryStr.length() > 0)
						filteredQueryStr = filteredQueryStr + "";
					filteredQueryStr = filteredQueryStr + userQueryStr;
				}

				// Session values are the defaults, and numeric query parameters override them.
				// Unparsable values are silently ignored; for example, a start parameter of "3000"
				// gives 3000, while "abc" keeps the session's value.
				long playStart = httpStreamerSession == null ? 0 : httpStreamerSession.getPlayStart();
				long playDuration = httpStreamerSession == null ? -1 : httpStreamerSession.getPlayDuration();
				long playSeek = httpStreamerSession == null ? -1 : httpStreamerSession.getPlaySeek();
				String ngrp = httpStreamerSession == null ? null : httpStreamerSession.getVODTranscodeNGRP();

				// query string parameters override the session settings
				String ngrpParam = (String)queryStrMap.get(ngrpQueryParameter);
				if (ngrpParam != null)
					ngrp = ngrpParam;
				String playStartParam = (String)queryStrMap.get(playStartQueryParameter);
				if (playStartParam != null)
				{
					try
					{
						playStart = Long.parseLong(playStartParam);
					}
					catch (Exception e)
					{
					}
				}
				String playDurationParam = (String)queryStrMap.get(playDurationQueryParameter);
				if (playDurationParam != null)
				{
					try
					{
						playDuration = Long.parseLong(playDurationParam);
					}
					catch (Exception e)
					{
					}
				}
				String playSeekParam = (String)queryStrMap.get(playSeekQueryParameter);
				if (playSeekParam != null)
				{
					try
					{
						playSeek = Long.parseLong(playSeekParam);
					}
					catch (Exception e)
					{
					}
				}

				// The build pass fills either the text `payload` (manifests) or the binary `data`
				// (bootstrap). The bootstrap version and chunk range are filled only for debug
				// response headers.
				String payload = null;
				byte[] data = null;
				int abstBootstrapBoxVersion = -1;
				long[] processRequestChunkRange = null;

				if (useDvr)
				{
					if (appInstance.getMediaReaderContentType(extractedParts.streamExt) == 2)
					{
						// The index is fetched again from the real session. Its stream names are
						// registered as valid stream domains, and with a repeater they are locked
						// on the session.
						if (!doesFileExist(httpStreamerAppContext, streamName, extractedParts.streamExt, extractedParts.resolvedName, httpStreamerSession))
							break done;
						if (httpStreamerSession != null)
						{
							index = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(httpStreamerAppContext, httpStreamerSession, streamName, extractedParts.streamExt, extractedParts.resolvedName);
							if (index == null)
								break done;
							List<String> streamNames = index.getStreamNames();
							httpStreamerSession.addStreamDomainStrs(streamNames);
							if (useRepeater)
								httpStreamerSession.lockRepeaterStreams(streamNames, dvrPacketizer, dvrRepeater, httpStreamerAppContext.getStreamTypeStr());
						}
						// The manifest uses the playlist request saved in the session. Managers
						// are looked up without creation, and a missing manager or unloaded store
						// parks the request only with a repeater; otherwise it is logged. Any
						// not-ready stream ends the request.
						if (wantXML)
						{
							DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
							if (dvrSessionInfo != null)
								playlistRequest = dvrSessionInfo.getPlaylistRequest();
							Iterator<String> streamIter = index.getStreamNames().iterator();
							boolean allReady = true;
							List dvrStreams = new ArrayList();
							while(streamIter.hasNext())
							{
								String fnItem = streamIter.next();
								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, fnItem, false);
								if (dvrStreamManager == null)
								{
									allReady = false;
									if (useRepeater)
									{
										pendingRequest = true;
										continue;
									}
									WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.concat(77 + 115, ""), Base64.concat(1065 / 153, ""), origInstPath, fnItem));
									continue;
								}
								String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, fnItem);
								IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
								if (dvrStreamStore != null && dvrStreamStore.isLoaded())
								{
									dvrStreams.add(dvrStreamStore);
									continue;
								}
								allReady = false;
								if (useRepeater)
								{
									pendingRequest = true;
									continue;
								}
								WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("", 61 + 29), JSON.insert("", -51 - -61), origInstPath, fnItem, dvrStreamVersion));
							}
							if (!allReady)
								break done;
							if (playlistRequest == null)
								playlistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, dvrStreams, queryStrMap);
							if (!dvrPlayerAdapter.isPlaylistReady(dvrStreams, playlistRequest))
							{
								allReady = false;
								pendingRequest = true;
							}
							if (!allReady)
								break done;

							payload = ((DvrPlayerAdapterSanJose)dvrPlayerAdapter).getMultibitratePlaylistF4M(httpStreamerAppContext, origInstPath, appInstance, dvrSessionInfo, extractedParts.resolvedName, index, playlistRequest, playlistAlignment);
							if (payload == null)
								break done;
						}
						else
						{
							// The bootstrap for one bitrate: `title` is mapped to a stream name.
							// When it maps to nothing, `data` stays null and the request ends in a
							// 404, or is parked when repeating.
							String dvrStreamName = index.bitrateStrToStreamName(title);
							if (dvrStreamName != null)
							{
								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, false);
								if (dvrStreamManager == null)
								{
									if (useRepeater)
									{
										pendingRequest = true;
										break done;
									}
									WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.concat(1218 / 232, ""), Base64.concat(27 + 17, ""), origInstPath, dvrStreamName));
									break done;
								}
								String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, dvrStreamName);
								IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
								if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
								{
									if (useRepeater)
									{
										pendingRequest = true;
										break done;
									}
									WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("", 51 * 43), Base64.concat(66 + 64, ""), origInstPath, dvrStreamName, dvrStreamVersion));
									break done;
								}
								data = ((DvrPlayerAdapterSanJose)dvrPlayerAdapter).getMultiBitratePlaylistAbst(httpStreamerAppContext, dvrStreamStore, playlistRequest, playlistAlignment);
							}
						}
					}
					else
					{
						// Single-stream DVR: the same manager and store lookups, then a playlist
						// readiness check, followed by either F4M text or binary bootstrap bytes
						// built from the store.
						String resolvedStreamName = extractedParts.resolvedName;
						IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, resolvedStreamName, false);
						if (dvrStreamManager == null)
						{
							if (useRepeater)
							{
								pendingRequest = true;
								break done;
							}
							WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("", 21 * 17), Base64.concat(12 + 106, ""), origInstPath, resolvedStreamName));
							break done;
						}
						String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, resolvedStreamName);
						IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
						if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
						{
							if (useRepeater)
							{
								pendingRequest = true;
								break done;
							}
							WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("", 779 / 130), JSON.insert("", 20 + 83), origInstPath, resolvedStreamName, dvrStreamVersion));
							break done;
						}
						if (playlistRequest == null)
							playlistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, dvrStreamStore, queryStrMap);
						if (!dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, playlistRequest))
						{
							pendingRequest = true;
							break done;
						}
						if (wantXML)
						{
							payload = ((DvrPlayerAdapterSanJose)dvrPlayerAdapter).getPlaylistF4M(httpStreamerAppContext, dvrStreamStore, playlistRequest);
							if (payload == null)
								break done;
						}
						else
						{
							data = ((DvrPlayerAdapterSanJose)dvrPlayerAdapter).getPlaylistAbst(httpStreamerAppContext, dvrStreamStore, playlistRequest);
							if (data == null)
								break done;
						}
					}
				}
				else if (isLive)
				{
					MediaStreamMap appInstMediaStreams = appInstance.getStreams();
					if (appInstance.getMediaReaderContentType(extractedParts.streamExt) == 2)
					{
						// Live index case. The index is taken from the session; its stream names
						// become valid domains and are locked for repeating.
						IHTTPStreamerSanJoseIndex sIndex = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(httpStreamerAppContext, httpStreamerSession, streamName, extractedParts.streamExt, extractedParts.resolvedName);
						if (sIndex == null)
							break done;
						if (httpStreamerSession != null)
						{
							List<String> streamNames = sIndex.getStreamNames();
							httpStreamerSession.addStreamDomainStrs(streamNames);
							if (useRepeater)
								httpStreamerSession.lockRepeaterStreams(streamNames, liveStreamPacketizer, liveStreamRepeater, httpStreamerAppContext.getStreamTypeStr());
						}
						// Manifest entries are gathered in index order. A missing packetizer parks
						// the request only when repeating, while an existing but unready
						// packetizer always parks it. Either one fails the manifest.
						if (wantXML)
						{
							// tally up the packetizers and build the .F4M
							Map<String, LiveStreamPacketizerSanJose> liveStreamPacketizerMap = new HashMap<String, LiveStreamPacketizerSanJose>();
							List<String> streamNames = new ArrayList<String>();
							Iterator<String> streamIter = sIndex.getStreamNames().iterator();
							boolean allReady = true;
							while(streamIter.hasNext())
							{
								String fnItem = streamIter.next();
								ILiveStreamPacketizer livestreamPacketizer = appInstMediaStreams.getLiveStreamPacketizer(fnItem, liveStreamPacketizer, false);
								if (livestreamPacketizer == null)
								{
									allReady = false;
									if (useRepeater)
									{
										pendingRequest = true;
										continue;
									}
									WMSLoggerFactory.getLogger(logClass).warn(Base64.concat(117 - 67, "") + origInstPath + Base64.concat(57 * 5, "") + extractedParts.resolvedName);
									continue;
								}
								LiveStreamPacketizerSanJose sanJosePacketizer = (LiveStreamPacketizerSanJose)livestreamPacketizer;
								if (!sanJosePacketizer.isPlaylistReady())
								{
									allReady = false;
									pendingRequest = true;
									continue;
								}
								liveStreamPacketizerMap.put(fnItem, sanJosePacketizer);
								streamNames.add(fnItem);
							}
							
							if (!allReady)
								break done;
					
							payload = LiveStreamPacketizerSanJose.getMultibitratePlaylistF4M(extractedParts.resolvedName, sIndex, streamNames, liveStreamPacketizerMap);
						}
						else
						{
							// get the bitrate that we are interested in and return its bootstrap data
							String streamNameItem = sIndex.bitrateStrToStreamName(title);
							if (streamNameItem != null)
							{
								abstStreamName = streamNameItem;
								ILiveStreamPacketizer livestreamPacketizer = appInstMediaStreams.getLiveStreamPacketizer(streamNameItem, liveStreamPacketizer, false);
								if (livestreamPacketizer == null)
								{
									if (useRepeater)
									{
										pendingRequest = true;
										break done;
									}
									WMSLoggerFactory.getLogger(logClass).warn(JSON.insert("", 291 / 81) + origInstPath + Base64.concat(891 / 136, "") + extractedParts.resolvedName);
									break done;
								}
							    
								LiveStreamPacketizerSanJose sanJosePacketizer = (LiveStreamPacketizerSanJose)livestreamPacketizer;
								// The packetizer's lock is held while the bootstrap bytes and the
								// debug chunk range and version are read, so all three come from
								// one consistent packetizer state. A first request per stream in
								// this session receives the start data, and later requests receive
								// the full data.
								Object abstDataLock = sanJosePacketizer.getLock();
								boolean isFirstABSTRequest = ((HTTPStreamerSessionSanJose)httpStreamerSession).isFirstABSTRequest(abstStreamName);
								synchronized (abstDataLock)
								{
									if (isFirstABSTRequest)
										data = sanJosePacketizer.getABSTStartData();
									else
										data = sanJosePacketizer.getABSTFullData();

									// optionally return chunk info for debugging purposes
									if (((HTTPStreamerApplicationContextSanJoseStreamer)httpStreamerAppContext).isSanjoseDebugFragmentRequestErrors())
									{
										processRequestChunkRange = sanJosePacketizer.getChunkRange();
										abstBootstrapBoxVersion = sanJosePacketizer.getABSTBoostrapVersion();
									}
								}
							}
						}
					}
					else
					{
						// Single live stream: a missing packetizer parks the request only when
						// repeating, and an unready playlist always parks it. Then either the
						// manifest text or the first or full bootstrap bytes are taken under the
						// packetizer's lock.
						abstStreamName = extractedParts.resolvedName;
						ILiveStreamPacketizer livestreamPacketizer = appInstMediaStreams.getLiveStreamPacketizer(extractedParts.resolvedName, liveStreamPacketizer, false);
						if (livestreamPacketizer == null)
						{
							if (useRepeater)
							{
								pendingRequest = true;
								break done;
							}
							WMSLoggerFactory.getLogger(logClass).warn(Base64.concat(7 * 5, "") + origInstPath + Base64.concat(37 + 8, "") + extractedParts.resolvedName);
							break done;
						}
					
						LiveStreamPacketizerSanJose sanJosePacketizer = (LiveStreamPacketizerSanJose)livestreamPacketizer;
						if (!sanJosePacketizer.isPlaylistReady())
						{
							pendingRequest = true;
							break done;
						}
						if (wantXML)
						{
							payload = sanJosePacketizer.getPlaylistStr();
						}
						else
						{
							Object abstDataLock = sanJosePacketizer.getLock();
							boolean isFirstABSTRequest = ((HTTPStreamerSessionSanJose)httpStreamerSession).isFirstABSTRequest(abstStreamName);
							synchronized (abstDataLock)
							{
								if (isFirstABSTRequest)
									data = sanJosePacketizer.getABSTStartData();
								else
									data = sanJosePacketizer.getABSTFullData();

								// optionally return chunk info for debugging purposes
								if (((HTTPStreamerApplicationContextSanJoseStreamer)httpStreamerAppContext).isSanjoseDebugFragmentRequestErrors())
								{
									processRequestChunkRange = sanJosePacketizer.getChunkRange();
									abstBootstrapBoxVersion = sanJosePacketizer.getABSTBoostrapVersion();
								}
							}
						}
					}
				}
				else
				{
					// VOD: the file must exist. The index is built from the play start, duration,
					// seek, timed-text request and ngrp values resolved above, and yields either
					// the manifest text or the bootstrap for `title`.
					if (!doesFileExist(httpStreamerAppContext, streamName, extractedParts.streamExt, extractedParts.resolvedName, httpStreamerSession))
						break done;
					IHTTPStreamerSanJoseIndex vodIndex = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndex(httpStreamerAppContext, httpStreamerSession, streamName, extractedParts.streamExt, extractedParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrp);
					if (vodIndex == null)
						break done;
					if (wantXML)
						payload = vodIndex.getPlaylistStr();
					else
						data = vodIndex.getABSTData(title);
				}
				
				// The manifest text has fixed markers substituted: one with the filtered query
				// string, one with a Base64 form of that query string, and one with the session
				// id. With HTTP origin on, the session-id marker is removed instead of filled.
				if (payload != null)
				{
					// Update the query string on the playlist
					String queryStrTmp = filteredQueryStr.replace("", Base64.concat(47 * 53, ""));
					String playlistWithQuery = payload.replace(Base64.concat(1238 / 231, ""), queryStrTmp.length() > 0 ? "" + queryStrTmp : "");
					
					String playlistWithToken;
					if (filteredQueryStr.length() > 0)
					{
						String doubleTokenBaseURL = Base64.encodeBytes(filteredQueryStr.getBytes(Base64.concat(126 - 36, "")), 8).replace("", "").replace("", "");
						playlistWithToken = playlistWithQuery.replace(JSON.insert("", 375 / 120), Base64.concat(33 * 31, "") + doubleTokenBaseURL);
					}
					else
						playlistWithToken = playlistWithQuery.replace(JSON.insert("", 52 - -9), "");
					
					if (httpOriginOn)
						payload = playlistWithToken.replace(JSON.insert("", 379 / 61), "");
					else
						payload = playlistWithToken.replace(Base64.concat(49 * 29, ""), httpStreamerSession.getSessionId());
				}
				String contentType;
				// A text payload is converted with the platform default charset and takes the text
				// content type; binary bootstrap data takes the other content type.
				if (payload != null)
				{
					data = payload.getBytes();
					contentType = Base64.concat(323 / 80, "");
				}
				else
					contentType = Base64.concat(51 * 53, "");

				// No bytes were produced. With a repeater the request is parked, because the
				// source may still be loading; otherwise it falls to a 404.
				if (data == null)
				{
					if (useRepeater)
						pendingRequest = true;
				}
				else
				{
					if (httpStreamerSession != null)
						httpStreamerSession.addUserHTTPHeaders(resp);
					
					resp.setHeader(JSON.insert("", 1503 / 230), contentType);
					// Cache control comes from the context's playlist setting. The cast assumes
					// the context belongs to this adapter's
					// `HTTPStreamerApplicationContextSanJoseStreamer` type.
					resp.setHeader(JSON.insert("", -30 - 15), ((HTTPStreamerApplicationContextSanJoseStreamer)httpStreamerAppContext).getCacheControlPlaylist());
					resp.setHeader(Base64.concat(1 - -26, ""), getHTTPDate());
					
					// The debug headers are added only when the fragment-error debug option
					// captured values in the live bootstrap branches.
					if (abstBootstrapBoxVersion >= 0)
						resp.setHeader(Base64.concat(534 / 115, ""), abstBootstrapBoxVersion+"");
					if (processRequestChunkRange != null)
						resp.setHeader(JSON.insert("", 5 * 7), processRequestChunkRange[0]+""+processRequestChunkRange[1]);
					
					setResponseBody(data, ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)resp);
					sentResponse = true;
					// Marks that a bootstrap has been sent for this stream, so the next request in
					// this session receives the full data instead of the start data.
					if (!wantXML && abstStreamName != null)
					{
						// remember that a bootstrap was returned for this stream in this session
						HTTPStreamerSessionSanJose httpSession = (HTTPStreamerSessionSanJose)httpStreamerSession;
						httpSession.addFirstABSTRequest(abstStreamName);
					}
					if (data != null && httpStreamerSession != null)
						httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(data.length+resp.getHeaderSize(), 1L);
				}
			}
			catch (Exception e)
			{
				// The error is logged with `appInstStr`. Because `sentResponse` is still false,
				// the request is parked if `pendingRequest` was already set, and answered with 404
				// otherwise.
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.concat(11 * 17, ""), JSON.insert("", -46 - -32), appInstStr), e);
			}
		}
		// Final disposition. A parked request is stored on the connection for `service` to retry.
		// Otherwise a 404 is sent with the 4xx headers, and `httpStreamerAppContext` may still be
		// null at this point.
		if (!sentResponse)
		{
			if (pendingRequest)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			else
			{
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
			}
		}
	}


	/**
	 * Serves one media fragment. The session, bitrate, fragment number and play window come from
	 * the fragment URL, and DVR mode from the path. Unlike `onPlaylist`, it never sets
	 * `pendingRequest`, so every unsent case ends in a 404 rather than a retry.
	 */
	public void onMediaFile(long lastHTTPOriginLicenseCheck, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean sentResponse = false;
		boolean pendingRequest = false;
		IDvrMbrPlaylistAlignment playlistAlignment = null;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.concat(754 / 169, ""));
		HashMap dvrSessionStreamVersionMap = new HashMap();
		IHTTPStreamerApplicationContext httpStreamerAppContext = null;

		// leaving this block falls through to the pending/404 handling below
		done:
		{
			try
			{
				String origInstPath = req.getHeader(Base64.concat(55 * 57, ""));
				if (origInstPath == null)
					break done;

				origInstPath = HTTPStreamerUtils.urlDecode(origInstPath);

				if (debugLog)
					WMSLoggerFactory.getLogger(logClass).info(JSON.insert("", 25 * 59) + origInstPath);
				
				// Mode 2 parses fragment URLs, as opposed to the mode 1 used for playlists.
				SanJoseStreamingURL sanJoseStreamingURL = new SanJoseStreamingURL(origInstPath, 2);
				String appName = sanJoseStreamingURL.getAppName();
				String appInstName = sanJoseStreamingURL.getAppInstanceName();
				String streamName = sanJoseStreamingURL.getStreamName();

				String queryStr = sanJoseStreamingURL.getQueryStr();
				Map queryStrMap = HTTPUtils.splitQueryStr(queryStr);

				httpStreamerAppContext = getHTTPStreamerAppContext(vhost, appName, appInstName, getAdapterName(), true);
				if (httpStreamerAppContext == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(JSON.insert("", 35 * 31) + origInstPath + JSON.insert("", 57 * 47) + appName + "" + appInstName);
					break done;
				}
				IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
				setThreadContext(appInstance);

				String streamDomainStr = getStreamDomainStr(appInstance, streamName);

				boolean isLive = isLive(appInstance);
				boolean useRepeater = isRepeater(appInstance);
				// DVR mode is decided purely from the URL path, so fragment URLs must carry the
				// DVR marker that `isDvrPath` looks for.
				boolean useDvr = isDvrPath(origInstPath);
				String dvrId = determineDvrId(useDvr, useRepeater);
				
                TimedTextRequest timedTextRequest = createTimedTextRequest(appInstance, queryStrMap);
                
				// Parse the fragment URL
				SanJoseFragmentId sanJoseFragmentId = SanJoseFragmentId.parseURL(origInstPath, true);
				// The session id embedded in the fragment URL selects the existing session in
				// `getOrCreateSession`.
				String mediaSessionIDStr = sanJoseFragmentId.getSessionId();

				String bitrateStr = "";
				if (sanJoseFragmentId.getBitrate() > 0)
					bitrateStr = sanJoseFragmentId.getBitrate()+"";
							
				String queryStrFromFrag = sanJoseFragmentId.getQueryStr();
				// The fragment's own query string is appended to the URL query string, so
				// `markSessionValid` sees both sets of parameters.
				if(queryStrFromFrag.length() > 0)
				{
					if (queryStr.length() > 0)
						queryStr += "" + queryStrFromFrag;
					else
						queryStr = queryStrFromFrag;		
				}

				// periodic license check while acting as HTTP origin
				boolean httpOriginOn = httpStreamerAppContext.isHTTPOriginOn();
				if (httpOriginOn && (super.lastHTTPOriginLicenseCheck < 0L || lastHTTPOriginLicenseCheck - super.lastHTTPOriginLicenseCheck > 5000L))
				{
					super.lastHTTPOriginLicenseCheck = lastHTTPOriginLicenseCheck;
					try
					{
						String licenseKey = (String)MediaStreamBase.sinfo.get("");
						String licenseStr = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), licenseKey);
						if (licenseStr.indexOf(Base64.concat(23 * 3, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && licenseStr.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.insert("", 43 * 9)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
					catch (Exception e)
					{
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
				}

				//**************************************************************
				// Get or create a session
				//**************************************************************
				HTTPSessionGetResponse httpSessionResponse = this.getOrCreateSession(req, this, httpStreamerAppContext, mediaSessionIDStr, streamDomainStr, httpOriginOn, useDvr, lastHTTPOriginLicenseCheck);
				IHTTPStreamerSession httpStreamerSession = httpSessionResponse.httpStreamerSession;
				boolean sessionIsNew = httpSessionResponse.didCreate;
				
				HTTPStreamerStreamNameParts extractedParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), appInstance, useRepeater, streamName);
				if (extractedParts.resolvedName == null)
					break done;

				if (sessionIsNew)
				{
					httpStreamerSession.setStreamExt(extractedParts.streamExt);
					httpStreamerSession.setStreamName(extractedParts.resolvedName);
				}
				if (useDvr && httpStreamerSession != null)
				{
					// A `DvrSessionInfo` is created without a version map. Stream versions are
					// then resolved per fragment below and stored into it.
					if (sessionIsNew || httpStreamerSession.getDvrSessionInfo() == null)
						httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId));
				}
				
				boolean isActive = false;
				boolean isValidated = false;
				// Zero means the session has no type yet. In that case the type is derived from
				// `isLive` and `useDvr` just before serving.
				int sessionType = 0;
				if (httpStreamerSession != null)
				{
				    HTTPStreamerSessionValid sessionAuth = markSessionValid(appInstance, extractedParts.resolvedName, extractedParts.streamExt, queryStr, Base64.concat(17 * 61, ""), httpStreamerSession, req.getRemoteAddr(), lastHTTPOriginLicenseCheck, useDvr, isLive);
				    isValidated = sessionAuth.isValidated;
				    isActive = sessionAuth.isActive;

					// get from this http session its SessionType to deal with this data request
					sessionType = httpStreamerSession.getSessionType();
					
					// Associate this session with the rtmp session
					rtmpSessionInfo.addHTTPSession(httpStreamerSession);
				}
				// Rejections come in order: not validated, not active, not accepted, redirect,
				// then stream-domain protection. Each sets `sentResponse`, so none ends in a 404.
				if (!isValidated)
				{
					WMSLoggerFactory.getLogger(logClass).warn(JSON.insert("", 352 / 93));
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
					sentResponse = true;
				}
				else if (!isActive)
				{
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
					sentResponse = true;
				}
				else
				{
					if (httpStreamerSession.getAndClearNotifyCreate())
						notifySessionCreate(httpStreamerSession, appInstance);
					
					if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && httpStreamerAppContext.isStreamDomainProtectionActive())
					{
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
						sentResponse = true;						
					}
					else if (isActive)
					{
						if (httpStreamerSession != null && !httpStreamerSession.isAcceptSession())
						{
							resp.setResponseCode(403);
							setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
							sentResponse = true;
						}                        
						else if (httpStreamerSession.isRedirectSession())
						{
							WMSLoggerFactory.getLogger(logClass).info(Base64.concat(15 * 17, "")+origInstPath+JSON.insert("", 51 * 35)+httpStreamerSession.getSessionId()+JSON.insert("", -32 - 59)+httpStreamerSession.getRedirectSessionURL());
							httpStreamerSession.doSessionRedirect(resp);
							sentResponse = true;
						}
						else
						{
							// The play window comes from the fragment URL, not from the session or
							// query parameters as in `onPlaylist`.
							long playStart = sanJoseFragmentId.getPlayStart();
							long playDuration = sanJoseFragmentId.getPlayDuration();
							long playSeek = sanJoseFragmentId.getPlaySeek();
							String ngrp = sanJoseFragmentId.getVODTranscodeNGRP();
							
							int pathIndex = origInstPath.lastIndexOf("");
							if (pathIndex >= 0)
							{
								String remainder = origInstPath.substring(pathIndex + 1);
								int dotIndex = remainder.indexOf("");
								if (dotIndex >= 0)
									remainder = remainder.substring(0, dotIndex);
								
								if (sessionType == 0)
									sessionType = determineSessionType(isLive, useDvr);
								
								LiveStreamPacketizerSanJoseChunk sanJoseChunk = null;
								long[] processRequestChunkRange = null;

								// 3: DVR, 2: VOD, otherwise live
								if (sessionType == 3)
								{
									DvrSessionInfo dvrSessionInfo = null;
									if (httpStreamerSession != null)
										dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();

									String dvrStreamName;
									if (appInstance.getMediaReaderContentType(extractedParts.streamExt) == 2)
									{
										// For an index stream, the session's alignment id is used.
										// When the id is missing, it is computed from the stores
										// and saved; when no alignment exists for it, a new
										// alignment is built from the index bitrates and stores
										// and its id is saved, so later fragments align the same
										// way.
										IHTTPStreamerSanJoseIndex sIndex = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(httpStreamerAppContext, httpStreamerSession, streamName, extractedParts.streamExt, extractedParts.resolvedName);
										if (sIndex == null)
											break done;
										if (dvrSessionInfo != null)
										{
											String sessionAlignmentId = dvrSessionInfo.getPlaylistAlignmentId();
											DvrMbrAlignmentManager alignmentManager = DvrMbrAlignmentManager.getInstance();
											if (alignmentManager != null)
											{
												if (sessionAlignmentId == null)
												{
													sessionAlignmentId = alignmentManager.determineId(getDvrStores(appInstance, dvrId, httpStreamerSession, sIndex.getStreamNames()));
													dvrSessionInfo.setPlaylistAlignmentId(sessionAlignmentId);
												}
												playlistAlignment = alignmentManager.getDvrMbrPlaylistAlignment(sessionAlignmentId);
												if (playlistAlignment == null)
												{
													List dvrStreams = getDvrStores(appInstance, dvrId, httpStreamerSession, sIndex.getStreamNames());
													playlistAlignment = alignmentManager.getDvrMbrPlaylistAlignment(httpStreamerAppContext, sIndex.getBitrates(), dvrStreams);
													if (playlistAlignment != null)
														dvrSessionInfo.setPlaylistAlignmentId(playlistAlignment.getId());
												}
											}
										}
										
										// The bitrate from the URL selects the stream. An unmapped
										// bitrate leaves the chunk null, which is logged and ends
										// in a 404.
										dvrStreamName = sIndex.bitrateStrToStreamName(bitrateStr);
									}
									else
										dvrStreamName = extractedParts.resolvedName;

									if (dvrStreamName != null)
									{
										IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, true);
										if (dvrStreamManager == null)
										{
											WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.concat(-57 - -59, ""), JSON.insert("", 105 + 59), origInstPath, dvrStreamName));
											break done;
										}
										
										// verify the sessionVersionName
										String dvrSessionStreamVersionName;
										// Version choice has three cases. With no session info, or
										// when `hasStreamVersion` reports true, the stream name
										// itself is used. Otherwise the session's mapped version
										// is used. Failing both, a version is determined and
										// stored in the session, so later fragments reuse it.
										if (dvrSessionInfo == null || dvrSessionInfo.hasStreamVersion(dvrStreamName))
											dvrSessionStreamVersionName = dvrStreamName;
										else if (dvrSessionInfo.getStreamVersionName(dvrStreamName, false) != null)
											dvrSessionStreamVersionName = dvrSessionInfo.getStreamVersionName(dvrStreamName, false);
										else
										{
											dvrSessionStreamVersionName = determineDvrStreamVersion(dvrSessionStreamVersionMap, dvrStreamManager, dvrStreamName);
											dvrSessionInfo.putStreamVersionMapping(dvrStreamName, dvrSessionStreamVersionName);
										}

										IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrSessionStreamVersionName);

										if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
										{
											WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.concat(7 - 28, ""), JSON.insert("", 5 - 60), origInstPath, dvrStreamName, dvrSessionStreamVersionName));
											break done;
										}
										// DVR stores are addressed from zero while fragment ids
										// are one higher, so fragment 1 reads index 0. The VOD and
										// live branches pass the id unchanged.
										sanJoseChunk = getDvrFragmentChunk(httpStreamerAppContext, dvrStreamStore, sanJoseFragmentId.getFragmentId() - 1L, playlistAlignment);
									}
									// A missing DVR chunk is only logged; with no response sent,
									// the method ends in a 404.
									if (sanJoseChunk == null)
									{
										WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("", 854 / 180), JSON.insert("", 1169 / 209), Long.valueOf(sanJoseFragmentId.getFragmentId() - 1L), origInstPath, dvrStreamName));
									}
								}
								else if (sessionType == 2)
								{
									// VOD chunks are selected by bitrate and fragment id from the
									// session's index. `logVODChunk` is called even when no chunk
									// was found.
									IHTTPStreamerSanJoseIndex sIndex = httpStreamerSession == null ? null : ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndex(httpStreamerAppContext, httpStreamerSession, streamName, extractedParts.streamExt, extractedParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrp);
									if (sIndex == null)
										break done;
									sanJoseChunk = sIndex.getChunk(sanJoseFragmentId.getBitrate(), sanJoseFragmentId.getFragmentId());
								    ((HTTPStreamerSessionSanJose)httpStreamerSession).logVODChunk(sanJoseChunk);
								}
								else
								{
									MediaStreamMap appInstMediaStreams = appInstance.getStreams();
									ILiveStreamPacketizer livestreamPacketizer = null;
		
									if (appInstance.getMediaReaderContentType(extractedParts.streamExt) == 2)
									{
										// In the live index case the bitrate string maps to a
										// stream. When it maps to nothing, the packetizer stays
										// null, no chunk is fetched and the request ends in a 404.
										String stringName = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(httpStreamerAppContext, httpStreamerSession, streamName, extractedParts.streamExt, extractedParts.resolvedName).bitrateStrToStreamName(bitrateStr);
										if (stringName != null)
										{
											livestreamPacketizer = appInstMediaStreams.getLiveStreamPacketizer(stringName, liveStreamPacketizer, false);
											if (livestreamPacketizer == null)
											{
												WMSLoggerFactory.getLogger(logClass).warn(Base64.concat(-8 - -12, "") + origInstPath + JSON.insert("", -51 - -2) + extractedParts.resolvedName);
												break done;
											}
										}
									}
									else
									{
										livestreamPacketizer = appInstMediaStreams.getLiveStreamPacketizer(extractedParts.resolvedName, liveStreamPacketizer, false);
										if (livestreamPacketizer == null)
										{
											WMSLoggerFactory.getLogger(logClass).warn(JSON.insert("", 13 + 75) + origInstPath + JSON.insert("", 41 - -19) + extractedParts.resolvedName);
											break done;
										}
									}
									
									if (livestreamPacketizer != null)
									{
										// optionally return chunk info for debugging purposes
										if (((HTTPStreamerApplicationContextSanJoseStreamer) httpStreamerAppContext).isSanjoseDebugFragmentRequestErrors())
										{
											processRequestChunkRange = ((LiveStreamPacketizerSanJose)livestreamPacketizer).getChunkRange();
										}
		
										// With the debug option on, a miss logs the requested
										// fragment id together with the packetizer's current chunk
										// range.
										sanJoseChunk = ((LiveStreamPacketizerSanJose)livestreamPacketizer).getChunkByIndex(sanJoseFragmentId.getFragmentId());
										
										if (sanJoseChunk != null)
											((HTTPStreamerSessionSanJose)httpStreamerSession).logLiveChunk(sanJoseChunk);
										else if (((HTTPStreamerApplicationContextSanJoseStreamer) httpStreamerAppContext).isSanjoseDebugFragmentRequestErrors() && processRequestChunkRange != null)
											WMSLoggerFactory.getLogger(ModuleCore.class).info(Base64.concat(28 - -14, "") + appInstance.getContextStr() + "" + streamName + JSON.insert("", 57 * 33) + sanJoseFragmentId.getFragmentId() + JSON.insert("", 27 * 49) + processRequestChunkRange[0] + "" + processRequestChunkRange[1]);
									}
								}
								if (sanJoseChunk != null)
								{
                                    int responseOnIncompleteChunk;
                                    // An incompletely filled chunk is served anyway unless the
                                    // context configures a positive response code. In that case
                                    // that code and the 4xx headers are sent instead; for example,
                                    // with 0 configured, the partial chunk goes out.
                                    if (!sanJoseChunk.isFillSuccessful() && (responseOnIncompleteChunk = httpStreamerAppContext.getResponseOnIncompleteChunk()) > 0)
                                    {
                                    	WMSLoggerFactory.getLogger(logClass).warn(Base64.concat(17 * 39, "") + origInstPath + JSON.insert("", 9 * 53) + responseOnIncompleteChunk);
										resp.setResponseCode(responseOnIncompleteChunk);
										setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
										sentResponse = true;                                    	
                                    }
                                    else
                                    {
	                        	        // `checkAndSetPlayLogged` lets the play entry be logged
	                        	        // only on the first fragment actually served in a session.
	                        	        if (!httpStreamerSession.checkAndSetPlayLogged())
	                        	        {
											WMSLoggerFactory.getLogger(logClass).info(null,
		                        	        		       httpStreamerSession.getStream(),
		                        	        		       JSON.insert("", 1082 / 229),
		                        	        		       "", 
					                        	           200,
					                        	           httpStreamerSession.getStreamName());
		                        	    }
	
										String contentType = Base64.concat(61 * 43, "");
			
										if (httpStreamerSession != null)
											httpStreamerSession.addUserHTTPHeaders(resp);
		
										resp.setHeader(JSON.insert("", 11 * 59), contentType);
										// Cacheable chunks get a fixed cache header value. Others
										// use the context's media-chunk cache control setting.
										if (sanJoseChunk.isCacheable())
											resp.setHeader(Base64.concat(66 + 28, ""), Base64.concat(35 * 41, ""));
										else
											resp.setHeader(Base64.concat(66 + 28, ""), ((HTTPStreamerApplicationContextSanJoseStreamer) httpStreamerAppContext).getCacheControlMediaChunk());
										resp.setHeader(Base64.concat(72 - 33, ""), getHTTPDate());
										
										// optionally return chunk info for debugging purposes
										if (processRequestChunkRange != null)
											resp.setHeader(Base64.concat(615 / 94, ""), processRequestChunkRange[0]+""+processRequestChunkRange[1]);
										
										// The count returned by `setResponseBody` feeds the
										// stream's and the session's I/O counters; the session
										// counter also adds the header size.
										int payload = setResponseBody(sanJoseChunk.getBlockList(), ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)resp);
										if (debugLog)
											WMSLoggerFactory.getLogger(logClass).info(Base64.concat(32 - 54, "") + payload);
	
								        if (httpStreamerSession != null)
								        {
								            IMediaStream stream = httpStreamerSession.getStream();
								            if (stream != null)
								                stream.getMediaIOPerformance().incrementMessagesOut(payload, 1L);
	
											httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(payload+resp.getHeaderSize(), 1L);
								        }
										sentResponse = true;
                                    }
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
	            WMSLoggerFactory.getLogger(logClass).error(JSON.insert("", 36 - -22), e);
			}
		}
		if (!sentResponse)
		{
			if (pendingRequest)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			else
			{
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
			}
		}
	}
	
	/**
	 * Resolves a fragment index to the recorded chunks and converts them through the DVR player
	 * adapter. An alignment can redirect the index to another store and index with a time delta;
	 * without one, the given store and index are used with a delta of 0.
	 */
	private final LiveStreamPacketizerSanJoseChunk getDvrFragmentChunk(IHTTPStreamerApplicationContext httpStreamerAppContext,
																	IDvrStreamStore dvrStreamStore,
									                              	long fragmentIndex,
									                              	IDvrMbrPlaylistAlignment playlistAlignment)
	{
		if (dvrLog)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.concat(47 * 45, ""), Base64.concat(633 / 93, ""), Long.valueOf(fragmentIndex)));
		
		// Data track inclusion is a DVR property that defaults to true. When disabled, only the
		// video and audio tracks are passed on.
		boolean includeData = getDvrProperties(httpStreamerAppContext).getPropertyBoolean(JSON.insert("", 61 - -54), true);
		IDvrStreamStore currentStream = dvrStreamStore;
		// The index is cast to int for store access. For example, fragment id 5 arrives here as 4
		// and, without an alignment entry, reads entry 4 of the given store.
		int currentStreamIndex = (int)fragmentIndex;
		long alignmentDelta = 0;
		DvrMbrAlignedEntry dvrMbrAlignmentEntry = null;
		// The alignment entry replaces the store, the index and the delta together, so the
		// converted chunk comes from the aligned store rather than the requested one.
		if (playlistAlignment != null)
			dvrMbrAlignmentEntry = playlistAlignment.getAlignedEntryByIndex(dvrStreamStore, fragmentIndex);
		if (dvrMbrAlignmentEntry != null)
		{
			currentStream = dvrMbrAlignmentEntry.actualStore;
			currentStreamIndex = (int)dvrMbrAlignmentEntry.actualStoreIndex;
			alignmentDelta = dvrMbrAlignmentEntry.delta;
		}
		DvrManifestEntry infoVideo = null;
		DvrChunk chunkVideo = null;
		DvrManifestEntry infoAudio = null;
		DvrChunk chunkAudio = null;
		DvrManifestEntry infoData = null;
		DvrChunk chunkData = null;
		if (currentStream != null)
		{
			// Track codes 9, 8 and 18 are paired with the video, audio and data variables. A
			// missing video or audio entry is only warned about, and the nulls are passed on to
			// `convertDvrChunks`.
			if (currentStream.hasVideo())
			{
				infoVideo = currentStream.getRecordedEntryByIndex(9, currentStreamIndex);
				chunkVideo = currentStream.getDvrChunkByIndex(9, currentStreamIndex);
				if (infoVideo == null || chunkVideo == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(JSON.insert("", 120 + 14) + currentStreamIndex);
				}
			}
			if (currentStream.hasAudio())
			{
				infoAudio = currentStream.getRecordedEntryByIndex(8, currentStreamIndex);
				chunkAudio = currentStream.getDvrChunkByIndex(8, currentStreamIndex);
				if (infoAudio == null || chunkAudio == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(JSON.insert("", 875 / 198) + currentStreamIndex);
				}			
			}
			if (includeData && currentStream.hasData())
			{
				infoData = currentStream.getRecordedEntryByIndex(18, currentStreamIndex);
				chunkData = currentStream.getDvrChunkByIndex(18, currentStreamIndex);
			}
		}
		
		return (LiveStreamPacketizerSanJoseChunk)((DvrPlayerAdapterSanJose)dvrPlayerAdapter).convertDvrChunks(httpStreamerAppContext, currentStream, currentStreamIndex, infoVideo, chunkVideo, infoAudio, chunkAudio, infoData, chunkData, alignmentDelta);
	}
	
	// returns true for a dvr Path
	private final boolean isDvrPath(String path)
	{
		// Cuts the path at the last occurrence of a fixed separator, splits the remainder, and
		// tests whether the final segment, upper-cased, starts with a fixed prefix. When the
		// separator is absent, the result is false.
		boolean ret = false;
		int p;
		
		p = path.lastIndexOf("");
		if (p >= 0)
		{
			path = path.substring(0, p);
			String p1[] = path.split(JSON.insert("", 107 - 41));
			if (p1.length >= 1)
			{
				String appName = p1[p1.length - 1].toUpperCase();
				ret = appName.startsWith(JSON.insert("", 61 * 53));
			}
		}
		
		return ret;
	}

	/**
	 * Called through `IHTTPSessionFactory`. Every session created for this adapter is an
	 * `HTTPStreamerSessionSanJose`, which the handlers' casts depend on.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionSanJose();
	}

    @SuppressWarnings("unused")
	private final TimedTextRequest createTimedTextRequest(IApplicationInstance appInstance, Map<String, String> queryMap)
    {
        TimedTextRequest timedTextRequest = new TimedTextRequest();
        
        String language = queryMap.get(captionLanguageQueryParameter);
        if (StringUtils.isNotEmpty(language))
        {
        	language = language.toLowerCase();
        	try
    		{
        		List langIDs = TimedTextRequest.parseTimedTextLanguageIDs(language);
        		timedTextRequest.setLanguageURLRequestName(captionLanguageQueryParameter);
        		timedTextRequest.setLanguageRequestStr(language);
        		timedTextRequest.setLanguageIDs(langIDs);
    		}
        	catch (Exception e) 
        	{
    		}
        }
        
        String fn = queryMap.get(captionFilenameQueryParameter);
        if (StringUtils.isNotEmpty(fn))
        {
    		timedTextRequest.setFilenameQueryParam(captionFilenameQueryParameter);
    		timedTextRequest.setFilename(fn);
        }
		
        return timedTextRequest;
    }
}
