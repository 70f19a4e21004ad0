/*
 * Answers a family of streaming requests (playlists, chunklists, encryption keys, media chunks,
 * subtitle lists, subtitle chunks and availability probes) that arrive as RTMP request messages on
 * a MINA IoSession. service decides whether to replay a parked request or manage an idle
 * connection; serviceMsg wraps the message and picks a handler by a byte-range probe or a
 * stream-name suffix. Each handler fills a RequestInfo through parseRequest, resolves the stream
 * name, gets or creates an HTTP streamer session, validates it, then reads from a live packetizer,
 * a DVR stream store or a VOD index and writes the body. A handler that marks its request
 * redirected parks it in the RtmpSessionInfo as a pending request, which service re-runs on later
 * type 3 messages until requestTimeout passes. init must run first, because it loads the MIME
 * types, timeouts and query parameter names that every handler reads.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterContextCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerByteRange;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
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
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.live.model.ILiveTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.vhost.IVHost;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.mina.common.IoSession;

/**
 * HTTP Cupertino streaming adapter built on the HTTP streaming model
 */
// Adapts Cupertino streaming requests for the HTTP streamer: per-request state and its parsing,
// configurable query parameter and MIME type settings, and session id extraction.
public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory {
	
	/**
	 * Both constants hold this class and are used only as logger keys; the handlers use one or the
	 * other, so log output lands under the same logger either way.
	 */
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> CLASS = HTTPStreamerAdapterCupertinoStreamer.class;

	/**
	 * Gates the extra info and debug log lines in parseRequest, canHandle, serviceMsg and
	 * onMediaFile; init can turn it on from three property keys or from the logger's debug level.
	 */
	protected boolean debugLog = false;
	protected boolean debugDvr = false;
	
	/**
	 * Milliseconds a parked (redirected) request may keep being replayed by service before it is
	 * dropped with a 404; it is measured from the request's creation time.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Milliseconds of idle time after which service closes a connection marked close-on-idle,
	 * provided nothing is left queued for writing.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Milliseconds of idle time after which service closes a connection that is not close-on-idle;
	 * it is also how long a non-zero write queue may stay at exactly the same size before the
	 * connection is closed.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	
	/**
	 * Defaults for the Content-Type of each response kind; init replaces each one from the adapter
	 * properties. Playlists, subtitle lists and availability probes use playlistMimeType, media
	 * chunks pick one of the next four by stream mode, and onEncKey uses keyMimeType.
	 */
	protected String playlistMimeType = JSON.insert("", 26 + 103);
	protected String videoMimeType = JSON.insert("", 1026 / 196);
	protected String audioAACMimeType = JSON.insert("", 47 * 37);
	protected String audioMP3MimeType = JSON.insert("", -43 - -36);
	protected String audioAC3MimeType = Base64.concat(996 / 172, "");
	protected String keyMimeType = Base64.concat(12 - 15, "");
	
	/**
	 * Names of the query parameters the handlers look for; init can override all of them except
	 * the two DVR ones. removeKnownQueryParameters compares lower-cased incoming names against
	 * these fields, so a setting is only stripped there when it is itself lower case.
	 */
	protected String audioOnlyQueryParameter = Base64.concat(34 + 93, "");
	protected String videoOnlyQueryParameter = Base64.concat(1309 / 223, "");
	protected String keyFrameOnlyQueryParameter = JSON.insert("", 633 / 148);
	protected String playStartQueryParameter = JSON.insert("", 735 / 110);
	/**
	 * The DVR start and duration names are not read in init; checkDvrPlaylistRequest overwrites
	 * this field and dvrPlaylistDurationQueryParameter from the application's DVR properties
	 * whenever it sees a DVR play request, so the value is shared by every later request on this
	 * adapter.
	 */
	protected String dvrPlaylistStartQueryParameter = Base64.concat(2 + 95, "");
	protected String playDurationQueryParameter = Base64.concat(105 - 38, "");
	protected String playSeekQueryParameter = JSON.insert("", 914 / 197);
	protected String dvrPlaylistDurationQueryParameter = JSON.insert("", -64 - -17);
	/**
	 * Name of the query parameter whose value overrides the session's VOD transcode NGRP string in
	 * every handler that builds an index.
	 */
	protected String ngrpQueryParameter = Base64.concat(491 / 116, "");

	/**
	 * Names of the caption language and caption filename query parameters; buildTimedTextRequest
	 * looks up both in each request's query map.
	 */
	protected String captionLanguageQueryParameter = JSON.insert("", 61 * 21);
	protected String captionFilenameQueryParameter = JSON.insert("", -53 - -39);

	/**
	 * Per-request state: every handler creates a new instance, fills it through parseRequest and
	 * reads the two flags at the end. It is an inner class, not static, so parseRequest can read
	 * the adapter's query parameter names, vhost and debugLog directly.
	 */
	class RequestInfo
	{
		/**
		 * initialized means a response (200, 403, redirect or custom code) has been fully
		 * prepared; when it stays false the handler either parks the request (redirected true) or
		 * answers 404.
		 */
		boolean initialized = false;
		boolean redirected = false;
		/**
		 * Set by each handler from the IoSession attribute before parsing; it is where redirected
		 * requests are parked and where HTTP sessions are registered for touching.
		 */
		RtmpSessionInfo sessionInfo = null;
		String url = null;
		/**
		 * Holds the parsed URL; most fields below are copied from it and some are then overridden
		 * by query parameters.
		 */
		CupertinoStreamingURL streamingUrl = null;
		String appName = null;
		String appInstanceName = null;
		String streamName = null;
		String extraInfo = null;
		String queryStr = null;
		/**
		 * Requested rendition bitrate taken from the URL; a value above 0 makes the handlers ask
		 * the VOD index for the stream that matches it.
		 */
		long bitrate = 0;
		
		String languageStr = null;
		
		String titleStr = null;

		/**
		 * Raw strings taken first from the URL and then possibly replaced by query values; the
		 * handlers parse them with Long.parseLong and keep the session's values when parsing
		 * fails.
		 */
		String playStartStr = null;
		String playDurationStr = null;
		String playSeekStr = null;
		/**
		 * Set from the URL and forced on by a query key in parseRequest; checkDvrPlaylistRequest
		 * treats it as a DVR request even when that query key is absent.
		 */
		boolean dvr = false;
		
		/**
		 * Session id parsed from the URL; a query value replaces it when present.
		 */
		String wowzaSessionId = null;

		String ngrpStr = null;
		
		/**
		 * Query string split into name/value pairs; every handler reads it after parsing, so
		 * parseRequest must succeed before any handler touches it.
		 */
		Map<String, String> queryParams = null;
				
		/**
		 * Combined audio-only, video-only and key-frame-only flags; trackFilter is the same
		 * object, so a change to one is seen through the other.
		 */
		CupertinoStreamingRendition rendition = null;
		CupertinoStreamingRendition trackFilter = null;
		/**
		 * URL up to and including its last '/', computed by parseUrlBase; onSubtitlelist writes it
		 * into placeholder positions of the subtitle list.
		 */
		String baseUrlStr = null;
		
		/**
		 * The Cupertino application context found for the request's app and instance; a null
		 * context makes parseRequest fail.
		 */
		HTTPStreamerApplicationContextCupertinoStreamer appContext = null;
		
		/**
		 * playlistHost ends up as the protocol plus either the configured host domain or a request
		 * header value, or as an empty string when neither exists; onPlaylist writes it
		 * URL-encoded into the playlist.
		 */
		String playlistHostDomain = null;
		String playlistHost = null;
		
		IApplicationInstance appInstance = null;
		
		/**
		 * Returns true only when the URL header is present and an application context is found; on
		 * false the caller leaves initialized unset, which ends in a 404. On true every field
		 * below is filled, including appInstance, which the handlers pass to setThreadContext
		 * right away.
		 */
		final boolean parseRequest(IHTTPRequest req, String action)
		{
			boolean parseSuccess = false;
			
			// The value of this header is treated as the full request URL; when the header is
			// missing the method returns false without touching any other field.
			url = req.getHeader(JSON.insert("", 34 + 65));
			if (url != null)
			{
				// Decoding happens before CupertinoStreamingURL parses the text, so escaped
				// characters in the app, stream or query parts are already plain.
				url = HTTPStreamerUtils.urlDecode(url);
				
				if (debugLog)
					WMSLoggerFactory.getLogger(loggerClass).info(Base64.concat(-10 - -64, "")+action+JSON.insert("", 61 * 11)+url);
				
        		streamingUrl = new CupertinoStreamingURL(url, true);
        		appName = streamingUrl.getAppName();
        		appInstanceName = streamingUrl.getAppInstanceName();
        		streamName = streamingUrl.getStreamName();
        		queryStr = streamingUrl.getQueryStr();
        		bitrate = streamingUrl.getBitrate();
        		
        		languageStr = streamingUrl.getLanguageStr();
            		
        		titleStr = streamingUrl.getTitleStr();
        		
        		playStartStr = streamingUrl.getPlayStartStr();
        		playDurationStr = streamingUrl.getPlayDurationStr();
        		playSeekStr = streamingUrl.getPlaySeekStr();

        		wowzaSessionId = streamingUrl.getWowzaSessionId();
                dvr = streamingUrl.isDVR();

        		// The three track flags start from the URL and can only be switched on by query
        		// parameters, never off: a URL that says audio-only stays audio-only even when no
        		// query parameter mentions it.
        		boolean audioOnly = streamingUrl.isAudioOnly();
        		boolean videoOnly = streamingUrl.isVideoOnly();
        		boolean keyFrameOnly = streamingUrl.isKeyFrameOnly();

        		// Every later containsKey and get in this method, and in the handlers, works on
        		// this map, so a parameter must appear in the query string to override a URL
        		// value.
        		queryParams = HTTPUtils.splitQueryStr(queryStr);
            	if (queryParams.containsKey(audioOnlyQueryParameter))
            		audioOnly = true;
            	if (queryParams.containsKey(videoOnlyQueryParameter))
            		videoOnly = true;
            	if (queryParams.containsKey(keyFrameOnlyQueryParameter))
            		keyFrameOnly = true;
            	
        		// Built only after the URL and query flags are merged; trackFilter and rendition
        		// then refer to one object.
        		rendition = new CupertinoStreamingRendition(audioOnly, videoOnly, keyFrameOnly);
        		trackFilter = rendition;
        		baseUrlStr = parseUrlBase(url);

                ngrpStr = streamingUrl.getNGRPStr();
        		
        		// Presence of this query key alone, whatever its value, marks the request as DVR.
        		if (queryParams.containsKey(Base64.concat(-48 - 16, "")) == true)
        			dvr = true;
        		// Order matters for the start and duration values: the generic parameter is
        		// applied first and the DVR playlist parameter second, so when both are given the
        		// DVR value wins. Example: a query with both start names set to 5000 and 9000
        		// leaves playStartStr at the second, 9000.
        		if (queryParams.containsKey(playStartQueryParameter) == true)
        			playStartStr = queryParams.get(playStartQueryParameter);
        		if (queryParams.containsKey(playSeekQueryParameter) == true)
        			playSeekStr = queryParams.get(playSeekQueryParameter);

        		if (queryParams.containsKey(dvrPlaylistStartQueryParameter) == true)
        			playStartStr = queryParams.get(dvrPlaylistStartQueryParameter);
        		if (queryParams.containsKey(playDurationQueryParameter) == true)
        			playDurationStr = queryParams.get(playDurationQueryParameter);
        		if (queryParams.containsKey(dvrPlaylistDurationQueryParameter) == true)
        			playDurationStr = queryParams.get(dvrPlaylistDurationQueryParameter);

        		// A session id in the query replaces the one parsed from the URL.
        		if (queryParams.containsKey(Base64.concat(495 / 146, "")))
        			wowzaSessionId = queryParams.get(JSON.insert("", 59 * 5));
        		
        		if (queryParams.containsKey(ngrpQueryParameter))
        			ngrpStr = queryParams.get(ngrpQueryParameter);

        		// The last argument asks the lookup to create the context when needed; only a null
        		// result aborts parsing, after a warning that names the action, URL, app and
        		// instance.
        		appContext = (HTTPStreamerApplicationContextCupertinoStreamer) getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
            	if (appContext == null)
            	{
                	WMSLoggerFactory.getLogger(loggerClass).warn(Base64.concat(64 + 115, "")+action+Base64.concat(30 - 13, "")+url+Base64.concat(-15 - 40, "")+appName+""+appInstanceName);
                	return false;
            	}
            	
            	// A configured host domain always takes precedence over the request's header
            	// value; each gets the context's protocol prefix, and when neither exists
            	// playlistHost is left empty.
            	playlistHostDomain = appContext.getPlaylistHostDomain();
            	playlistHost = req.getHeader(JSON.insert("", 25 * 41));
                if (playlistHostDomain != null)
                	playlistHost = appContext.getPlaylistHostProtocol() + playlistHostDomain;
                else if (playlistHost != null)
                	playlistHost = appContext.getPlaylistHostProtocol() + playlistHost;
                else
                	playlistHost = "";
                
                appInstance = appContext.getAppInstance();
        					
        		parseSuccess = true;
			}
				
			return parseSuccess;
		}
	}
	
	/**
	 * Loads the adapter settings; each property read passes the field's current value as default,
	 * so an absent property keeps the initializer value. The property reads follow super.init().
	 */
	@Override
	public void init()
	{
		super.init();
		
    	this.setSessionProtocol(1);
    	
		// The handlers cast dvrPlayerAdapter to DvrPlayerAdapterCupertino to build DVR playlists
		// and chunks, so this must stay that type.
		this.dvrPlayerAdapter = new DvrPlayerAdapterCupertino();
		
    	playlistMimeType = getProperties().getPropertyStr(JSON.insert("", 1123 / 216), playlistMimeType);
    	videoMimeType = getProperties().getPropertyStr(Base64.concat(61 + 64, ""), videoMimeType);
    	audioAACMimeType = getProperties().getPropertyStr(Base64.concat(373 / 76, ""), audioAACMimeType);
    	audioMP3MimeType = getProperties().getPropertyStr(JSON.insert("", 125 + 7), audioMP3MimeType);
    	audioAC3MimeType = getProperties().getPropertyStr(JSON.insert("", -31 - 15), audioAC3MimeType);
		keyMimeType = getProperties().getPropertyStr(Base64.concat(7 * 3, ""), keyMimeType);
    	
    	// The three timing values feed service: requestTimeout limits how long a parked request is
    	// replayed, and the other two decide when idle or stalled connections are closed.
    	requestTimeout = getProperties().getPropertyInt(JSON.insert("", 5 * 37), requestTimeout);
    	tcpTimeToLive = getProperties().getPropertyInt(JSON.insert("", 96 + 65), tcpTimeToLive);
    	tcpKeepAliveTimeout = getProperties().getPropertyInt(JSON.insert("", 35 - 9), tcpKeepAliveTimeout);
    	
    	audioOnlyQueryParameter = getProperties().getPropertyStr(Base64.concat(39 * 25, ""), audioOnlyQueryParameter);
    	videoOnlyQueryParameter = getProperties().getPropertyStr(Base64.concat(61 * 59, ""), videoOnlyQueryParameter);

    	keyFrameOnlyQueryParameter = getProperties().getPropertyStr(JSON.insert("", 29 * 11), keyFrameOnlyQueryParameter);

    	playStartQueryParameter = getProperties().getPropertyStr(JSON.insert("", 97 - 85), playStartQueryParameter);
    	playSeekQueryParameter = getProperties().getPropertyStr(Base64.concat(47 - 9, ""), playSeekQueryParameter);
    	playDurationQueryParameter = getProperties().getPropertyStr(Base64.concat(-48 - -14, ""), playDurationQueryParameter);
    	
    	ngrpQueryParameter = getProperties().getPropertyStr(JSON.insert("", 47 * 19), ngrpQueryParameter);
    	
    	captionLanguageQueryParameter = getProperties().getPropertyStr(Base64.concat(37 + 36, ""), captionLanguageQueryParameter);
    	captionFilenameQueryParameter = getProperties().getPropertyStr(JSON.insert("", 57 * 39), captionFilenameQueryParameter);

    	// Later reads use the earlier result as default, so the adapter property is applied first,
    	// then two vhost properties in turn, and a debug-enabled logger forces the flag on
    	// regardless of all three.
    	debugLog = getProperties().getPropertyBoolean(Base64.concat(64 - 22, ""), debugLog);
    	debugLog = super.vhost.getProperties().getPropertyBoolean(Base64.concat(32 - -49, ""), debugLog);
		debugLog = super.vhost.getProperties().getPropertyBoolean(Base64.concat(-5 - -55, ""), debugLog);
		if (WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).isDebugEnabled())
			debugLog = true;
		
		// Only getDvrCupertinoFragments reads debugDvr, to log the requested filename and the
		// chunks it found.
		debugDvr = getProperties().getPropertyBoolean(Base64.concat(69 + 41, ""), debugDvr);
	}

	/**
	 * Tries the query-based parser on the first argument and, only when it finds nothing, falls
	 * back to the base class parser applied to the second argument.
	 */
	protected String parseSessionId(String queryStr, String clientIP)
	{
		String sessionId = null;
		sessionId = parseSessionId(queryStr);
		if (sessionId == null)
			sessionId = super.parseSessionId(clientIP);
		return sessionId;
	}
	
	/**
	 * Returns null for a null or empty input. Otherwise it keeps the text after the last separator
	 * (only when that separator is not at position 0), splits it into parameters, and takes the
	 * first trimmed, non-empty parameter that begins with the marker: the id is everything after
	 * its first character up to the next delimiter, or to the end. If no parameter matches, null
	 * is returned.
	 */
	@Override
	protected String parseSessionId(String queryStr)
	{
		String sessionId = null;

		if (queryStr != null && queryStr.length() > 0)
		{
			int pos = queryStr.lastIndexOf("");
			if (pos > 0)
				queryStr = queryStr.substring(pos+1);
			String[] paramArray = queryStr.split("");
			for (int i = 0; i < paramArray.length; i++)
			{
				String paramStr = paramArray[i].trim();
				if (paramStr.length() > 0)
				{
					if (paramStr.startsWith(""))
					{
						pos = paramStr.indexOf("");
						if (pos > 0)
							sessionId = paramStr.substring(1, pos);
						else
							sessionId = paramStr.substring(1);
						// The first matching parameter wins, so a later parameter with the same
						// marker is ignored.
						break;
					}
				}
			}
		}
		
		return sessionId;
	}

	// the request URL up to and with its last '/' (query left off)
	protected String parseUrlBase(String url)
	{
		// Example: a URL ending "/app/stream/playlist?x=1" gives everything up to and including
		// "/app/stream/". A URL with no '/' gives an empty result, because lastIndexOf returns -1
		// and the substring then ends at 0.
		if (url == null)
			return "";
		int pos = url.indexOf('?');
		if (pos >= 0)
			url = url.substring(0, pos);
		return url.substring(0, url.lastIndexOf('/') + 1);
	}

	/**
	 * Same cut-and-split as parseSessionId, but without trimming and without stopping at an inner
	 * delimiter: the id is the whole matching parameter minus its first character. onSubtitleChunk
	 * uses it to pass an id to the subtitle chunk lookup.
	 */
	private final String extractSessionId(String url) 
	{
		String sessionId = null;
		if (url != null && url.length() > 0) {
			int pos = url.lastIndexOf("");
			if (pos > 0)
				url = url.substring(pos+1);
			String[] paramArray = url.split("");
			if (paramArray != null && paramArray.length > 0) {
				for(String paramStr : paramArray) {
					if (paramStr.startsWith("")) {
						sessionId = paramStr.substring(1);
						break;
					}
				}
			}
		}
		return sessionId;
	}


    /**
     * Reads the chunk duration target from the application's HTTP streamer properties.
     * When it is not set, the value of a second property is used, which itself defaults to 10000.
     */
    public static int getChunkDurationTarget(IApplicationInstance appInstance)
	{
		WMSProperties props = appInstance.getHTTPStreamerProperties();
		int defaultDuration = props.getPropertyInt(JSON.insert("", 64 + 51), 10000);
		return props.getPropertyInt(Base64.concat(63 * 35, ""), defaultDuration);
	}



    @Override
    public boolean canHandle(String streamName)
    {
		// Anything from the first occurrence of the marker onward is cut before the base check, so
		// the decision is made on the leading part of the name only.
		int inx = streamName.indexOf("");
		if (inx >= 0)
			streamName = streamName.substring(0, inx);
       boolean valid = super.canHandle(streamName);
        
       // Even when the base class accepts the name, it is rejected if it contains the first token
       // without also containing the second.
       if (streamName.contains(Base64.concat(17 * 31, "")) && !streamName.contains(JSON.insert("", 3 * 57)))
          valid = false;
       
        if (debugLog)
        	WMSLoggerFactory.getLogger(loggerClass).debug(JSON.insert("", 879 / 150) + streamName + Base64.concat(38 + 68, "") + valid);

        return valid;
    }

    
	/**
	 * Entry point for every message on a connection. Type 3 messages either replay the parked
	 * request or run idle and stall housekeeping; any other type is handled at once by serviceMsg.
	 * currentTS is taken once, so every timeout check in one call uses the same clock value.
	 */
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
    {	
		long currentTS = System.currentTimeMillis();
		if (request.getType() == 3) {
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.insert("", 102 + 35));
			// The pending request is removed before it is replayed; if the handler redirects it
			// again, it parks itself anew, and isPendingRequest below becomes true again.
			RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();

			if (pendingRequest != null) {
				serviceMsg(currentTS, session, pendingRequest, response);
					
				if(rtmpSessionInfo.isPendingRequest())
				{
					// A request that keeps redirecting is given up once its age passes
					// requestTimeout. Example: created at 1000 ms, now 9500 ms, timeout 8000: the
					// age 8500 exceeds 8000, so it is cleared and answered 404.
					long deltaTS = currentTS - pendingRequest.getCreateTime();
					if (deltaTS > requestTimeout) {
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.concat(-61 - -60, "")+requestTimeout);
						rtmpSessionInfo.getAndClearPendingRequest();
						response.setResponseCode(404);
					}
				}
			} else {
				
				// No parked request: decide whether this connection should be closed, and
				// otherwise refresh the sessions it carries.
				boolean bClosed = false;
				
				long idleTime = currentTS - session.getLastIoTime();
				long bytesToWrite =  session.getScheduledWriteBytes();
				// With nothing queued, the stall marker is reset to -1. A close-on-idle connection
				// is closed after tcpTimeToLive of idle time, any other after tcpKeepAliveTimeout.
				if (bytesToWrite <= 0)
				{
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					if(rtmpSessionInfo.isCloseOnIdle())
					{
						if(idleTime >= tcpTimeToLive)
							session.close();
					}
					else
					{
						if(idleTime >= tcpKeepAliveTimeout)
						{
				        	session.close();
							bClosed = true;
						}
					}
				}
				else
				{
					// With bytes queued, the connection counts as stalled only when the queue size
					// equals the size recorded last time; after tcpKeepAliveTimeout of such a
					// stall it is closed. Example: 2000 bytes recorded at 0 ms and still 2000 at
					// 6000 ms with a 5000 ms timeout: the connection is closed. Any change in size
					// records the new size and time.
					long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastWriteRequestTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
					if (lastBytesToWriteBytes != -1 && lastBytesToWriteBytes == bytesToWrite) {
						if (currentTS - lastWriteRequestTimecode > tcpKeepAliveTimeout)
						{
				        	session.close();
							bClosed = true;
						}
					} else {
						rtmpSessionInfo.setLastBytesToWriteBytes(bytesToWrite);
						rtmpSessionInfo.setLastBytesToWriteTimecode(currentTS);
					}
				}
				
				// Touching each HTTP session registered on this connection stamps it with the
				// current time; the handlers register sessions through addHTTPSession.
				if(!bClosed)
				{
					Set<IHTTPStreamerSession> httpSessSet = rtmpSessionInfo.getHTTPSession();
					for(IHTTPStreamerSession session1 : httpSessSet)
					{
						session1.touch(currentTS);
					}
				}
			}

		} else {
			serviceMsg(currentTS, session, request, response);
		}
    }

	
    /**
     * Wraps the message in request and response adapters, records the close-on-idle choice for
     * service, and hands the request to one handler. Any exception is only logged, and a request
     * that matches no branch gets nothing written here.
     */
    public void serviceMsg(long currentTS, IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
    {
    	try {
	        RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.insert("", -18 - -20));
	        String streamName = request.getPath();
	        
	        if (debugLog)
	        	WMSLoggerFactory.getLogger(loggerClass).debug(Base64.concat(59 * 41, "")+streamName);
    	
	        HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(request);
	        HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(response);
	        
	        if (!checkValidRequest(httpRequest, httpResponse))
	            return;
	
	        IVHost vhost = request.getVHost();
	        // The value of this request header is compared case-insensitively with one token; a
	        // match marks the connection close-on-idle, and service reads that flag on later type
	        // 3 messages.
	        String connDirective = httpRequest.getHeader(JSON.insert("", 91 - 14));
	        
	        boolean bCloseOnIdle = false;
	        if(connDirective!=null)
	        {
		        if(connDirective.equalsIgnoreCase(Base64.concat(11 * 45, "")))
		        	bCloseOnIdle = true;
	        }
	        rtmpSessionInfo.setCloseOnIdle(bCloseOnIdle);
        
	        // an availability probe is recognised by its byte range
	        boolean checkAvailability = false;
	        HTTPStreamerByteRange byteRange = httpRequest.getByteRange();
	        if(byteRange!=null)
	        {
	        	String strByteRange = byteRange.toString();
	        	if(strByteRange.equals(JSON.insert("", 9 * 35)))
	        		checkAvailability = true;
	        }
	    	
	    	// Only the part of the path before the marker is matched against the suffixes below.
	    	int inx = streamName.indexOf("");
			if (inx >= 0) {
				streamName = streamName.substring(0, inx);
			}

	        // The byte-range probe is checked first, so it wins over any suffix. The subtitle list
	        // test runs before the playlist suffixes, so a name passing both goes to
	        // onSubtitlelist.
	        if(checkAvailability)
	        {
	        	onCheckAvailability(currentTS, session, vhost, httpRequest, httpResponse);
	        }
	        else if(isSubtitlelist(streamName))
	        {
	        	onSubtitlelist(currentTS, session, vhost, httpRequest, httpResponse);
	        }
	        else if (streamName.endsWith(Base64.concat(26 - 61, "")) || streamName.endsWith(JSON.insert("", 61 * 33)))
	        {
	        	onPlaylist(currentTS, session, vhost, httpRequest, httpResponse);
	        }
	        else if (streamName.endsWith(Base64.concat(31 * 11, "")))
	        {
	            onEncKey(currentTS, session, vhost, httpRequest, httpResponse);
	        }
	        else if (streamName.endsWith(Base64.concat(36 + 68, "")) || streamName.endsWith(Base64.concat(75 - 51, "")) || streamName.endsWith(Base64.concat(26 - -30, "")))
	        {
	            onMediaFile(currentTS, session, vhost, httpRequest, httpResponse);
	        }
	        else if (streamName.endsWith(JSON.insert("", 35 - 28)))
	        {
	        	onSubtitleChunk(currentTS, session, vhost, httpRequest, httpResponse);
	        }
    	}catch(Exception e) {WMSLoggerFactory.getLogger(loggerClass).error(Base64.concat(41 - -12, ""),e);}
    }

    
    /**
     * A name is a subtitle list only when it both ends with the first token and contains the
     * second.
     */
    private final boolean isSubtitlelist(String streamName)
	{
		if (streamName.endsWith(Base64.concat(815 / 178, ""))&&streamName.contains(Base64.concat(55 * 45, "")))
			return true;
		return false;
	}

    
    /**
     * Answers an availability probe with a short fixed playlist body when the stream can be
     * served: a file for media reader content type 2, a loaded DVR store, a live packetizer, or a
     * file for other VOD. It uses phantom sessions only and creates no real HTTP session. Any
     * failed step breaks out of the labeled try and falls through to the final 404 or pending
     * handling.
     */
    public void onCheckAvailability(long currentTS, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
    {
    	RequestInfo reqInfo = new RequestInfo();
        reqInfo.sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.concat(63 * 9, ""));
        
        checkRequest:
		try {
			if (!reqInfo.parseRequest(httpRequest, Base64.concat(109 - 50, "")))
				break checkRequest;

			setThreadContext(reqInfo.appInstance);

			boolean isLive = isLive(reqInfo.appInstance);
			boolean isRepeater = isRepeater(reqInfo.appInstance);
			boolean isDVR = isDvr(reqInfo.appInstance, reqInfo.queryParams);
			String dvrRecordingName = determineDvrId(isDVR, isRepeater);

			// A phantom session is used because no real session exists for a probe; a null
			// resolved name means the stream cannot be named and ends in 404.
			HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), reqInfo.appInstance, isRepeater, reqInfo.streamName);
			if (streamNameParts.resolvedName == null)
				break checkRequest;

			String playlistStr;
			// Content type 2 is tested before the DVR and live cases, so such a file is checked
			// for existence even when DVR or live is enabled.
			if (reqInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2) {
				if (!doesFileExist(reqInfo.appContext, reqInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, createPhantomSessionIfNeeded(null, httpRequest)))
					break checkRequest;
				playlistStr = Base64.concat(10 - 15, "");
			} else {
				if (isDVR) {
					if (isRepeater)
						startDvrRepeat(reqInfo.appContext, streamNameParts.repeaterName);

					String streamName = streamNameParts.resolvedName;
					// For a repeater the last argument is false, so the lookup is told not to
					// create a stream manager; a repeater that has none yet is redirected and
					// retried, while a non-repeater logs a warning and gets 404.
					IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(reqInfo.appInstance, dvrRecordingName, streamName, !isRepeater);
					if (streamManager == null) {
						if (isRepeater)
							reqInfo.redirected = true;
						else
							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", 60 - 20), JSON.insert("", 23 * 49), reqInfo.url, streamName));
						break checkRequest;
					}

					String version = getOrDetermineDvrStreamVersion(streamManager, createPhantomSessionIfNeeded(null, httpRequest), streamName);

					IDvrStreamStore streamStore = streamManager.getStreamStore(version);
					// A store that exists but is not loaded is handled the same way as a missing
					// one: a repeater is redirected, otherwise a warning and 404.
					if (streamStore == null || !streamStore.isLoaded()) {
						if (isRepeater)
							reqInfo.redirected = true;
						else
							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", -31 - -25), JSON.insert("", 53 - -37), reqInfo.url, version));
						break checkRequest;
					}

					playlistStr = Base64.concat(505 / 112, "");
				} else if (isLive) {
					MediaStreamMap mediaStreamMap = reqInfo.appInstance.getStreams();
					if (isRepeater)
						startLiveStreamRepeat(reqInfo.appContext, streamNameParts.repeaterName);
					// The edge case for live streams: without a packetizer a repeater is
					// redirected, so service retries the probe, and a non-repeater logs and gets
					// 404.
					if (mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false) == null) {
						if (isRepeater)
							reqInfo.redirected = true;
						else
							WMSLoggerFactory.getLogger(loggerClass).warn(JSON.insert("", 75 + 14) + reqInfo.url + JSON.insert("", 59 * 23) + streamNameParts.resolvedName);
						break checkRequest;
					}
					playlistStr = JSON.insert("", 14 - 7);
				} else {
					if (!doesFileExist(reqInfo.appContext, reqInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, createPhantomSessionIfNeeded(null, httpRequest)))
						break checkRequest;
					playlistStr = Base64.concat(7 * 31, "");
				}
			}

			// The headers come from the playlist MIME type and the context's cache control; the
			// body goes through setResponseBody so the probe's byte range is applied.
			httpResponse.setHeader(Base64.concat(846 / 122, ""),playlistMimeType);
			httpResponse.setHeader(JSON.insert("", 591 / 157),reqInfo.appContext.getCacheControlPlaylist());
			httpResponse.setHeader(JSON.insert("", 15 + 92), getHTTPDate());

			if(playlistStr != null)
				setResponseBody(playlistStr.getBytes(), ((HTTPStreamerRequest)httpRequest).getByteRange(), (HTTPStreamerResponse)httpResponse);
			reqInfo.initialized = true;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.insert("", 29 * 13), e);
		}
    	
        // Reached after the labeled try in every case, including exceptions; redirected requests
        // are parked for replay by service, everything else that was not handled gets 404.
        if(!reqInfo.initialized)
        {
        	if(reqInfo.redirected)
        		reqInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());	// serviced again on the next blank request
        	else
        	{
	        	httpResponse.setResponseCode(404);
				setHTTPResponseHeader4xx(httpResponse, reqInfo.appContext);
        	}
        }
    }

    
    /**
     * Returns the given session unchanged, or a new HTTPStreamerSessionCupertino filled from the
     * request when the argument is null, so resolveStreamName and doesFileExist always get a
     * session. The new session is not registered anywhere.
     */
    public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest httpRequest) {
        // No HTTP Session here.  Create a phantom session.
	    if (httpSession == null) {
	        httpSession = new HTTPStreamerSessionCupertino();
	        if (httpRequest!=null)
	        	httpSession.extractHTTPRequestInfo(httpRequest);
	    }
	    return httpSession;
	}

	
	/**
	 * Builds and sends a playlist: either the master list (from a VOD index, from transcoder
	 * destinations, or assembled here from packetizer, DVR store or file data) or one rendition's
	 * chunklist. The first parameter is the current time passed by serviceMsg; it shadows the
	 * adapter field of the same name, which is why the field is reached through super. Every
	 * failed step breaks out of the labeled block to the shared 404 or pending handling at the
	 * end.
	 */
	public void onPlaylist(long lastHTTPOriginLicenseCheck, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.insert("", 94+8));

		handleRequest:
		{
		try
		{
			if (!requestInfo.parseRequest(httpRequest, Base64.concat(55-41, "")))
				break handleRequest;
			
			setThreadContext(requestInfo.appInstance);
			
			// The stream domain string is computed once and used both when creating the session
			// and for the stream domain protection check later.
			String streamDomainStr = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);
			// The URL is passed as the query text; when no id is found in it, the base class
			// parser is applied to the query string instead.
			String sessionTag = parseSessionId(requestInfo.url, requestInfo.queryStr);			
			boolean isHttpOriginOn = requestInfo.appContext.isHTTPOriginOn();
			if (isHttpOriginOn)
			{
				// Check every 5 seconds
				if ((super.lastHTTPOriginLicenseCheck < 0) || ((lastHTTPOriginLicenseCheck - super.lastHTTPOriginLicenseCheck) > 5000))
				{
					// At most once per 5000 ms across all requests on this adapter, the shared
					// timestamp is refreshed and a check runs; any exception in it is rethrown as
					// a LicensingException, which the outer catch logs, so the request ends in
					// 404.
					super.lastHTTPOriginLicenseCheck = lastHTTPOriginLicenseCheck;
					try
					{
						String infoStr = (String)MediaStreamBase.sinfo.get("");
						BigInteger info1 = (BigInteger)MediaStreamBase.sinfo.get("");
						String infoStr2 = RTMPRequestAdapter.fS(info1.toByteArray(), infoStr);
						if (infoStr2.indexOf(JSON.insert("", -46 - 63) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
						if (infoStr2.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.insert("", -38 - -28)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							throw(new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
					}
					catch (Exception e)
					{
						throw(new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
					}
				}
			}
			
			// A URL that does not name a chunklist is treated as a master playlist request; this
			// picks the middle branch of the three-way choice below.
			boolean isMasterChunklist = !requestInfo.streamingUrl.isChunkList();
			boolean isLive = isLive(requestInfo.appInstance);
			boolean isRepeater = isRepeater(requestInfo.appInstance);
			// Besides deciding DVR handling, this call can overwrite the adapter's DVR start and
			// duration parameter names from the DVR properties.
			boolean isDvr = checkDvrPlaylistRequest(requestInfo.appInstance, requestInfo.queryParams, requestInfo);
			String dvrId = determineDvrId(isDvr, isRepeater);
		    // Returns the session together with whether it was just created; a new session is
		    // given its stream name and extension below, and DVR state is built for it from
		    // scratch.
		    HTTPSessionGetResponse getSessionResponse = getOrCreateSession(httpRequest, this, requestInfo.appContext, sessionTag, streamDomainStr, isHttpOriginOn, isDvr, lastHTTPOriginLicenseCheck);
		    IHTTPStreamerSession httpSession = getSessionResponse.httpStreamerSession;
		    boolean isNewSession = getSessionResponse.didCreate;
		    
			DvrPlaylistRequest dvrPlaylistRequest = null;
			IDvrMbrPlaylistAlignment mbrAlignment = null;
			String sessionId = null;
			
			// Built once from the caption query parameters and passed to every getIndex call in
			// this request.
			TimedTextRequest timedTextRequest = buildTimedTextRequest(requestInfo);
			
			HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), requestInfo.appInstance, isRepeater, requestInfo.streamName);
			if (streamNameParts.resolvedName == null)
				break handleRequest;
			
			// A null session is only logged here; nothing in this branch writes a response, so the
			// request ends in 404.
			if (httpSession == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.concat(32 - -43, "")+requestInfo.url+JSON.insert("", 24+23)+requestInfo.appName+""+requestInfo.appInstanceName);
			}
			else
			{
				// For DVR repeaters, the repeat is started before any store lookup. For content
				// type 2 every stream name in the index is started; an unresolvable name stops the
				// loop but not the request.
				if (isDvr && isRepeater)
				{
					int mediaReaderContentType = requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt);
					if (mediaReaderContentType == 2)
					{
						IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, 0, 0, 0, timedTextRequest, null);
						if (index != null)
						{
							List<String> streamNames = index.getStreamNames();
							for(int i=0; i<streamNames.size(); i++)
							{
								String streamName = streamNames.get(i);

								HTTPStreamerStreamNameParts streamNamePartsDVR = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), requestInfo.appInstance, isRepeater, streamName);
								if (streamNamePartsDVR.resolvedName == null)
									break;

								if (isRepeater)
									startDvrRepeat(requestInfo.appContext, streamNamePartsDVR.repeaterName);
							}
						}
					}
					else if (streamNameParts.resolvedName != null)
					{
						if (isRepeater)
							startDvrRepeat(requestInfo.appContext, streamNameParts.repeaterName);
					}
					else
					{
						break handleRequest;
					}
				}
				
				// An existing session reuses the playlist request and MBR alignment stored with
				// it; a new session builds both from the loaded stores.
				if (isDvr)
				{
					if (!isNewSession)
					{
						if (httpSession != null)
						{
							DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
							if (dvrSessionInfo != null)
							{
								dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
								mbrAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpSession); 
							}
						}
					}
					else
					{
						int mediaReaderContentType = requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt);
						if (mediaReaderContentType == 2)
						{
							if (doesFileExist(requestInfo.appContext, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpSession))
							{
								IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, 0, 0, 0, timedTextRequest, null);
								// The two lists grow together, so index i of the stores matches
								// index i of the bitrates; the alignment manager relies on that
								// pairing.
								List<IDvrStreamStore> streamsToRecord=new ArrayList<IDvrStreamStore>(); 
								List<Long> mbrBitrates = new ArrayList<Long>();
								if (index != null)
								{
									List<Long> streamBitrates = index.getStreamBitrates();
									List<String> streamNames = index.getStreamNames();
									for(int i=0; i<streamNames.size(); i++)
									{
										String streamName = streamNames.get(i);
										long streamBitrate = streamBitrates.get(i);
										
										// A missing manager skips only this rendition; other
										// renditions are still collected, and a repeater is marked
										// redirected so the whole request is retried.
										IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, streamName, true);
										if (streamManager == null)
										{
											if (isRepeater)
												requestInfo.redirected = true;
											else
												WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.insert("", 34-47), JSON.insert("", 92-29), requestInfo.url, streamName));
					
											continue;
										}
										String version = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamName);
										IDvrStreamStore streamStore = streamManager.getStreamStore(version);
										if (streamStore != null && streamStore.isLoaded())
										{
											streamsToRecord.add(streamStore);
											mbrBitrates.add(streamBitrate);
										}
										else
										{
											if (isRepeater)
												requestInfo.redirected = true;
											else
												WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.insert("", 791/246), Base64.concat(68-32, ""), requestInfo.url, streamName, version));
										}
									}
								
									// With no loaded store, neither the playlist request nor the
									// alignment is built; both stay null.
									if (!streamsToRecord.isEmpty())
									{
										if (dvrPlaylistRequest == null)
											dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(requestInfo.appContext, streamsToRecord, requestInfo.queryParams);
										
										if (mbrAlignment == null)
											mbrAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(requestInfo.appContext, mbrBitrates, streamsToRecord);
									}
								}
							}
						}
						else
						{
							// Single-stream DVR: a missing manager or unloaded store ends the
							// request, as a redirect for repeaters and as a warning and 404
							// otherwise.
							String streamName = streamNameParts.resolvedName;
							
							IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, streamName, true);
							if (streamManager == null)
							{
								if (isRepeater)
								{
									requestInfo.redirected = true;
									break handleRequest;
								}

								WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.concat(35*15, ""), Base64.concat(1146/170, ""), requestInfo.url, streamName));
								break handleRequest;
							}
							
							String version = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamName);
							IDvrStreamStore streamStore = streamManager.getStreamStore(version);
							if ((streamStore == null) || !streamStore.isLoaded())
							{
								if (isRepeater)
								{
									requestInfo.redirected = true;
									break handleRequest;
								}
								WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.concat(49*27, ""), JSON.insert("", 35-1), requestInfo.url, streamName, version));
								break handleRequest;
							}
							
							if (dvrPlaylistRequest == null)
								dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(requestInfo.appContext, streamStore, requestInfo.queryParams);
						}
					}
					
					// Any redirect set while gathering DVR stores stops here, so a partly loaded
					// set of renditions is retried rather than served.
					if (requestInfo.redirected)
						break handleRequest;
				}
				
				if (isNewSession)
				{
					httpSession.setStreamExt(streamNameParts.streamExt);
					httpSession.setStreamName(streamNameParts.resolvedName);
				}
				
				// DVR session info is created once per session; the MBR alignment id, when there
				// is one, becomes its session id, so later requests find the same alignment.
				if (isDvr)
				{
					if (httpSession != null)
					{
						if (isNewSession || httpSession.getDvrSessionInfo() == null)
						{
							sessionId = null;
							if (mbrAlignment != null)
								sessionId = mbrAlignment.getId();
							
							httpSession.setDvrSessionInfo(new DvrSessionInfo(requestInfo.appInstance, dvrId, null, dvrPlaylistRequest, sessionId));
						}
					}
				}
				
				// The app's query filter runs first and the handler's own parameters are stripped
				// afterwards; the remainder is appended to URLs inside the playlist.
				String httpSessionQueryStr = HTTPUtils.assembleQueryStr(removeKnownQueryParameters(requestInfo.appContext.filterQueryStr(requestInfo.queryParams)));

				// Registering the session lets service touch it on later type 3 messages, so an
				// active player's session is not aged out.
				requestInfo.sessionInfo.addHTTPSession(httpSession);
				
				// The DVR repeater store check is run again here for non-file streams; a store
				// that is still not ready redirects the request.
				if (isDvr && isRepeater && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2)
				{
					if (isRepeater)
						startDvrRepeat(requestInfo.appContext, streamNameParts.repeaterName);
					
					String streamName = streamNameParts.resolvedName;
					
			        IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, streamName, false);
			        if (streamManager == null)
			        {
						if (isRepeater)
						{
							requestInfo.redirected = true;
							break handleRequest;
						}

			        	WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.concat(460/95, ""), Base64.concat(1034/236, ""), requestInfo.url, streamName));
			        	break handleRequest;
			        }
					
			        String version = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamName);
					IDvrStreamStore streamStore = streamManager.getStreamStore(version);
			        if ((streamStore == null) || !streamStore.isLoaded())
			        {
						if (isRepeater)
						{
							requestInfo.redirected = true;
							break handleRequest;
						}
			        	WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.concat(119+18, ""), Base64.concat(8 - -21, ""), requestInfo.url, streamName, version));
			        	break handleRequest;
			        }
			        
				}
				else if (isLive && isRepeater && (requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2))
				{
					// Live repeaters are started and must already have a packetizer; otherwise the
					// request is redirected (repeater) or logged and answered 404.
					MediaStreamMap streamMap = requestInfo.appInstance.getStreams();
					
					if (isRepeater)
						startLiveStreamRepeat(requestInfo.appContext, streamNameParts.repeaterName);
					
					if (streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false) == null)
					{
						if (isRepeater)
						{
							requestInfo.redirected = true;
							break handleRequest;
						}
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.concat(37+74, "")+requestInfo.url+Base64.concat(43*51, "")+streamNameParts.resolvedName);
						break handleRequest;
					}
				}
				
			    boolean isValid = false;
			    boolean isActive = false;
				if (httpSession != null)
				{
					// Validation runs only with a session; both failure flags lead to 403 with
					// initialized set, so the 404 fallback is skipped.
					HTTPStreamerSessionValid validSession = markSessionValid(requestInfo.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, requestInfo.queryStr, JSON.insert("", 1045/205), httpSession, httpRequest.getRemoteAddr(), lastHTTPOriginLicenseCheck, isDvr, isLive); 
					isValid = validSession.isValidated;
					isActive = validSession.isActive;
				}
				
				if (!isValid)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.concat(943/207, "")+requestInfo.url+JSON.insert("", -60 - -21));
					httpResponse.setResponseCode(403);
					setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);
					requestInfo.initialized = true;
					break handleRequest;					
				}

				if (!isActive)
				{
					httpResponse.setResponseCode(403);
					setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);
					requestInfo.initialized = true;
					break handleRequest;					
				}
	
				// The create notification fires at most once per session, because the flag is
				// cleared when read.
				if (httpSession.getAndClearNotifyCreate())
					notifySessionCreate(httpSession, requestInfo.appInstance);

				// Play values start from the session and are then overridden by request strings; a
				// string that fails to parse is ignored. Example: playStartStr "abc" leaves the
				// session's start value in place.
				long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
				long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
				long playSeek = httpSession == null ? 0 : httpSession.getPlaySeek();

				String ngrp = httpSession == null ? null : httpSession.getVODTranscodeNGRP();

				if (requestInfo.ngrpStr != null)
					ngrp = requestInfo.ngrpStr;

				if (requestInfo.playStartStr != null)
				{
					try
					{
						playStart = Long.parseLong(requestInfo.playStartStr);
					}
					catch (Exception e)
					{
					}					
				}
				
				if (requestInfo.playDurationStr != null)
				{
					try
					{
						playDuration = Long.parseLong(requestInfo.playDurationStr);
					}
					catch (Exception e)
					{
					}					
				}

				if (requestInfo.playSeekStr != null)
				{
					try
					{
						playSeek = Long.parseLong(requestInfo.playSeekStr);
					}
					catch (Exception e)
					{
					}					
				}
		
				// Three checks follow in order: a session that is not accepted gets 403, a
				// redirect session gets a redirect response, and a stream domain mismatch gets 403
				// only when domain protection is active.
				if (!httpSession.isAcceptSession())
				{
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.concat(37*63, "")+requestInfo.url+Base64.concat(220/46, "")+httpSession.getSessionId()+"");
					httpResponse.setResponseCode(403);
					setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);
					requestInfo.initialized = true;
					break handleRequest;
				}
				
				if (httpSession.isRedirectSession())
				{
					WMSLoggerFactory.getLogger(CLASS).info(Base64.concat(33 - -34, "")+requestInfo.url+Base64.concat(61*39, "")+httpSession.getSessionId()+JSON.insert("", 66+126)+httpSession.getRedirectSessionURL());
					httpSession.doSessionRedirect(httpResponse);
					requestInfo.initialized = true;
					break handleRequest;
				}

				if (!httpSession.isValidStreamDomainStr(streamDomainStr) && requestInfo.appContext.isStreamDomainProtectionActive())
				{
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.concat(57*31, "")+requestInfo.url+Base64.concat(346/96, "")+httpSession.getSessionId()+JSON.insert("", 56+108)+streamDomainStr+Base64.concat(53-4, "")+httpSession.validStreamDomainToString());
					httpResponse.setResponseCode(403);
					setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);
					requestInfo.initialized = true;
					break handleRequest;
				}
				
				// The gzip settings start off with a 4000 threshold; only the DVR chunklist branch
				// changes them, from the DVR adapter context.
				String playlistStr = "";
				boolean appendQueryStr = false;
				boolean isEmpty = false;
				boolean useGzip = false;
				int gzipThreshold = 4000;
				IHTTPStreamerCupertinoIndex index = null;

				// For content type 2 the index is loaded before branching so the session learns
				// its raw stream names for domain checks and repeater streams are locked for the
				// right packetizer type.
				if (requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
				{
					if (!doesFileExist(requestInfo.appContext, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpSession))
						break handleRequest;
					
					index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrp);
					if (index == null)
						break handleRequest;
					
					if (httpSession != null)
					{
						List<String> streamNames = index.getStreamNamesRaw();
						httpSession.addStreamDomainStrs(streamNames);

						if (isRepeater && !isDvr)
							httpSession.lockRepeaterStreams(index.getStreamNames(), super.liveStreamPacketizer, super.liveStreamRepeater, requestInfo.appContext.getStreamTypeStr());
						else if (isDvr && isRepeater)
							httpSession.lockRepeaterStreams(index.getStreamNames(), super.dvrPacketizer, super.dvrRepeater, requestInfo.appContext.getStreamTypeStr());
					}
				}
				
				// Three outcomes: content type 2 without a bitrate uses the index's own playlist,
				// a master request builds a master list here, and everything else returns one
				// rendition's chunklist.
				if ((requestInfo.bitrate <= 0) && (requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2))
				{
					// The user query string from the session is added to the query appended to
					// playlist URLs, with a separator when the query is not empty.
					String userStr = httpSession.getUserQueryStr();
					if (userStr != null)
					{
						if (httpSessionQueryStr.length() > 0)
							httpSessionQueryStr += "";
						httpSessionQueryStr += userStr;
					}

					if (index == null)
						break handleRequest;
					
					playlistStr = index.getPlaylistStr(requestInfo.rendition);
					appendQueryStr = true;
				}
				else if (isMasterChunklist)
				{
					String userStr = httpSession.getUserQueryStr();
					if (userStr != null)
					{
						if (httpSessionQueryStr.length() > 0)
							httpSessionQueryStr += "";
						httpSessionQueryStr += userStr;
					}

					boolean autoCreateMultibitrate = requestInfo.appContext.isAutoCreateMultibitratePlaylist();
					boolean useCalculatedVideo = requestInfo.appContext.isUseCalculatedVideoBitrate();
					boolean useCalculatedAudio = requestInfo.appContext.isUseCalculatedAudioBitrate();
					boolean calculateBitrate = requestInfo.appContext.isCalculatePlaylistBitrates();
					boolean calculateCodecs = requestInfo.appContext.isCalculateCodecs();
					boolean calculateResolution = requestInfo.appContext.isCalculateResolution();
					boolean relativePlaylists = requestInfo.appContext.isRelativePlaylistPlaylists();
					boolean addStreamName = requestInfo.appContext.isSetPlaylistNameToStreamName();
					// A key-frame-only entry is only considered for plain VOD, never for live or
					// DVR.
					boolean autoCreateKeyFrameOnlyPlaylist = !isLive && !isDvr && requestInfo.appContext.isCreateKeyFrameOnlyPlaylist();

					int extXVersion = requestInfo.appContext.getExtXVersion();
					int codecStringFormat = requestInfo.appContext.getCodecStringFormatId();
					requestInfo.appContext.isFloatingPointDurations();
					
					// Fallback bandwidths: audio+video and video-only both start at the default
					// video bitrate and audio-only at the default audio bitrate; calculated values
					// below may replace them.
					int audioVideoBandwidth = requestInfo.appContext.getDefaultVideoBitrate();
					int audioOnlyBandwidth = requestInfo.appContext.getDefaultAudioBitrate(); 
					int videoOnlyBandwidth = requestInfo.appContext.getDefaultVideoBitrate(); 
					int keyFrameOnlyBandwidth = 0;
					// bitrates calculated from the DVR store, used when the calculated bitrates are enabled
					int dvrAudioBitrate = audioOnlyBandwidth;
					int dvrAudioVideoBitrate = audioVideoBandwidth;
					
					// The chunklist name from the context is put into a template; the result is
					// used in every stream URL of the master list.
					String chunklistName = JSON.insert("", 83-15).replace("", requestInfo.appContext.getChunklistName());

					int maxCalculatedAudioBitrate = requestInfo.appContext.getMaxCalulatedAudioBitrate();
					int maxCalculatedVideoBitrate = requestInfo.appContext.getMaxCalulatedVideoBitrate();
					
					int adjustment = requestInfo.appContext.getBitrateAdjustmentFactor();
					String resolutionStr = "";
					String codecsStr = "";
					String audioCodecsStr = "";
					String videoCodecsStr = "";
					String subtitleGroupStr = "";
					ITimedTextProviderWebVTT subtitleWebVTTProvider = null;
					ITimedTextProviderCEA608 subtitleCEA608Provider = null;
					List<String> expectedSubtitleLanguages = null;
					
					// With a transcoder session, the master list lists its destinations in order.
					// Each destination gives one stream-info line with optional codecs and
					// resolution, plus a chunk path. If getIndex returns null nothing is written,
					// the playlist stays empty and the request ends as a redirect (repeater) or
					// 404.
					TranscoderVODSession transcoderSession = httpSession.getTranscoderVODSession();
					if (transcoderSession != null)
					{
						if (((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrp) != null)
						{
							Object objPlaylistWriterLock = transcoderSession.getLock();
							StringBuffer sb = new StringBuffer();
				            sb.append(JSON.insert("", 21 - -25));
				            if (extXVersion > 0)
				            	sb.append(Base64.concat(35+32, "").replace("", extXVersion+"")+"\n");
				            // Destination order and map are read under the transcoder session's
				            // lock object.
				            synchronized(objPlaylistWriterLock)
				            {
				            	List destinations = httpSession.getTranscoderVODIndexDestinationsOrder();
				            	Map destinationsMap = httpSession.getTranscoderVODIndexDestinationsMap();
					            for(String destinationName : (List<String>)destinations)
					            {
					            	HTTPStreamerCupertinoTranscoderVODDestinationIndex destinationIndex = (HTTPStreamerCupertinoTranscoderVODDestinationIndex)destinationsMap.get(destinationName);
					            	
					            	// A destination name without an index entry is skipped, so it
					            	// gets no line in the list.
					            	if (destinationIndex == null)
					            		continue;

					            	String codecsStr2 = destinationIndex.codecStr;
					            	String resolutionStr2 = destinationIndex.resolutionStr;
					            	// Codec and resolution attributes are added only when the
					            	// destination has a value for them.
					            	if (codecsStr2.length() > 0)
					            		codecsStr2 = JSON.insert("", 27-9)+codecsStr2+"";
					            	if (resolutionStr2.length() > 0)
					            		resolutionStr2 = JSON.insert("", 51*3)+resolutionStr2;
					            	
						            sb.append(Base64.concat(63*47, "")+destinationName+codecsStr2+resolutionStr2+"\n");
						            String chunkPath = "";
						            if (!relativePlaylists)
						            	chunkPath = Base64.concat(47*43, "");
						            else
						            	chunkPath = JSON.insert("", 1323/217);
						            chunkPath = chunkPath.replace(JSON.insert("", 35*43), chunklistName+JSON.insert("", 56 - -49)).replace(Base64.concat(33*21, ""), JSON.insert("", 20-11)+destinationName);

									// At most one track flag is added per destination, checked in
									// the order audio-only, video-only, key-frame-only.
									String queryStr = "";
									if (destinationIndex.addAudioOnlyParam)
										queryStr = JSON.insert("", 5*49);
									else if (destinationIndex.addVideoOnlyParam)
										queryStr = Base64.concat(105-88, "");
									else if (destinationIndex.addKeyFrameOnlyParam)
										queryStr = Base64.concat(187/31, "");
									
						            chunkPath = chunkPath.replace(Base64.concat(-52 - 50, ""), queryStr).replace(JSON.insert("", 1403/210), "").replace(Base64.concat(53*51, ""), "");
						            
						            sb.append(chunkPath+"\n");
					            }
				            }
				            playlistStr = sb.toString();
							
							appendQueryStr = true;
						}
					}
					else
					{
						LiveStreamPacketizerCupertino cupertinoPacketizer = null;
						boolean isAudioOnly = false;
						boolean isVideoOnly = false;
						boolean isAudioVideo = true;
						IHTTPStreamerCupertinoIndex index2 = null;
						
				    	// Codecs, resolution and calculated bitrates are gathered only when
				    	// multibitrate auto-creation or bitrate calculation is on; otherwise the
				    	// default bandwidths and empty attribute strings are used.
				    	if (autoCreateMultibitrate || calculateBitrate)
				    	{
				    		if (isDvr)
				    		{
						        if (isRepeater)
						        	startDvrRepeat(requestInfo.appContext, streamNameParts.repeaterName);

						        String streamName = streamNameParts.resolvedName;
						        
						        IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, streamName, true);
						        if (streamManager == null)
						        {
									if (isRepeater)
									{
										requestInfo.redirected = true;
									}
									else
									{
										WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.concat(27+31, ""), JSON.insert("", -44 - -25), requestInfo.url, streamName));
									}
						        }
						        else
						        {
									String version = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamName);
									IDvrStreamStore streamStore = streamManager.getStreamStore(version);
							        if ((streamStore == null) || !streamStore.isLoaded())
							        {
										if (isRepeater)
										{
											requestInfo.redirected = true;
										}
										else
										{
											WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.concat(19*45, ""), Base64.concat(39*55, ""), requestInfo.url, streamName, version));
										}
							        }
							        else
							        {
							        	IDvrManifest manifest = streamStore.getManifest();
							        	
							        	// The playlist request is converted to the store's time
							        	// scale before its start is used for codec and bitrate
							        	// lookups.
							        	DvrPlaylistRequest dvrPlaylistRequestFixed = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), dvrPlaylistRequest);
							        	
										// An extra audio-only entry follows the app setting, but
										// only when the store has video.
										isAudioOnly = requestInfo.appContext.isAutoCreateMultibitratePlaylist();
										if (!streamStore.hasVideo())
											isAudioOnly = false;

							        	String audioCodecsStrTmp = null;
										if (streamStore.hasAudio())
										{
										    // The audio codec is read at the playlist start time,
										    // while the video codec below is read at time 0.
										    DvrManifestCodecEntry dvrCodecEntry = manifest.getCodecEntryForTime(dvrPlaylistRequestFixed.getPlaylistStart());
										    if (dvrCodecEntry != null && (dvrCodecEntry instanceof DvrManifestCodecEntry))
										    	audioCodecsStrTmp = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(dvrCodecEntry.getAudioCodec());
							        		
											// 8 selects audio and 9 video for calcBitrate. The
											// combined bitrate is audio plus video: audio 128000
											// and video 1000000 give 1128000.
											dvrAudioBitrate = super.dvrPlayerAdapter.calcBitrate(streamStore, 8, dvrPlaylistRequestFixed.getPlaylistStart());
											dvrAudioVideoBitrate = dvrAudioBitrate;
										}
									    
										String videoCodecsStrTmp = null;
										String resolutionStrTmp = null;
										if (streamStore.hasVideo())
										{
										    DvrManifestCodecEntry dvrCodecEntry = streamStore.getManifest().getCodecEntryForTime(0L);
										    if (dvrCodecEntry != null && (dvrCodecEntry instanceof DvrManifestCodecEntry))
										    {
										        MediaCodecInfoVideo videoCodec = dvrCodecEntry.getVideoCodec();
										        videoCodecsStrTmp = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoCodec, codecStringFormat, false);
										        resolutionStrTmp = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(videoCodec);
										    }

											dvrAudioVideoBitrate += super.dvrPlayerAdapter.calcBitrate(streamStore, 9, dvrPlaylistRequestFixed.getPlaylistStart());
										}
										
										// The full codec string joins video and audio when both
										// exist, or uses whichever one exists.
										String codecsFullStrTmp = null;
										if ((videoCodecsStrTmp != null) && (audioCodecsStrTmp != null))
											codecsFullStrTmp = videoCodecsStrTmp + JSON.insert("", 54+23) + audioCodecsStrTmp;
										else if (videoCodecsStrTmp != null)
											codecsFullStrTmp = videoCodecsStrTmp;
										else if (audioCodecsStrTmp != null)
											codecsFullStrTmp = audioCodecsStrTmp;
							        	
										if (audioCodecsStrTmp != null)
											audioCodecsStr = JSON.insert("", 6 - -45)+audioCodecsStrTmp+"";

										if (videoCodecsStrTmp != null)
											videoCodecsStr = JSON.insert("", -10 - 52)+videoCodecsStrTmp+"";

										if (codecsFullStrTmp != null)
											codecsStr = Base64.concat(49*27, "")+codecsFullStrTmp+"";
										
										if (resolutionStrTmp != null)
											resolutionStr = Base64.concat(825/182, "")+resolutionStrTmp;
							        }
						        }
				    		}
				    		else if (isLive)
							{
								MediaStreamMap streamMap = requestInfo.appInstance.getStreams();

								if (isRepeater)
									startLiveStreamRepeat(requestInfo.appContext, streamNameParts.repeaterName);
								
								ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
								if (liveStreamPacketizer == null)
								{
									if (isRepeater)
									{
										requestInfo.redirected = true;
									}
									else
									{
										WMSLoggerFactory.getLogger(CLASS).warn(Base64.concat(341/52, "")+requestInfo.url+Base64.concat(1266/240, "")+streamNameParts.resolvedName);
									}
								}
								else
								{
									// The live packetizer provides rendition type, codecs,
									// resolution and any WebVTT caption provider.
									cupertinoPacketizer = (LiveStreamPacketizerCupertino)liveStreamPacketizer;
									
									ILiveTimedTextProvider textProvider = cupertinoPacketizer.getCaptionProvider();
									
									if (textProvider != null && textProvider.supportsInterface(ITimedTextProviderWebVTT.class))
									{
										subtitleWebVTTProvider = (ITimedTextProviderWebVTT)textProvider;
										expectedSubtitleLanguages = textProvider.getExpectedLanguages();
									}
									
									isAudioOnly = cupertinoPacketizer.isAudioOnlyRendition();
									isVideoOnly = cupertinoPacketizer.isVideoOnlyRendition();
									isAudioVideo = cupertinoPacketizer.isAudioVideoRendition();

									// An audio+video rendition uses the packetizer's combined
									// codec string; other renditions build it from the separate
									// audio and video strings.
									if (isAudioVideo)
									{
										String avcodecs = cupertinoPacketizer.getCodecsStr(codecStringFormat);
										if (avcodecs != null)
											codecsStr = JSON.insert("", 126-91)+avcodecs+"";
									}
									else
									{
										String audioCodecsStrTmp = cupertinoPacketizer.getCodecsAudioStr(codecStringFormat);
										String videoCodecsStrTmp = cupertinoPacketizer.getCodecsVideoStr(codecStringFormat);
										if (audioCodecsStrTmp != null && videoCodecsStrTmp != null)
											codecsStr = Base64.concat(494/85, "")+videoCodecsStrTmp+JSON.insert("", 51-28)+audioCodecsStrTmp+"";
										else if (audioCodecsStrTmp != null)
											codecsStr = Base64.concat(23*23, "")+audioCodecsStrTmp+"";
										else if (videoCodecsStrTmp != null)
											codecsStr = JSON.insert("", 55*23)+videoCodecsStrTmp+"";
									}

									String audioCodecsStrTmp = cupertinoPacketizer.getCodecsAudioStr(codecStringFormat);
									if (audioCodecsStrTmp != null)
										audioCodecsStr = Base64.concat(-5 - 39, "")+audioCodecsStrTmp+"";
									
									String videoCodecsStrTmp = cupertinoPacketizer.getCodecsVideoStr(codecStringFormat);
									if (videoCodecsStrTmp != null)
										videoCodecsStr = Base64.concat(68+91, "")+videoCodecsStrTmp+"";
									
									String resolutionStrTmp = cupertinoPacketizer.getResolutionStr();
									if (resolutionStrTmp != null)
										resolutionStr = Base64.concat(19*19, "")+resolutionStrTmp;
								}
							}
				    		else
				    		{
								// VOD source: a missing file ends the request below, after
								// captions, codecs, resolution and bitrates are read from the
								// index.
								boolean fileExists = false;
								fileExists = doesFileExist(requestInfo.appContext, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpSession);
								if (fileExists)
								{
									index2 = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrp);
									if (index2 != null)
									{
										subtitleWebVTTProvider = index2.getWebVTTCaptionProvider();
										
										// WebVTT languages are taken only for extX version 3 or
										// higher; a CEA-608 provider, when present, replaces that
										// language list.
										if (subtitleWebVTTProvider != null && extXVersion >= 3)
										{
											TimedTextRepresentation representation = subtitleWebVTTProvider.getTimedTextRepresentation();
											if (representation != null)
												expectedSubtitleLanguages = representation.getLanguageKeys();
										}
										
										subtitleCEA608Provider = index2.getCEA608CaptionProvider();
										
										if (subtitleCEA608Provider != null)
										{
											TimedTextRepresentation representation = subtitleCEA608Provider.getTimedTextRepresentation();
											if (representation != null)
												expectedSubtitleLanguages = representation.getLanguageKeys();
										}
										
										isAudioOnly = (index2.getAudioBitrate() > 0) && (index2.getVideoBitrate() > 0);

										String avcodecs = index2.getCodecsStr(codecStringFormat);
										if (avcodecs != null)
											codecsStr = JSON.insert("", 25*45)+avcodecs+"";
										
										String audioCodecsStrTmp = index2.getCodecsAudioStr(codecStringFormat);
										if (audioCodecsStrTmp != null)
											audioCodecsStr = JSON.insert("", 41*37)+audioCodecsStrTmp+"";
										
										String videoCodecsStrTmp = index2.getCodecsVideoStr(codecStringFormat);
										if (videoCodecsStrTmp != null)
											videoCodecsStr = JSON.insert("", -57 - -20)+videoCodecsStrTmp+"";
										
										String resolutionStrTmp = index2.getResolutionStr();
										if (resolutionStrTmp != null)
											resolutionStr = Base64.concat(33*9, "")+resolutionStrTmp;
										keyFrameOnlyBandwidth = index2.getKeyFrameOnlyBitrate();	
										
										// The key-frame-only entry is dropped when the index has
										// no video or no key-frame bitrate.
										if ((index2.getVideoBitrate() <= 0) || (keyFrameOnlyBandwidth <= 0))
											autoCreateKeyFrameOnlyPlaylist = false;
									}
								}
								
								if (!fileExists)
									break handleRequest;
				    		}
						}
				    	
				    	if (requestInfo.redirected)
							break handleRequest;
				    	
						// The calculated audio+video bandwidth comes from the packetizer, then the
						// DVR sum, then the index; it is scaled as a percentage and capped.
						// Example: 1000000 with adjustment 110 gives 1100000, and a cap of 1050000
						// lowers it to 1050000. A result of 0 keeps the default.
						if (useCalculatedVideo)
						{
							long bitrate = 0;
							if (cupertinoPacketizer != null)
								bitrate = cupertinoPacketizer.getCalculatedBitrate();
							else if (isDvr)
								bitrate = dvrAudioVideoBitrate;
							else if (index2 != null)
								bitrate = index2.getAudioBitrate() + index2.getVideoBitrate() + index2.getID3Bitrate(CupertinoStreamingRendition.createAudioVideoRendition());
															
							if (bitrate > 0)
								bitrate = (bitrate * adjustment)/100L;

							if (bitrate > 0)
							{
								audioVideoBandwidth = (int)bitrate;
								if ((maxCalculatedVideoBitrate > 0) && (audioVideoBandwidth > maxCalculatedVideoBitrate))
									audioVideoBandwidth = maxCalculatedVideoBitrate;
							}
						}

						// Audio-only bandwidth follows the same source order, percentage scaling
						// and cap as the audio+video value, using the audio figures.
						if (useCalculatedAudio)
						{
							long bitrate = 0;
							if (cupertinoPacketizer != null)
								bitrate = cupertinoPacketizer.getCalculatedAudioBitrate();
							else if (isDvr)
								bitrate = dvrAudioBitrate;
							else if (index2 != null)
								bitrate = index2.getAudioBitrate() + index2.getID3Bitrate(CupertinoStreamingRendition.createAudioVideoRendition());
															
							if (bitrate > 0)
								bitrate = (bitrate * adjustment)/100L;

							if (bitrate > 0)
							{
								audioOnlyBandwidth = (int)bitrate;
								if ((maxCalculatedAudioBitrate > 0) && (audioOnlyBandwidth > maxCalculatedAudioBitrate))
									audioOnlyBandwidth = maxCalculatedAudioBitrate;
							}
						}

						// The video-only bandwidth can only come from a live packetizer and is not
						// scaled by the adjustment factor.
						if (useCalculatedVideo)
						{
							long bitrate = 0;
							if (cupertinoPacketizer != null)
								bitrate = cupertinoPacketizer.getCalculatedVideoBitrate();
														
							if (bitrate > 0)
							{
								videoOnlyBandwidth = (int)bitrate;
								if ((maxCalculatedVideoBitrate > 0) && (videoOnlyBandwidth > maxCalculatedVideoBitrate))
									videoOnlyBandwidth = maxCalculatedVideoBitrate;
							}
						}

						// When codec or resolution calculation is off, the strings gathered above
						// are blanked, so no such attributes are written.
						if (!calculateCodecs)
						{
							codecsStr = "";
							audioCodecsStr = "";
							videoCodecsStr = "";
						}

						if (!calculateResolution)
							resolutionStr = "";

						StringBuffer sb = new StringBuffer();
						
			            sb.append(JSON.insert("", 1111/192));
			            if (extXVersion > 0)
			            	sb.append(JSON.insert("", 292/92).replace("", extXVersion+"")+"\n");
			            
				        // A VOD seek is written as a start-offset line in seconds: playSeek 12500
				        // ms becomes "12.5"; the precise-start setting picks between two attribute
				        // values.
				        if (playSeek > 0 && !isDvr && !isLive)
				        {
				        	String playSeekStr = ((double)playSeek)/1000.0+"";
				        	sb.append(Base64.concat(1110/209, "")+playSeekStr+JSON.insert("", -39 - 6)+(requestInfo.appContext.isPreciseStartValue() ? Base64.concat(1161/175, "") : Base64.concat(3*15, ""))+"\n");
				        }
				        
				        // One media line is written per expected language, each with default off
				        // and autoselect on; the group attribute is added to the stream lines only
				        // when the list is not empty.
				        if (subtitleWebVTTProvider != null && expectedSubtitleLanguages != null && extXVersion >= 3)
				        {
							String subtitleGroupName = requestInfo.appContext.getSubtitleGroupName();
							
				        	if (!expectedSubtitleLanguages.isEmpty())
				        	{
				        		boolean isAutoSelect = true;
				        		boolean isDefault = false;
				        		for(String languageKey : expectedSubtitleLanguages)
				        		{
				        			String playlistUri = JSON.insert("", 45*51).replace("", requestInfo.appContext.getSubtitleListName()+""+""+languageKey) + Base64.concat(680/212, "");
				        			String languageName = TimedTextLanguageUtils.determineCaptionLanguageName(languageKey);

				        			String formattedLangStr = String.format(JSON.insert("", 184/58), subtitleGroupName, languageName, isDefault?JSON.insert("", 945/171):JSON.insert("", -33 - -7), isAutoSelect?Base64.concat(73+106, ""):Base64.concat(314/52, ""), playlistUri, languageKey);
				        			sb.append(formattedLangStr+"\n");
				        		}
				        		
				        		subtitleGroupStr = Base64.concat(15*43, "")+subtitleGroupName+"";
				        	}
				        }
				        else if (subtitleCEA608Provider != null)
				        {
				        	String ceaGroup = JSON.insert("", 23 - -60);
				        	boolean isFirst = true;
				        	
				        	// For CEA-608 only the first expected language is listed, and a
				        	// three-letter code is replaced by its two-letter form when a
				        	// conversion exists.
				        	if (expectedSubtitleLanguages != null && !expectedSubtitleLanguages.isEmpty())
				        	{
				        		String languageKey = expectedSubtitleLanguages.get(0);

				        		String ceaLangName = TimedTextLanguageUtils.determineCaptionLanguageName(languageKey);
				        		
				        		String languageKey2Letter = TimedTextLanguageUtils.iso639ThreeLetterToTwoLetterLanguageCode(languageKey);
				        		if (languageKey2Letter != null)
				        			languageKey = languageKey2Letter;
				        		
				        		String formattedCeaStr = String.format(Base64.concat(731/171, ""), ceaGroup, ceaLangName, isFirst?JSON.insert("", -60 - -33):JSON.insert("", 92-46), languageKey);
				        		sb.append(formattedCeaStr+"\n");
				        	}
				        }
				        
						// The stream URL template depends on whether playlists use relative paths;
						// the chunklist name goes into it and two placeholders are cleared.
						String streamTagStr = "";
						if (!relativePlaylists)
			            	streamTagStr = JSON.insert("", 31*47);
			            else
			            	streamTagStr = JSON.insert("", 61*53);
						streamTagStr = streamTagStr.replace(Base64.concat(-33 - -53, ""), chunklistName+Base64.concat(492/96, ""));
						streamTagStr = streamTagStr.replace(Base64.concat(43*17, ""), "");
						streamTagStr = streamTagStr.replace(JSON.insert("", 1216/241), "");
						
						String audioOnlyStreamTagStr = "";
						if (isAudioOnly)
						{
							if (!relativePlaylists)
				            	audioOnlyStreamTagStr = Base64.concat(-7 - 8, "");
				            else
				            	audioOnlyStreamTagStr = Base64.concat(946/166, "");
			            
							audioOnlyStreamTagStr = audioOnlyStreamTagStr.replace(Base64.concat(732/114, ""), chunklistName+JSON.insert("", 48+40)).replace(JSON.insert("", 59*13), "").replace(JSON.insert("", 25*53), "").replace(Base64.concat(294/47, ""), "");
						}
						
						String keyFrameOnlyStreamTagStr = "";
						if (autoCreateKeyFrameOnlyPlaylist)
						{
							if (!relativePlaylists)
				            	keyFrameOnlyStreamTagStr = JSON.insert("", 973/209);
				            else
				            	keyFrameOnlyStreamTagStr = Base64.concat(17*9, "");
						
							keyFrameOnlyStreamTagStr = keyFrameOnlyStreamTagStr.replace(Base64.concat(102+61, ""), chunklistName+Base64.concat(896/229, "")).replace(JSON.insert("", -13 - 32), "").replace(JSON.insert("", 327/75), "").replace(JSON.insert("", 54+72), "");
						}
						
						String audioCodecsStreamParam = "";
						String videoCodecsStreamParam = "";
						String keyFrameCodecsStreamParam = "";
						
						if (addStreamName)
						{
							String playlistNameParam = JSON.insert("", 23*17)+requestInfo.streamName+"";
						}
						
						String bandwidthParam = JSON.insert("", 61-40)+audioVideoBandwidth;
						// The audio-only alternate is added only when multibitrate is
						// auto-created, an audio-only rendition exists, and the request is not
						// itself audio-only.
						boolean hasAltPlaylists = autoCreateMultibitrate && isAudioOnly && !requestInfo.rendition.isAudioOnly();
						boolean hasKeyFramePlaylist = autoCreateKeyFrameOnlyPlaylist && (keyFrameOnlyBandwidth > 0);
						
						// Renditions that are not audio+video change the main entry: audio+video
						// flags both set add an audio entry first and add the two bandwidths;
						// audio-only uses the audio bandwidth and codecs and drops both extra
						// entries; video-only uses the video bandwidth and codecs.
						if (!isAudioVideo)
						{
							if (isAudioOnly && isVideoOnly)
							{
								sb.append(Base64.concat(80+18, "")+requestInfo.streamName+Base64.concat(411/81, "")+JSON.insert("", 385/107)+""+JSON.insert("", 234/60)+audioOnlyStreamTagStr+""+"\n");
								audioCodecsStreamParam = Base64.concat(23+57, "");
								videoCodecsStreamParam = JSON.insert("", 535/115);
								
								bandwidthParam = JSON.insert("", 28+21)+(audioOnlyBandwidth+videoOnlyBandwidth);
								streamTagStr = streamTagStr.replace(Base64.concat(67-17, ""), "");
							}
							else if (isAudioOnly && !isVideoOnly)
							{
								bandwidthParam = JSON.insert("", 15*43)+audioOnlyBandwidth;
								streamTagStr = streamTagStr.replace(JSON.insert("", 9*19), "");
								codecsStr = audioCodecsStr;
								
								hasAltPlaylists = false;
								hasKeyFramePlaylist = false;
							}
							else if (!isAudioOnly && isVideoOnly)
							{
								bandwidthParam = Base64.concat(1055/203, "")+videoOnlyBandwidth;
								streamTagStr = streamTagStr.replace(Base64.concat(1445/250, ""), "");
								codecsStr = videoCodecsStr;
							}
						}

						// The main stream-info line combines bandwidth, codecs, resolution,
						// subtitle group and an optional audio attribute; its URL follows on the
						// next line.
						String sessionParam = JSON.insert("", 519/79)+bandwidthParam+codecsStr+resolutionStr+subtitleGroupStr+audioCodecsStreamParam+"\n";
						sb.append(sessionParam);
						sb.append(streamTagStr+"\n");
						
						if (hasKeyFramePlaylist)
						{
							sb.append(JSON.insert("", 1067/158)+keyFrameOnlyBandwidth+videoCodecsStr+subtitleGroupStr+Base64.concat(101+82, "")+keyFrameOnlyStreamTagStr+""+"\n");
						}
						if (hasAltPlaylists)
						{
							sb.append(Base64.concat(7*61, "")+audioOnlyBandwidth+audioCodecsStr+subtitleGroupStr+videoCodecsStreamParam+"\n");
							sb.append(audioOnlyStreamTagStr+"\n");
						}

						playlistStr = sb.toString();
						appendQueryStr = true;
					}					
				}
				else
				{
			        // Chunklist request: for content type 2 with a bitrate, the index picks the
			        // stream matching the bitrate, language and title, and its name is resolved
			        // again.
			        HTTPStreamerStreamNameParts streamNamePartsSel = streamNameParts;
					String streamName = requestInfo.streamName;
					
					if ((requestInfo.bitrate > 0) && (requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2))
					{
						IHTTPStreamerCupertinoIndex index3 = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrp);
						if (index3 != null)
						{
							String streamNameStr = index3.getStreamNameByBitrate(requestInfo.bitrate, requestInfo.languageStr, requestInfo.titleStr);
							if (streamNameStr != null)
							{
								streamName = streamNameStr;
								streamNamePartsSel = resolveStreamName(httpSession, requestInfo.appInstance, isRepeater, streamName);
							}
						}
					}

			        if (isDvr)
			        {
			        	if (isRepeater)
			        		startDvrRepeat(requestInfo.appContext, streamNamePartsSel.repeaterName);
				        
			        	streamName = streamNamePartsSel.resolvedName;
			        	
				        IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, streamName, true);
				        if (streamManager == null)
				        {
				        	if (isRepeater)
				        	{
								requestInfo.redirected = true;
								break handleRequest;
				        	}

							WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.concat(324/97, ""), JSON.insert("", 18-10), requestInfo.url, streamName));
							break handleRequest;
				        }
				        
				        String version = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamName);
						IDvrStreamStore streamStore = streamManager.getStreamStore(version);
				        if ((streamStore == null) || !streamStore.isLoaded())
				        {
							if (isRepeater)
							{
								requestInfo.redirected = true;
								break handleRequest;
							}

				        	WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.insert("", 20 - -29), JSON.insert("", 105+17), requestInfo.url, streamName, version));
				        	break handleRequest;
				        }
				        
						// A DVR playlist that is not ready yet redirects the request, so service
						// replays it until it is ready or requestTimeout passes.
						if (!super.dvrPlayerAdapter.isPlaylistReady(streamStore, dvrPlaylistRequest))
						{
							requestInfo.redirected = true;
							break handleRequest;
						}
						
						// More than one aligned rendition selects the multibitrate playlist; the
						// list is audio-only when requested or when the store has no video.
						boolean hasAltPlaylists = (mbrAlignment != null) && (mbrAlignment.size() > 1);
						boolean isAudioOnlyPlaylist = requestInfo.rendition.isAudioOnly() || !streamStore.hasVideo();

						byte[] playlistBytes = null;
						if (hasAltPlaylists)
							playlistBytes = ((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).getMultibitrateAbsolutePlaylist(requestInfo.appContext, streamStore, isAudioOnlyPlaylist, dvrPlaylistRequest, mbrAlignment);
						else
							playlistBytes = ((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).getAbsolutePlaylist(requestInfo.appContext, streamStore, isAudioOnlyPlaylist, dvrPlaylistRequest, mbrAlignment);

						// An empty DVR playlist is also treated as not ready and redirected rather
						// than answered 404.
						if (ArrayUtils.isEmpty(playlistBytes))
						{
							requestInfo.redirected = true;
							break handleRequest;
						}
							
						String dvrPlaylist = new String(playlistBytes);
												
						// With no extra query, two placeholders are removed from the DVR playlist;
						// otherwise only one is replaced by the query.
						if (httpSessionQueryStr.length() == 0)
							playlistStr = dvrPlaylist.replace(JSON.insert("", 10+78), httpSessionQueryStr).replace(Base64.concat(59*49, ""), httpSessionQueryStr);
						else
							playlistStr = dvrPlaylist.replace(JSON.insert("", 61*13), httpSessionQueryStr);
						
				        DvrPlayerAdapterContextCupertino playerContext = ((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).getDvrAdapterContext(requestInfo.appContext);
				        useGzip = playerContext.useGzip;
				        gzipThreshold = playerContext.gzipThreshold;
			        }
					else if (isLive)
					{
						MediaStreamMap streamMap = requestInfo.appInstance.getStreams();

						if (isRepeater)
							startLiveStreamRepeat(requestInfo.appContext, streamNamePartsSel.repeaterName);
						
						ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamNamePartsSel.resolvedName, super.liveStreamPacketizer, false);
						if (liveStreamPacketizer == null)
						{
							if (isRepeater)
							{
								requestInfo.redirected = true;
							}
							else
							{
								WMSLoggerFactory.getLogger(CLASS).warn(JSON.insert("", -46 - -6)+requestInfo.url+JSON.insert("", 54 - -47)+streamNamePartsSel.resolvedName);
							}
							break handleRequest;
						}
						
						// The live chunklist matches the requested rendition; an empty list
						// redirects, so the player is answered once chunks exist.
						switch (requestInfo.rendition.getRendition())
						{
							case CupertinoStreamingRendition.RENDITION_AUDIOONLY:
								playlistStr = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getPlaylistAudioStr();
								isEmpty = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).isEmptyAudioPlaylist();
								break;
							case CupertinoStreamingRendition.RENDITION_VIDEOONLY:
								playlistStr = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getPlaylistVideoStr();
								isEmpty = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).isEmptyVideoPlaylist();
								break;
							case CupertinoStreamingRendition.RENDITION_AUDIOVIDEO:
								playlistStr = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getPlaylistStr();
								isEmpty = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).isEmptyPlaylist();
								break;
							default:
								WMSLoggerFactory.getLogger(CLASS).warn(JSON.insert("", 707/139)+requestInfo.url+Base64.concat(195/50, "")+requestInfo.rendition.toString());
								break;
						}
						
						if (isEmpty)
						{
							requestInfo.redirected = true;
							break handleRequest;
						}
					}
					else
					{
						boolean fileExists = doesFileExist(requestInfo.appContext, streamName, streamNamePartsSel.streamExt, streamNamePartsSel.resolvedName, httpSession);
						if (!fileExists)
							break handleRequest;
							
						IHTTPStreamerCupertinoIndex index2 = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, streamName, streamNamePartsSel.streamExt, streamNamePartsSel.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrp);
						if (index2 == null)
							break handleRequest;
							
						playlistStr = index2.getPlaylistStr(requestInfo.rendition);
					}
					
					appendQueryStr = true;
				}				

				// Placeholder substitution and sending happen only for a non-empty playlist; an
				// empty one is redirected for repeaters and answered 404 otherwise.
				if ((playlistStr != null) && (playlistStr.length() > 0))
				{
					String finalSessionTag = "";
					
					// Outside HTTP origin mode the URLs carry a session tag with the URL's id or,
					// without one, the session's own id; in origin mode the tag placeholder is
					// removed.
					if (!isHttpOriginOn)
					{
						String tag = JSON.insert("", 29+122);
						if (sessionTag == null)
							finalSessionTag = tag+httpSession.getSessionId();
						else
							finalSessionTag = tag+sessionTag;
						playlistStr = playlistStr.replace(Base64.concat(-8 - -58, ""), JSON.insert("", 401/132)+httpSession.getSessionId());
					}
					else
					{
						playlistStr = playlistStr.replace(JSON.insert("", -57 - 41), "");					
					}
					
					playlistStr = playlistStr.replace(Base64.concat(43*29, ""), finalSessionTag);
					
					// Only lists built or fetched in this method get the request values; optional
					// parts such as bitrate, start, duration, seek, DVR, track type and NGRP
					// become empty when absent.
					if (appendQueryStr)
					{
						playlistStr = playlistStr.replace(Base64.concat(524/112, ""), HTTPStreamerUtils.urlEncode(requestInfo.playlistHost));
						playlistStr = playlistStr.replace(Base64.concat(43-3, ""), HTTPStreamerUtils.urlEncode(requestInfo.appName));
						playlistStr = playlistStr.replace(JSON.insert("", 59*55), HTTPStreamerUtils.urlEncode(requestInfo.appInstanceName));
						
						playlistStr = playlistStr.replace(Base64.concat(519/119, ""), HTTPStreamerUtils.urlEncode(requestInfo.streamName));
						playlistStr = playlistStr.replace(JSON.insert("", -3 - 59), (requestInfo.bitrate > 0)?Base64.concat(730/134, "")+requestInfo.bitrate:"");
						
						playlistStr = playlistStr.replace(Base64.concat(22+67, ""), (requestInfo.playStartStr!=null)?Base64.concat(47*55, "")+requestInfo.playStartStr:"");
						playlistStr = playlistStr.replace(JSON.insert("", 27*47), (requestInfo.playDurationStr!=null)?Base64.concat(917/192, "")+requestInfo.playDurationStr:"");
						playlistStr = playlistStr.replace(JSON.insert("", 20 - -48), (requestInfo.playSeekStr!=null)?Base64.concat(50-14, "")+requestInfo.playSeekStr:"");

						playlistStr = playlistStr.replace(Base64.concat(1270/219, ""), (isDvr)?Base64.concat(35*39, ""):"");

						String typeStr = "";
						if (requestInfo.rendition.isAudioOnly())
							typeStr = Base64.concat(119+42, "");
						else if (requestInfo.rendition.isVideoOnly())
							typeStr = Base64.concat(59-51, "");
						else if (requestInfo.rendition.isKeyFrameOnly())
							typeStr = JSON.insert("", 15*47);
						playlistStr = playlistStr.replace(JSON.insert("", 13*3), typeStr);
						
						playlistStr = playlistStr.replace(JSON.insert("", 47*19), (requestInfo.ngrpStr!=null)?Base64.concat(-57 - -29, "")+requestInfo.ngrpStr:"");

						// The title is Base64-encoded after some characters are removed; if
						// encoding throws, the title placeholder is simply removed.
						String base64EncodedTitle = requestInfo.titleStr;
						if (base64EncodedTitle != null)
						{
							try
							{
								base64EncodedTitle = Base64.encodeBytes(base64EncodedTitle.getBytes(JSON.insert("", 10 - -16)), 8);
								base64EncodedTitle = base64EncodedTitle.replace("", "");
								base64EncodedTitle = base64EncodedTitle.replace("", "");
								playlistStr = playlistStr.replace(JSON.insert("", 21*21), JSON.insert("", 616/128)+base64EncodedTitle);
							}
							catch (Exception e)
							{
								playlistStr = playlistStr.replace(Base64.concat(17*29, ""), "");
							}
						}
						else
						{
							playlistStr = playlistStr.replace(JSON.insert("", 481/147), "");
						}
						
						String languageStr = requestInfo.languageStr;
						if (languageStr != null)
							playlistStr = playlistStr.replace(Base64.concat(778/133, ""), JSON.insert("", 124+67)+languageStr);
						else
							playlistStr = playlistStr.replace(JSON.insert("", 42-9), "");
						
						if (httpSessionQueryStr.length() == 0)
							playlistStr = playlistStr.replace(Base64.concat(48-4, ""), httpSessionQueryStr).replace(Base64.concat(636/170, ""), httpSessionQueryStr);
						else
							playlistStr = playlistStr.replace(JSON.insert("", 343/84), httpSessionQueryStr);
					}

					if (httpSession != null)
						httpSession.addUserHTTPHeaders(httpResponse);

					// Compression needs three things: the client accepts gzip, the branch enabled
					// it, and the text is longer than the threshold. Example: 5000 characters with
					// threshold 4000 is compressed.
					boolean acceptsGzipEncoding = acceptsGzipEncoding(httpRequest);
					boolean doGzip = useGzip && (playlistStr.length() > gzipThreshold);
					
					if (acceptsGzipEncoding && doGzip)
						httpResponse.setHeader(Base64.concat(11*23, ""), "");
					
					httpResponse.setHeader(Base64.concat(18-13, ""), this.playlistMimeType);						
					httpResponse.setHeader(Base64.concat(54+48, ""), requestInfo.appContext.getCacheControlPlaylist());
					
					String dateStr = getHTTPDate();
					httpResponse.setHeader(JSON.insert("", 53*15), dateStr);
					
					// getBytes() without arguments uses the platform default charset.
					byte[] sendBytes = playlistStr.getBytes();
					if (sendBytes != null)
					{
						if (acceptsGzipEncoding && doGzip)
						{
							sendBytes = ZipUtils.toGzip(sendBytes);
							httpResponse.setHeader(JSON.insert("", 59*51), "");
						}
						setResponseBody(sendBytes, ((HTTPStreamerRequest)httpRequest).getByteRange(), (HTTPStreamerResponse)httpResponse);
						// Output counters are not raised for HEAD requests.
						if (!httpRequest.isHeadRequest() && (sendBytes != null) && (httpSession != null))
							httpSession.getIOPerformanceCounter().incrementMessagesOut(sendBytes.length+httpResponse.getHeaderSize(), 1);
					}
					requestInfo.initialized = true;
				}
				else if (isRepeater)
				{
					requestInfo.redirected = true;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.concat(61*23, ""), e);
		}
		}
		
		if (!requestInfo.initialized)
		{
			if (requestInfo.redirected)
			{
				requestInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			}
			else
			{
				httpResponse.setResponseCode(404);
				setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);
			}
		}
	}


	/**
	 * Serves the encryption key of a live packetizer, a DVR stream or a VOD index, after the same
	 * session validation as the other handlers. Every path ends in the finally block, so a return
	 * that did not set initialized becomes a 404; this method never sets redirected, so nothing is
	 * parked.
	 */
	public void onEncKey(long currentTimer, IoSession ioSession, IVHost ivhost, IHTTPRequest req, IHTTPResponse resp)
	{
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.concat(-50 - 52, ""));
		
		try
		{
			if (requestInfo.parseRequest(req, Base64.concat(62 - 39, "")))
			{
				setThreadContext(requestInfo.appInstance);
				
				// When the context disables key requests, the answer is 403 and is marked handled,
				// so the finally block adds no 404.
				if (!requestInfo.appContext.isEnableOnEncKey())
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.insert("", 107 - 38) + requestInfo.url + JSON.insert("", 63 * 49));
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, requestInfo.appContext);
					requestInfo.initialized = true;
					return;
				}
				
				String streamDomainStr = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);
				
				boolean isLive = isLive(requestInfo.appInstance);
				boolean isRepeater = isRepeater(requestInfo.appInstance);
				boolean isDvrPlaylist = checkDvrPlaylistRequest(requestInfo.appInstance, requestInfo.queryParams, requestInfo);
				String dvrRecorderId = determineDvrId(isDvrPlaylist, isRepeater);
				
				TimedTextRequest timedTextRequest = buildTimedTextRequest(requestInfo);

				// Only the one-argument parser is used here, so the session id must be in the URL.
				String reqSessionID = this.parseSessionId(requestInfo.url);
				
				boolean httpOriginOn = requestInfo.appContext.isHTTPOriginOn();
				
				// periodic HTTP origin license check
				if (httpOriginOn && (super.lastHTTPOriginLicenseCheck < 0 || (currentTimer - super.lastHTTPOriginLicenseCheck) > 5000))
				{
					// Same rate-limited check as in the other handlers: at most once per 5000 ms,
					// and any failure becomes a LicensingException, logged by the outer catch and
					// answered 404 in finally.
					super.lastHTTPOriginLicenseCheck = currentTimer;
					
					try
					{
						String skey = (String)MediaStreamBase.sinfo.get("");
						byte[] ds = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
						String dsstr = RTMPRequestAdapter.fS(ds,skey);
						if (dsstr.indexOf(JSON.insert("", 14 + 89)+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && dsstr.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.insert("", 1240 / 227))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
					catch(Exception e)
					{
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
				}

				HTTPSessionGetResponse hsgresp = getOrCreateSession(req, this, requestInfo.appContext, reqSessionID, streamDomainStr, httpOriginOn, isDvrPlaylist, currentTimer);
				IHTTPStreamerSession httpStreamerSession = hsgresp.httpStreamerSession;
				boolean createdNewSession = hsgresp.didCreate;
								
				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), requestInfo.appInstance, isRepeater, requestInfo.streamName);
				if (streamNameParts.resolvedName == null)
					return;
				
				if (createdNewSession)
				{
					httpStreamerSession.setStreamExt(streamNameParts.streamExt);
					httpStreamerSession.setStreamName(streamNameParts.resolvedName);
				}
				
				boolean isActive = false;
				boolean isValidated = false;

				// session validation
				if (httpStreamerSession != null)
				{
					HTTPStreamerSessionValid validResult = markSessionValid(requestInfo.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, requestInfo.queryStr, JSON.insert("", 51 * 15), httpStreamerSession, req.getRemoteAddr(), currentTimer, isDvrPlaylist, isLive);
					isValidated = validResult.isValidated;
					isActive = validResult.isActive;
					
					// register the HTTP session with the RTMP session
					requestInfo.sessionInfo.addHTTPSession(httpStreamerSession);
				}

				// Without a session the method returns, and the finally block answers 404.
				if (httpStreamerSession != null)
				{
					if (!isValidated)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(JSON.insert("", 1118 / 235) + requestInfo.url + JSON.insert("", 923 / 186));
						resp.setResponseCode(403);				
						setHTTPResponseHeader4xx(resp, requestInfo.appContext);
						requestInfo.initialized = true;
						return;
					}
					
					if (!isActive)
					{
						resp.setResponseCode(403);					
						setHTTPResponseHeader4xx(resp, requestInfo.appContext);
						requestInfo.initialized = true;
						return;					
					}
				}
				else
					return;

				long playStart = 0;
				long playDuration = -1;
				long playSeek = 0;
				String vodTranscodeNGRP = null;
				
				if (httpStreamerSession != null)
				{
					playStart = httpStreamerSession.getPlayStart();
					playDuration = httpStreamerSession.getPlayDuration();
					playSeek = httpStreamerSession.getPlaySeek();
					vodTranscodeNGRP = httpStreamerSession.getVODTranscodeNGRP();
				}

				// Unlike parseRequest, the query map is read directly here, and the DVR start and
				// duration names are used only when the generic names are missing. Example: both
				// start names present, the generic one wins here.
				String ngrpStr = requestInfo.queryParams.get(ngrpQueryParameter);
				if (ngrpStr != null)
					vodTranscodeNGRP = ngrpStr;
				
				String playStartStr = requestInfo.queryParams.get(playStartQueryParameter);
				if (playStartStr == null && isDvrPlaylist)
					playStartStr = requestInfo.queryParams.get(dvrPlaylistStartQueryParameter);
				if (playStartStr != null)
				{
					try { playStart = Long.parseLong(playStartStr); } catch(Exception e) {}
				}
				
				String playDurationStr = requestInfo.queryParams.get(playDurationQueryParameter);
				if (playDurationStr == null && isDvrPlaylist)
					playDurationStr = requestInfo.queryParams.get(dvrPlaylistDurationQueryParameter);
				if (playDurationStr != null)
				{
					try { playDuration = Long.parseLong(playDurationStr); } catch(Exception e) {}
				}
				
				String playSeekStr = requestInfo.queryParams.get(playSeekQueryParameter);
				if (playSeekStr != null)
				{
					try { playSeek = Long.parseLong(playSeekStr); } catch(Exception e) {}
				}

				String useStreamName = requestInfo.streamName;

				// Bitrate selection uses the index only for content type 2; it also records stream
				// domains and locks repeater streams, as in the other handlers.
				if (requestInfo.bitrate > 0)
				{
					// bitrate selection through the index, only for media reader content type 2
					if (requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
					{
						IHTTPStreamerCupertinoIndex cupertinoIndex = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(requestInfo.appContext, httpStreamerSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, vodTranscodeNGRP);
						if (cupertinoIndex != null)
						{
							if (httpStreamerSession != null)
							{
								httpStreamerSession.addStreamDomainStrs(cupertinoIndex.getStreamNamesRaw());

								// lock live and dvr repeater streams according to index
								if (isRepeater && !isDvrPlaylist)
									httpStreamerSession.lockRepeaterStreams(cupertinoIndex.getStreamNames(), super.liveStreamPacketizer, super.liveStreamRepeater, requestInfo.appContext.getStreamTypeStr());
								else if (isDvrPlaylist && isRepeater)
									httpStreamerSession.lockRepeaterStreams(cupertinoIndex.getStreamNames(), super.dvrPacketizer, super.dvrRepeater, requestInfo.appContext.getStreamTypeStr());
							}
							
							String streamName = cupertinoIndex.getStreamNameByBitrate(requestInfo.bitrate, requestInfo.languageStr, requestInfo.titleStr);
							if (streamName != null) 
							{
								useStreamName = streamName;
								streamNameParts = resolveStreamName(httpStreamerSession, requestInfo.appInstance, isRepeater, useStreamName);
							}
						}
					}
				}

				CupertinoEncInfo encInfo = null;
				
				// For DVR, the first CupertinoEncInfo in the manager's current encryption list is
				// used; an empty list, a manager of another type, or no such entry ends in 404.
				if (isDvrPlaylist)
				{
					String streamName = streamNameParts.resolvedName;
					IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrRecorderId, streamName, true);
					if (dvrStreamManager == null)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.concat(43 * 13, "") + requestInfo.url + Base64.concat(45 * 33, "") + streamName);
						return;
					}
					
					String streamDomain = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName);
					
					if (dvrStreamManager.getStreamStore(streamDomain) == null)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(JSON.insert("", 11 * 57) + requestInfo.url + JSON.insert("", 278 / 63) + streamName + "" + streamDomain);
						return;
					}
					
					if (dvrStreamManager instanceof DvrStreamManagerBase)
					{
						List encList = ((DvrStreamManagerBase)dvrStreamManager).getCurrentEncryptions();
						if (encList.isEmpty())
							return;
						
						Iterator i = encList.iterator();
						while(i.hasNext())
						{
							IDvrEncryptionInfo et = (IDvrEncryptionInfo)i.next();
							if (et instanceof CupertinoEncInfo)
							{
								encInfo = (CupertinoEncInfo)et;
								break;
							}
						}
					}
					
					if (encInfo == null)
						return;
				}
				else if (isLive)
				{
					ILiveStreamPacketizer liveStreamPacketizer = requestInfo.appInstance.getStreams().getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
					if (liveStreamPacketizer == null)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.concat(-45 - 21, "") + requestInfo.url + JSON.insert("", 549 / 106) + super.liveStreamPacketizer);
						return;
					}
					
					LiveStreamPacketizerCupertino cupertinoPacketizer = (LiveStreamPacketizerCupertino)liveStreamPacketizer;
					encInfo = cupertinoPacketizer.getEncryptionInfo();						
				}
				else
				{
					IHTTPStreamerCupertinoIndex cupertinoIndex = httpStreamerSession == null ? null : ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(requestInfo.appContext, httpStreamerSession, useStreamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, vodTranscodeNGRP);
					if (cupertinoIndex == null)
						return;
					
					encInfo = cupertinoIndex.getEncInfo();						
				}
					
				// Only keys marked internal are served; any other key info ends in 404.
				if (encInfo == null || !encInfo.isInternal())
					return;

				// The module hook runs before the accept check, so a change it makes to the
				// session's accept flag is seen by that check.
				requestInfo.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyRequest((HTTPStreamerSessionCupertino)httpStreamerSession, req, resp);
				
				if (!httpStreamerSession.isAcceptSession())
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.concat(660 / 157, "") + requestInfo.url + JSON.insert("", 831 / 236));
					resp.setResponseCode(403);									
					setHTTPResponseHeader4xx(resp, requestInfo.appContext);
					requestInfo.initialized = true;
					return;							
				}
				
				// check for session redirect
				if (httpStreamerSession != null)
				{
					if (httpStreamerSession.isRedirectSession())
					{											
						WMSLoggerFactory.getLogger(loggerClass).info(JSON.insert("", 11 - 7) + requestInfo.url + Base64.concat(651 / 116, "") + httpStreamerSession.getSessionId() + Base64.concat(21 + 94, "") + httpStreamerSession.getRedirectSessionURL());

						httpStreamerSession.doSessionRedirect(resp);
						requestInfo.initialized = true;
						return;
					}
				}
				
				// The bytes go straight to the output stream rather than through setResponseBody,
				// so no byte range is applied; a null key ends in 404.
				byte[] data = encInfo.getEncKeyBytes();
				if (data != null)
				{
					requestInfo.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyData((HTTPStreamerSessionCupertino)httpStreamerSession, req, resp, data);
					
					if (httpStreamerSession != null)
						httpStreamerSession.addUserHTTPHeaders(resp);

					resp.setHeader(JSON.insert("", 61 - -28), keyMimeType);
					resp.setHeader(JSON.insert("", 491 / 103), requestInfo.appContext.getCacheControlEncKey());
					resp.setHeader(JSON.insert("", 1321 / 247), getHTTPDate());
					resp.getOutputStream().write(data);

					if (data != null && httpStreamerSession != null)
						httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(data.length+resp.getHeaderSize(), 1);
					
					requestInfo.initialized = true;
					return;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.insert("", 106 - 39), e);
		}
		finally 
		{
			if (!requestInfo.initialized)
			{
				if (requestInfo.redirected)
					requestInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
				else
				{
					resp.setResponseCode(404);					
					setHTTPResponseHeader4xx(resp, requestInfo.appContext);
				}
			}
		}	
		
	}


	/**
	 * Returns one media chunk from a DVR store, a VOD index or a live packetizer, chosen by the
	 * session type. It uses try/finally like onEncKey, so early returns end in 404 unless handled;
	 * nothing here sets redirected, so no chunk request is parked.
	 */
	public void onMediaFile(long inTime, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
    {
		RequestInfo ri = new RequestInfo();
		ri.sessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.insert("", 19 * 3));

		try
		{

			if(!ri.parseRequest(req, JSON.insert("", 17 * 45)))
				return;
			
			setThreadContext(ri.appInstance);
			String streamDomainStr = getStreamDomainStr(ri.appInstance,ri.streamName);
	
			boolean isLive = isLive(ri.appInstance);
			boolean isRepeater = isRepeater(ri.appInstance);

			boolean isDvr = checkDvrPlaylistRequest(ri.appInstance,ri.queryParams,ri);
			String dvrStreamVersion = determineDvrId(isDvr, isRepeater);

			TimedTextRequest timedTextRequest = buildTimedTextRequest(ri);

			String httpSessionId = parseSessionId(ri.url);

			boolean isHTTPOriginEnabled = ri.appContext.isHTTPOriginOn();
			if (isHTTPOriginEnabled)
			{
				// license check for HTTP origin mode, repeated at most every 5 seconds
				if (lastHTTPOriginLicenseCheck < 0 || inTime - lastHTTPOriginLicenseCheck > 1000 * 5)
				{
					lastHTTPOriginLicenseCheck = inTime;
	
					try
					{
						String sinfokey = (String) MediaStreamBase.sinfo.get("");
						byte[] sinfov = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
						String cs = RTMPRequestAdapter.fS(sinfov, sinfokey);
						boolean fl = false;
						if (cs.indexOf(Base64.concat(35 * 25, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) >= 0 || cs.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.concat(27 * 13, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) >= 0)
							fl = true;
						if (!fl)
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
					catch (Exception e)
					{
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
				}
			}

			HTTPSessionGetResponse httpStreamerSessionResponse = getOrCreateSession(req, this, ri.appContext,httpSessionId, streamDomainStr,  isHTTPOriginEnabled, isDvr, inTime);
			IHTTPStreamerSession httpSession = httpStreamerSessionResponse.httpStreamerSession;
			boolean isNewSession = httpStreamerSessionResponse.didCreate;

			HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req),ri.appInstance,isRepeater,ri.streamName);
			if(streamNameParts.resolvedName == null)
				return;

			if(isNewSession)
			{
				httpSession.setStreamExt(streamNameParts.streamExt);
				httpSession.setStreamName(streamNameParts.resolvedName);
			}
			
			// A DVR session created here gets DVR info without a playlist request; the DVR branch
			// below fills that in on first use.
			if(isDvr && httpSession != null && (isNewSession || httpSession.getDvrSessionInfo() == null))
				httpSession.setDvrSessionInfo(new DvrSessionInfo(ri.appInstance, dvrStreamVersion));
			
			boolean isValidated = false;
			// isActive starts true but isValidated starts false, so a request without a session
			// gets 403.
			boolean isActive = true;
			int sessionType = 0;
			if (httpSession != null)
			{
				HTTPStreamerSessionValid httpSessionValidResponse = markSessionValid(ri.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, ri.queryStr, JSON.insert("", 43 * 45), httpSession, req.getRemoteAddr(), inTime, isDvr, isLive);
				isValidated = httpSessionValidResponse.isValidated;
				isActive = httpSessionValidResponse.isActive;
				sessionType = httpSession.getSessionType();
				ri.sessionInfo.addHTTPSession(httpSession);
			}

			if (!isValidated)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.concat(40 - 10, "") + ri.url + JSON.insert("", -42 - -11));
				resp.setResponseCode(403);
				setHTTPResponseHeader4xx(resp, ri.appContext);
				ri.initialized = true;
				return;
			}
			if (!isActive)
			{
				resp.setResponseCode(403);
				setHTTPResponseHeader4xx(resp, ri.appContext);
				ri.initialized = true;
				return;
			}

			if(httpSession.getAndClearNotifyCreate())
				notifySessionCreate(httpSession, ri.appInstance);

			if (!httpSession.isValidStreamDomainStr(streamDomainStr) && ri.appContext.isStreamDomainProtectionActive())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.insert("", 59 * 43) + ri.url + Base64.concat(755 / 132, "") + streamDomainStr + Base64.concat(279 / 63, "") + httpSession.validStreamDomainToString());
				resp.setResponseCode(403);
				setHTTPResponseHeader4xx(resp, ri.appContext);
				ri.initialized = true;
				return;
			}
			
			if (isActive)
			{
				if (httpSession != null && !httpSession.isAcceptSession())
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.insert("", 111 - 57) + ri.url + JSON.insert("", -66 - -11));
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, ri.appContext);
					ri.initialized = true;
					return;
				}
				
				if (httpSession.isRedirectSession())
				{
					WMSLoggerFactory.getLogger(loggerClass).info(Base64.concat(41 * 19, "") + ri.url + JSON.insert("", 1095 / 252) + httpSession.getSessionId() + Base64.concat(119 + 67, "") + httpSession.getRedirectSessionURL());
					httpSession.doSessionRedirect(resp);
					ri.initialized = true;
					return;
				}

				// The chunk file name is the text after the last separator, cut at the first
				// delimiter; a URL without the separator ends in 404.
				int pos = ri.url.lastIndexOf("");
				if (pos < 0)
					return;

				String requestStr = ri.url.substring(pos + 1);

				pos = requestStr.indexOf("");
				if (pos >= 0)
					requestStr = requestStr.substring(0, pos);

				// A session type of 0 is worked out from the live and DVR flags; 3 is then handled
				// as DVR, 2 as VOD and anything else as live.
				if (sessionType == 0)
				{
					sessionType = determineSessionType(isLive, isDvr);
				}

				long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
				long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
				long playSeek = httpSession == null ? 0 : httpSession.getPlaySeek();
				String ngrpStr = httpSession == null ? null : httpSession.getVODTranscodeNGRP();

				if (ri.ngrpStr != null)
					ngrpStr = ri.ngrpStr;

				if (ri.playStartStr != null)
					try { playStart = Long.parseLong(ri.playStartStr); } catch (Exception e) {}
				if (ri.playDurationStr != null)
					try { playDuration = Long.parseLong(ri.playDurationStr); } catch (Exception e) {}
				if (ri.playSeekStr != null)
					try { playSeek = Long.parseLong(ri.playSeekStr); } catch (Exception e) {}
				
				HTTPStreamerStreamNameParts	selectedStreamNameParts = streamNameParts;
				String selStreamName = ri.streamName;
				// content type 2: multi-bitrate master playlist
				if(ri.bitrate > 0 && ri.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
				{
					IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(ri.appContext, httpSession, ri.streamName,streamNameParts.streamExt,streamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest,ngrpStr);
					if(index != null)
					{
						if (httpSession != null)
						{
							httpSession.addStreamDomainStrs(index.getStreamNamesRaw());
							if (isRepeater && !isDvr)
								httpSession.lockRepeaterStreams(index.getStreamNames(),super.liveStreamPacketizer, super.liveStreamRepeater, ri.appContext.getStreamTypeStr());
							else if (isDvr && isRepeater)
								httpSession.lockRepeaterStreams(index.getStreamNames(),super.dvrPacketizer, super.dvrRepeater, ri.appContext.getStreamTypeStr());
						}
						
						String streamNameByBitrate = index.getStreamNameByBitrate(ri.bitrate, ri.languageStr, ri.titleStr);
						if(streamNameByBitrate != null)
						{
							selStreamName = streamNameByBitrate;
							selectedStreamNameParts = resolveStreamName(httpSession,ri.appInstance,isRepeater, selStreamName);
						}
					}
				}

				LiveStreamPacketizerCupertinoChunk chunk = null;
				if (sessionType == 3)	// DVR
				{
					if (isRepeater)
						startDvrRepeat(ri.appContext, selectedStreamNameParts.repeaterName);

					String dvrStreamName = selectedStreamNameParts.resolvedName;
					IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(ri.appInstance, dvrStreamVersion, dvrStreamName, true);
					if (streamManager == null)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", 644 / 124), Base64.concat(9 + 32, ""), ri.url, dvrStreamName));
						return;
					}

					String validDvrStreamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, dvrStreamName);
					IDvrStreamStore streamStore = streamManager.getStreamStore(validDvrStreamVersion);
					if (streamStore == null || !streamStore.isLoaded())
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", 47 + 98), JSON.insert("", -59 - -63), ri.url, dvrStreamName, validDvrStreamVersion));
						return;
					}

					IDvrMbrPlaylistAlignment alignment = null;
					if (httpSession != null)
					{
						alignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpSession);
						DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
						// A DVR session without a stored playlist request gets one from the store
						// and query, so later requests reuse it.
						if (dvrSessionInfo != null && dvrSessionInfo.getPlaylistRequest() == null)
							dvrSessionInfo.setPlaylistRequest(super.dvrPlayerAdapter.getDvrPlaylistRequest(ri.appContext, streamStore, ri.queryParams));
			
					}
					chunk = getDvrCupertinoFragments(ri.appContext, streamStore, requestStr, alignment);
				}
				else if (sessionType == 2)	// VOD
				{
					IHTTPStreamerCupertinoIndex index = httpSession == null ? null : ((HTTPStreamerSessionCupertino)httpSession).getIndex(ri.appContext, httpSession, selStreamName,selectedStreamNameParts.streamExt,selectedStreamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest,ngrpStr);
					if (index == null)
						return;

					// The byte-range flag goes to the index; only chunks that are not
					// key-frame-only are logged to the session.
					boolean isRangeRequest = ((HTTPStreamerRequest)req).isByteRangeRequest();
					chunk = index.getChunk(requestStr, ri.rendition, ri.bitrate, isRangeRequest);
					if(!ri.rendition.isKeyFrameOnly())
						((HTTPStreamerSessionCupertino) httpSession).logVODChunk(chunk);
				}
				else
				{
					MediaStreamMap streams = ri.appInstance.getStreams();

					if (isRepeater)
						startLiveStreamRepeat(ri.appContext, selectedStreamNameParts.repeaterName);

					ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(selectedStreamNameParts.resolvedName,super.liveStreamPacketizer, false);
					if (streamPacketizer == null)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(JSON.insert("", 19 * 3) + ri.url + Base64.concat(606 / 108, "") + selectedStreamNameParts.resolvedName);
						return;
					}

					switch(ri.rendition.getRendition())
					{
						case CupertinoStreamingRendition.RENDITION_AUDIOONLY:	// audio only
							chunk = ((LiveStreamPacketizerCupertino) streamPacketizer).getChunkAudioByFilename(requestStr);
							break;
						case CupertinoStreamingRendition.RENDITION_VIDEOONLY:	// video only
							chunk = ((LiveStreamPacketizerCupertino) streamPacketizer).getChunkVideoByFilename(requestStr);
							break;
						case CupertinoStreamingRendition.RENDITION_AUDIOVIDEO:	// main stream multiplexed packets per stream
							chunk = ((LiveStreamPacketizerCupertino) streamPacketizer).getChunkByFilename(requestStr);
							break;
						default:
							WMSLoggerFactory.getLogger(loggerClass).warn(JSON.insert("", 22 - -5) + ri.url + Base64.concat(-34 - 12, "") + ri.rendition.toString());
							break;
					}
					if(chunk != null)
						((HTTPStreamerSessionCupertino) httpSession).logLiveChunk(chunk);
				}

				if (chunk != null)
				{
					// An incomplete chunk is answered with the context's configured code when that
					// code is above 0; otherwise it is sent as it is.
					int responseCode = 0;
					if (!chunk.isFillSuccessful() && (responseCode = ri.appContext.getResponseOnIncompleteChunk()) > 0)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.concat(4 + 39, "") + ri.url + Base64.concat(-19 - -59, "") + responseCode);
						resp.setResponseCode(responseCode);
						setHTTPResponseHeader4xx(resp, ri.appContext);
						ri.initialized = true;
						return;
					}

					// The play event is logged once per session, because the flag is set when
					// first checked.
					if (!httpSession.checkAndSetPlayLogged())
						WMSLoggerFactory.getLogger(loggerClass).info(null, httpSession.getStream(), JSON.insert("", 37 * 29), "", 200, httpSession.getStreamName());

					// Stream modes 2, 3 and 4 pick the MP3, AAC and AC3 types; every other mode
					// uses the video type.
					String mimeStr = videoMimeType;
					switch(chunk.getStreamMode())
					{
						case 2:
							mimeStr = audioMP3MimeType;
							break;
						case 3:
							mimeStr = audioAACMimeType;
							break;
						case 4:
							mimeStr = audioAC3MimeType;
							break;
						default:
							break;
					}
					
					if(httpSession != null)
						httpSession.addUserHTTPHeaders(resp);
					
					resp.setHeader(JSON.insert("", 10 - -56), mimeStr);
					// Cacheable chunks get a fixed cache value; the others use the context's media
					// chunk setting.
					resp.setHeader(Base64.concat(925 / 163, ""), chunk.isCacheable() ? Base64.concat(16 - -20, "") : ri.appContext.getCacheControlMediaChunk());
					resp.setHeader(Base64.concat(25 * 15, ""), getHTTPDate());

					// The returned byte count feeds both the stream's and the session's output
					// counters.
					int bytesWritten = setResponseBody(chunk.getBlockList(), ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)resp);

					if (debugLog)
					{
						WMSLoggerFactory.getLogger(loggerClass).info(JSON.insert("", 10 + 37) + bytesWritten);
					}

					if (httpSession != null)
					{
						IMediaStream stream = httpSession.getStream();
						if (stream != null)
						{
							stream.getMediaIOPerformance().incrementMessagesOut(bytesWritten, 1L);
						}
						httpSession.getIOPerformanceCounter().incrementMessagesOut(bytesWritten + resp.getHeaderSize(), 1L);
					}

					ri.initialized = true;
					return;
				}

			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.insert("", 383 / 95),e);
		}
		finally
		{
			if(!ri.initialized)
			{
				if (ri.redirected)
					ri.sessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
				else
				{
					resp.setResponseCode(404);
					setHTTPResponseHeader4xx(resp, ri.appContext);
				}
			}
		}
    }

	

	/**
	 * Returns a subtitle playlist from a live packetizer or a VOD index, with placeholders filled
	 * like those in onPlaylist. DVR requests produce no list, which leads to a redirect for
	 * repeaters and 404 otherwise.
	 */
	public void onSubtitlelist(long curTimeMillis, IoSession ioSession, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
        RequestInfo req = new RequestInfo();
        
		req.sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.concat(19*11,""));
		
		IHTTPStreamerSession httpSession = null;
		
		boolean didCreate = false;

		// leaving this block without a handled response falls through to the 404 / pending request handling below
		requestBlock:
		try
		{
   			if (!req.parseRequest(httpRequest, Base64.concat(15*15,"")))
   				break requestBlock;

   			setThreadContext(req.appInstance);

   			boolean isLive = isLive(req.appInstance);
   			boolean isIndexedRepeater = isRepeater(req.appInstance);
   			boolean isDvrRequest = checkDvrPlaylistRequest(req.appInstance, req.queryParams, req);
   			determineDvrId(isDvrRequest, isIndexedRepeater);
   			String streamDomain = getStreamDomainStr(req.appInstance, req.streamName);

			// The URL is passed as the query text, with the query string as the fallback input.
			String currentSessionId = parseSessionId(req.url, req.queryStr);

			boolean isHTTPOrigin = req.appContext.isHTTPOriginOn();
			if (isHTTPOrigin)
			{
				if (lastHTTPOriginLicenseCheck < 0 || (curTimeMillis-lastHTTPOriginLicenseCheck) > 5000)
				{
					lastHTTPOriginLicenseCheck = curTimeMillis;
					
					try
					{
						String keyStr = (String)MediaStreamBase.sinfo.get("");
						String decodedInfo = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), keyStr);
						if (decodedInfo.indexOf(Base64.concat(37*49,"") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0
								&& decodedInfo.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.insert("",436/143)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						
					}
					catch (Exception e)
					{
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
				}
			}

			HTTPSessionGetResponse getSession = getOrCreateSession(httpRequest, this, req.appContext, currentSessionId, streamDomain, isHTTPOrigin, isDvrRequest, curTimeMillis);
			httpSession = getSession.httpStreamerSession;
			didCreate = getSession.didCreate;

			boolean isValidSession = false;
			boolean isGzipEncoding = false;
			boolean enableGzipCache = false;
			int gzipMinLength = 4000;
			
			String queryStr = req.queryStr;

			HTTPStreamerStreamNameParts namePart;

			// handle phantom sessions
			namePart = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), req.appInstance, isIndexedRepeater, req.streamName);
			if (namePart.resolvedName == null)
				break requestBlock;

			if (httpSession == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).warn(Base64.concat(492/155,"") + req.url + Base64.concat(9+78,"") + req.appName + "" + req.appInstanceName);
				break requestBlock;
			}

			if (didCreate)
			{
				httpSession.setStreamExt(namePart.streamExt);
				httpSession.setStreamName(namePart.resolvedName);
			}

			// Unlike onPlaylist, the app's query filter is not applied here; only the handler's
			// own parameters are removed.
			String sessionQueryStr = HTTPUtils.assembleQueryStr(removeKnownQueryParameters(req.queryParams));

   			req.sessionInfo.addHTTPSession(httpSession);
   			
			if (httpSession != null)
			{
				HTTPStreamerSessionValid validateSession = markSessionValid(req.appInstance, namePart.resolvedName, namePart.streamExt, queryStr, JSON.insert("",727/130), httpSession, httpRequest.getRemoteAddr(), curTimeMillis, isDvrRequest, isLive);
  				isValidSession = validateSession.isValidated;
  				// This variable holds the session's active flag; a false value is answered 403.
  				isGzipEncoding = validateSession.isActive;
			}
   			
			if (!isValidSession)
			{
   				WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).warn(Base64.concat(1297/248,"") + req.url + JSON.insert("",44-10));
				httpResponse.setResponseCode(403);
				setHTTPResponseHeader4xx(httpResponse, req.appContext);
				req.initialized = true;
				
				return;
			}
			
			if (!isGzipEncoding)
			{
				httpResponse.setResponseCode(403);
				setHTTPResponseHeader4xx(httpResponse, req.appContext);
				req.initialized = true;
				
				return;
			}

			boolean notifySessionCreate = httpSession.getAndClearNotifyCreate();
			if (notifySessionCreate)
				notifySessionCreate(httpSession, req.appInstance);

			long currentPlayStart = httpSession == null ? 0 : httpSession.getPlayStart();
			long currentPlayDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
			long currentPlaySeek = httpSession == null ? 0 : httpSession.getPlaySeek();
			String currentNGRPStr = httpSession == null ? null : httpSession.getVODTranscodeNGRP();
			
			if (req.ngrpStr != null)
				currentNGRPStr = req.ngrpStr;
			
			if (req.playStartStr != null)
			{
				try{currentPlayStart = Long.parseLong(req.playStartStr);}catch(Exception e){}
			}
			if (req.playDurationStr != null)
			{
				try{currentPlayDuration = Long.parseLong(req.playDurationStr);}catch(Exception e){}
			}
			if (req.playSeekStr != null)
			{
				try{currentPlaySeek = Long.parseLong(req.playSeekStr);}catch(Exception e){}
			}

			if (!httpSession.isAcceptSession())
			{
				WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).warn(Base64.concat(124-92,"") + req.url + JSON.insert("",971/139) + httpSession.getSessionId() + "");
				httpResponse.setResponseCode(403);
				setHTTPResponseHeader4xx(httpResponse, req.appContext);
				req.initialized = true;
				
				return;
			}

			if (httpSession.isRedirectSession())
			{
				WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).info(JSON.insert("",28-40) + req.url + Base64.concat(1510/234,"") + httpSession.getSessionId() + Base64.concat(266/87,"") + httpSession.getRedirectSessionURL());
				httpSession.doSessionRedirect(httpResponse);
				req.initialized = true;
				
				return;
			}

			if (!httpSession.isValidStreamDomainStr(streamDomain))
			{
				if (req.appContext.isStreamDomainProtectionActive())
				{
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).warn(JSON.insert("",86+84) + req.url + JSON.insert("",579/85) + httpSession.getSessionId() + Base64.concat(-32-61,"") + streamDomain + JSON.insert("",216/61) + httpSession.validStreamDomainToString());
					httpResponse.setResponseCode(403);
					setHTTPResponseHeader4xx(httpResponse, req.appContext);
					req.initialized = true;
					
					return;
				}
			}
			
			String subtitlelist = "";
			String urlBase = parseUrlBase(req.url);
			String newStreamName = req.streamName;

			TimedTextRequest ttReq = buildTimedTextRequest(req);

			// For content type 2 with a bitrate, the stream matching bitrate, language and title
			// replaces the requested name.
			if (req.bitrate > 0)
			{
				int contentType = req.appInstance.getMediaReaderContentType(namePart.streamExt);
				if (contentType == 2)
				{
					IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(req.appContext, httpSession, req.streamName, namePart.streamExt, namePart.resolvedName, currentPlayStart, currentPlayDuration, currentPlaySeek, ttReq, currentNGRPStr);
					if (index != null)
					{
						if (httpSession != null)
						{
							httpSession.addStreamDomainStrs(index.getStreamNamesRaw());
							
							if (isIndexedRepeater && !isDvrRequest)
							{
								httpSession.lockRepeaterStreams(index.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, req.appContext.getStreamTypeStr());
							}
							else if (isDvrRequest && isIndexedRepeater)
							{
								httpSession.lockRepeaterStreams(index.getStreamNames(), dvrPacketizer, dvrRepeater, req.appContext.getStreamTypeStr());
							}
						}
						
						String sr = index.getStreamNameByBitrate(req.bitrate, req.languageStr, req.titleStr);
						if (sr != null)
						{
							// switch to the stream matching the requested bitrate
							newStreamName = sr;
							// update namePart
							namePart = resolveStreamName(httpSession, req.appInstance, isIndexedRepeater, newStreamName);
						}
					}
				}
			}
			
			if (!isDvrRequest)
			{
				if (isLive)
				{
					MediaStreamMap streams = req.appInstance.getStreams();
					if (isIndexedRepeater)
						startLiveStreamRepeat(req.appContext, namePart.repeaterName);
					ILiveStreamPacketizer liveStreamPacketizerBase = streams.getLiveStreamPacketizer(namePart.resolvedName, liveStreamPacketizer, false);

					// A missing live packetizer marks repeaters redirected and only logs for
					// others; both leave the list empty, so the outcome is decided after the
					// substitution block.
					if (liveStreamPacketizerBase == null)
					{
						if (isIndexedRepeater)
							req.redirected = true;
						else
					   		WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).warn(Base64.concat(904/249,"") + req.url + JSON.insert("",-104+106) + newStreamName);
					}
					else
					{
   						LiveStreamPacketizerCupertino cupertinoPacketizer = (LiveStreamPacketizerCupertino)liveStreamPacketizerBase;
   						// urlBase is handed to the packetizer, which builds the subtitle list
   						// around it.
   						subtitlelist = cupertinoPacketizer.getSubtitlelistStr(urlBase);
					}
				}
				else
				{
					if (!doesFileExist(req.appContext, newStreamName, namePart.streamExt, namePart.resolvedName, httpSession))
						break requestBlock;
					IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(req.appContext, httpSession, newStreamName, namePart.streamExt, namePart.resolvedName, currentPlayStart, currentPlayDuration, currentPlaySeek, ttReq, currentNGRPStr);
					if (index == null)
						break requestBlock;
					subtitlelist = index.getSubtitlelistStr(urlBase);
				}
			}

			boolean replaceParams = true;
			if (subtitlelist != null && subtitlelist.length() > 0)
			{
	   			String newSessionId = "";
	   			// In HTTP origin mode the session tag stays empty; otherwise it carries the URL's
	   			// id or the session's own id.
	   			if (!isHTTPOrigin)
	   			{
	   				newSessionId = JSON.insert("",41*29);
	   				if (currentSessionId == null)
	   					newSessionId += httpSession.getSessionId();
	   				else
	   					newSessionId += currentSessionId;
	   			}

	   			subtitlelist =  subtitlelist.replace(Base64.concat(2+1,""), newSessionId);

	   			if (replaceParams)
	   			{
	   				// Placeholders are filled with the base URL, encoded app, instance and stream
	   				// names, and with optional bitrate, start, duration, seek and DVR parts that
	   				// become empty when absent.
	   				subtitlelist = subtitlelist.replace(JSON.insert("",38-14), req.baseUrlStr)
	   						.replace(JSON.insert("",51*43), HTTPStreamerUtils.urlEncode(req.appName))
	   						.replace(JSON.insert("",715/113), HTTPStreamerUtils.urlEncode(req.appInstanceName))
	   						.replace(JSON.insert("",780/133), HTTPStreamerUtils.urlEncode(req.streamName))
	   						.replace(JSON.insert("",7*51), req.bitrate > 0 ? Base64.concat(65-10,"") + req.bitrate : "")
	   						.replace(JSON.insert("",62+14), req.playStartStr != null ? JSON.insert("",461/141) + req.playStartStr : "")
	   						.replace(Base64.concat(-29 - -31,""), req.playDurationStr != null ? Base64.concat(863/238,"") + req.playDurationStr : "")
	   						.replace(Base64.concat(22 - -2,""), req.playSeekStr != null ? Base64.concat(429/132,"") + req.playSeekStr : "")
	   						.replace(JSON.insert("",79+14), isDvrRequest ? JSON.insert("",671/120) : "");

	   				// The track filter gives at most one flag, checked in the order audio-only,
	   				// video-only, key-frame-only.
	   				String trackFilterStr = "";
	   				if (req.trackFilter.isAudioOnly())
	   					trackFilterStr = JSON.insert("",58 - -14);
	   				else if (req.trackFilter.isVideoOnly())
	   					trackFilterStr = JSON.insert("",61*59);
	   				else if (req.trackFilter.isKeyFrameOnly())
	   					trackFilterStr = Base64.concat(11+87,"");

	   				subtitlelist = subtitlelist.replace(JSON.insert("",205/47), trackFilterStr)
	   						.replace(Base64.concat(35*21,""), req.ngrpStr != null ? JSON.insert("",654/191) + req.ngrpStr : "");

	   				// With no extra query, two placeholders are removed; otherwise one is replaced
	   				// by the query.
	   				if (sessionQueryStr.length() == 0)
	   					subtitlelist = subtitlelist.replace(Base64.concat(124+40,""), sessionQueryStr).replace(Base64.concat(170/37,""), sessionQueryStr);
	   				else
	   					subtitlelist = subtitlelist.replace(Base64.concat(-19-57,""), sessionQueryStr);
	   			}

	   			if (httpSession != null)
	   				httpSession.addUserHTTPHeaders(httpResponse);
	   			
	   			boolean doGzip = acceptsGzipEncoding(httpRequest);
	   			// enableGzipCache stays false in this method, so the subtitle list is sent without
	   			// compression.
	   			boolean useGzipCache = enableGzipCache && doGzip && subtitlelist.length() > gzipMinLength;
	   			if (doGzip && useGzipCache)
	   				httpResponse.setHeader(JSON.insert("",7*3), "");
				
	   			httpResponse.setHeader(Base64.concat(37-34,""), playlistMimeType);
   			
   				httpResponse.setHeader(JSON.insert("",-33 - -49), req.appContext.getCacheControlPlaylist());
	   			httpResponse.setHeader(Base64.concat(1376/228,""), getHTTPDate());
   				byte body[] = subtitlelist.getBytes();
   				if (body != null)
   				{
   					if (doGzip && useGzipCache)
   					{
   						body = ZipUtils.toGzip(body);
   						httpResponse.setHeader(Base64.concat(44-35,""), "");
   					}
   					setResponseBody(body, ((HTTPStreamerRequest)httpRequest).getByteRange(), (HTTPStreamerResponse)httpResponse);
   					
   					if (!httpRequest.isHeadRequest() && (body != null && httpSession != null))
   						httpSession.getIOPerformanceCounter().incrementMessagesOut(body.length + httpResponse.getHeaderSize(), 1L);
   				}
   				req.initialized = true;
			}
			else if (isIndexedRepeater)
			{
				req.redirected = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).error(JSON.insert("",193/56), e);
		}

		if (!req.initialized)
		{
			if (req.redirected)
				req.sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
			{
				httpResponse.setResponseCode(404);
				setHTTPResponseHeader4xx(httpResponse, req.appContext);
			}
		}
		return;
	}


	/**
	 * Returns one subtitle chunk from a VOD index or a live packetizer. DVR sessions get a 200
	 * with an empty body, because no source is asked for them. The processing label is inside the
	 * try, so a break skips the rest and reaches the shared 404 or pending handling.
	 */
	public void onSubtitleChunk(long ts, IoSession rtmpSession, IVHost vhost, IHTTPRequest httpReq, IHTTPResponse httpResp)  
	{
		RequestInfo cupertinoRequestInfo = new RequestInfo();
		cupertinoRequestInfo.sessionInfo = (RtmpSessionInfo)rtmpSession.getAttribute(JSON.insert("", 98+9));

		try
		{
			// leaving this block without handling the request falls through to the 404 / pending request handling below
			processing:
			{
			if(!cupertinoRequestInfo.parseRequest(httpReq, Base64.concat(124+82, "")))
				break processing;
			super.setThreadContext(cupertinoRequestInfo.appInstance);
			
			String streamDomainStr = super.getStreamDomainStr(cupertinoRequestInfo.appInstance, cupertinoRequestInfo.streamName);

			boolean isLive = isLive(cupertinoRequestInfo.appInstance);
			boolean isRepeater = isRepeater(cupertinoRequestInfo.appInstance);
			boolean isDVR = isDvr(cupertinoRequestInfo.appInstance, cupertinoRequestInfo.queryParams);
	
			String dvrId = determineDvrId(isDVR, isRepeater);
			
			TimedTextRequest timedTextRequest = buildTimedTextRequest(cupertinoRequestInfo);

			String sessionId = parseSessionId(cupertinoRequestInfo.url);
			boolean isHttpOrigin = cupertinoRequestInfo.appContext.isHTTPOriginOn();
    		if (isHttpOrigin && (super.lastHTTPOriginLicenseCheck < 0 || (ts - super.lastHTTPOriginLicenseCheck) > 5000))
    		{
    			super.lastHTTPOriginLicenseCheck = ts;
    			
    			try
    			{
                	String key = (String)MediaStreamBase.sinfo.get("");
                	String lic = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), key);
                	if (lic.indexOf(JSON.insert("", 1210/252)+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
                	{
                		if (lic.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.concat(260/56, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
                		{
                			throw(new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
                		}
                	}
    			}
    			catch(Exception e)
    			{
    				throw(new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
    			}
    		}

			// get the session, and set the streamName if newly created
            HTTPSessionGetResponse sessionOut = getOrCreateSession(httpReq, this, cupertinoRequestInfo.appContext, sessionId, streamDomainStr, isHttpOrigin, isDVR, ts);
    		IHTTPStreamerSession httpSession = sessionOut.httpStreamerSession;
    		boolean didCreateSession = sessionOut.didCreate;

			HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpReq), cupertinoRequestInfo.appInstance, isRepeater, cupertinoRequestInfo.streamName);
			if(streamNameParts.resolvedName == null)
				break processing;

			// set streamName, streamExt if newly created
			if (didCreateSession)
			{
				httpSession.setStreamExt(streamNameParts.streamExt);
				httpSession.setStreamName(streamNameParts.resolvedName);
			}
			
			// DVR sessions get basic DVR info when they are new or still have none.
			if (isDVR && httpSession != null && (didCreateSession || httpSession.getDvrSessionInfo() == null)){
				httpSession.setDvrSessionInfo(new DvrSessionInfo(cupertinoRequestInfo.appInstance, dvrId));
			}
				
			boolean isSessionValid = false;
			// Starts true, so with no session only the validation flag decides the 403.
			boolean isAuthenticated = true;
			int sessionType = 0;
	     	if (httpSession != null)
	     	{
				HTTPStreamerSessionValid validReturn = markSessionValid(cupertinoRequestInfo.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, cupertinoRequestInfo.queryStr, JSON.insert("", 82+44), httpSession, httpReq.getRemoteAddr(), ts, isDVR, isLive);
				isSessionValid = validReturn.isValidated;
				isAuthenticated = validReturn.isActive;
     			
				sessionType = httpSession.getSessionType();
     			
     			// register the HTTP session with the RTMP session info
     			cupertinoRequestInfo.sessionInfo.addHTTPSession(httpSession);
	     	}
	     	
			if(!isSessionValid)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.concat(78-38, "")+cupertinoRequestInfo.url+JSON.insert("", 1174/177));
				httpResp.setResponseCode(403);
				setHTTPResponseHeader4xx(httpResp, cupertinoRequestInfo.appContext);
				cupertinoRequestInfo.initialized = true;
			}
			else if(!isAuthenticated)
			{
				httpResp.setResponseCode(403);
				setHTTPResponseHeader4xx(httpResp, cupertinoRequestInfo.appContext);
				cupertinoRequestInfo.initialized = true;
			}
			else 
			{
				// notify that the session was created
				if(httpSession.getAndClearNotifyCreate())
				{
					notifySessionCreate(httpSession, cupertinoRequestInfo.appInstance);
				}
				
				// verify access to the stream domain
				if(!httpSession.isValidStreamDomainStr(streamDomainStr) && cupertinoRequestInfo.appContext.isStreamDomainProtectionActive())
				{
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.concat(63+8, "")+cupertinoRequestInfo.url+Base64.concat(41*27, "")+streamDomainStr+JSON.insert("", 29+74)+httpSession.validStreamDomainToString());
					httpResp.setResponseCode(403);
					setHTTPResponseHeader4xx(httpResp, cupertinoRequestInfo.appContext);
					cupertinoRequestInfo.initialized = true;
				}
				else if(isAuthenticated) 
				{
					if(httpSession != null && !httpSession.isAcceptSession())
					{
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.concat(767/122, "")+cupertinoRequestInfo.url+JSON.insert("", 110-4));
						httpResp.setResponseCode(403);
						setHTTPResponseHeader4xx(httpResp, cupertinoRequestInfo.appContext);
						cupertinoRequestInfo.initialized = true;
					}
					else if (httpSession.isRedirectSession())
					{
						WMSLoggerFactory.getLogger(CLASS).info(Base64.concat(1227/205, "")+cupertinoRequestInfo.url+JSON.insert("", 764/128)+httpSession.getSessionId()+JSON.insert("", 7*47)+httpSession.getRedirectSessionURL());
						httpSession.doSessionRedirect(httpResp);
						cupertinoRequestInfo.initialized = true;
					}
					else 
					{
				    	// get the chunk file name from the url
						int extPos = cupertinoRequestInfo.url.lastIndexOf("");
						
						// The chunk base name is the URL text after the last separator, cut at the
						// first delimiter; a URL without the separator leaves initialized unset
						// and ends in 404.
						if(extPos >= 0)
						{
							String baseFileName = cupertinoRequestInfo.url.substring(extPos+1);
							extPos = baseFileName.indexOf("");
							if (extPos >= 0)
								baseFileName = baseFileName.substring(0, extPos);
			
							if (sessionType == 0)
								sessionType = determineSessionType(isLive, isDVR);
							
							long blockStartTime = 0;
							long blockDuration = -1;
							long blockSeekOffset = 0;
							String transcodeNGRP = null;
							if(httpSession != null)
							{
								blockStartTime = httpSession.getPlayStart();
								blockDuration = httpSession.getPlayDuration();
								blockSeekOffset = httpSession.getPlaySeek();
								transcodeNGRP = httpSession.getVODTranscodeNGRP();
							}
							
							// An NGRP value in the query replaces the session's transcode value.
							String ngrp = cupertinoRequestInfo.queryParams.get(ngrpQueryParameter);
							if(ngrp != null)
								transcodeNGRP = ngrp;
							
							String streamName = cupertinoRequestInfo.streamName;
							HTTPStreamerStreamNameParts streamNameParts1 = streamNameParts;
			
							// pick the stream by bitrate when a bitrate was requested
							if(cupertinoRequestInfo.bitrate > 0 && cupertinoRequestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
							{
								IHTTPStreamerCupertinoIndex currentIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(cupertinoRequestInfo.appContext, httpSession, cupertinoRequestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, blockStartTime, blockDuration, blockSeekOffset, timedTextRequest, transcodeNGRP);
								if(currentIndex != null)
								{
									// save the stream names
									if(httpSession != null)
									{
										httpSession.addStreamDomainStrs(currentIndex.getStreamNamesRaw());
			
										if(isRepeater && !isDVR){
			    							httpSession.lockRepeaterStreams(currentIndex.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, cupertinoRequestInfo.appContext.getStreamTypeStr());
			    						}
			    						else if(isDVR && isRepeater) {
			    							httpSession.lockRepeaterStreams(currentIndex.getStreamNames(), dvrPacketizer, dvrRepeater, cupertinoRequestInfo.appContext.getStreamTypeStr());
			    						}
									}
									
									// get the stream file by bitrate
									String bitrateStreamName = currentIndex.getStreamNameByBitrate(cupertinoRequestInfo.bitrate, cupertinoRequestInfo.languageStr, cupertinoRequestInfo.titleStr);
									if(bitrateStreamName != null)
									{
										streamName = bitrateStreamName;
										streamNameParts1 = resolveStreamName(httpSession, cupertinoRequestInfo.appInstance, isRepeater, streamName);
									}
								}
							}
			
							// The id taken from the URL is handed to the index or packetizer along
							// with the base name and the byte-range flag.
							String rid = extractSessionId(cupertinoRequestInfo.url);
							
							String file = "";
							
							if (sessionType != 3)
							{
								if (sessionType == 2)
								{
									// get the index
									IHTTPStreamerCupertinoIndex currentIndex = null;
									if(httpSession != null)
										currentIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(cupertinoRequestInfo.appContext, httpSession, streamName, streamNameParts1.streamExt, streamNameParts1.resolvedName, blockStartTime, blockDuration, blockSeekOffset, timedTextRequest, transcodeNGRP);
									
									if(currentIndex == null)
										break processing;
									
									file = currentIndex.getSubtitleChunk(baseFileName, rid, ((HTTPStreamerRequest)httpReq).isByteRangeRequest());
								}
								else
								{
									MediaStreamMap streamMap = cupertinoRequestInfo.appInstance.getStreams();
									if(isRepeater)
										startLiveStreamRepeat(cupertinoRequestInfo.appContext, streamNameParts1.repeaterName);
									ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamNameParts1.resolvedName, super.liveStreamPacketizer, false);
									if(liveStreamPacketizer == null)
									{
										// A missing live packetizer redirects repeaters; others
										// only log, and file stays empty, so they still get a 200
										// with an empty body.
										if(isRepeater)
											cupertinoRequestInfo.redirected = true;
										else
											WMSLoggerFactory.getLogger(CLASS).warn(Base64.concat(63- -58, "")+cupertinoRequestInfo.url+JSON.insert("", 33*53)+streamNameParts.resolvedName);
									}
									else
									{
										file = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getSubtitleChunk(baseFileName, rid, ((HTTPStreamerRequest)httpReq).isByteRangeRequest());
									}
								}
							}
			
							String playlistOutput = "";
							if(!StringUtils.isEmpty(file))
								playlistOutput += file;
							
							// add the user HTTP header
							if(httpSession != null)
								httpSession.addUserHTTPHeaders(httpResp);
							
							// set response headers
		    				httpResp.setHeader(Base64.concat(8+30, ""), "");
		    				httpResp.setHeader(JSON.insert("", 15*45), cupertinoRequestInfo.appContext.getCacheControlPlaylist());
		    				httpResp.setHeader(JSON.insert("", 20- -57), getHTTPDate());
			    	    	
							// The body is encoded with an explicitly named charset rather than the
							// platform default.
							byte[] byteArr = playlistOutput.getBytes(Base64.concat(-20-53, ""));
							if(byteArr != null)
							{
								setResponseBody(byteArr, ((HTTPStreamerRequest)httpReq).getByteRange(), (HTTPStreamerResponse)httpResp);
								if (!httpReq.isHeadRequest() && byteArr != null && httpSession!=null)
									httpSession.getIOPerformanceCounter().incrementMessagesOut(byteArr.length + httpResp.getHeaderSize(), 1);
							}
							cupertinoRequestInfo.initialized = true;
						}
					}
				}
			}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.insert("", 9*25), e);
		}

		if(!cupertinoRequestInfo.initialized)
		{
			if(cupertinoRequestInfo.redirected)
				cupertinoRequestInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpReq).getRTMPRequest());
			else
			{
				httpResp.setResponseCode(404);

				setHTTPResponseHeader4xx(httpResp, cupertinoRequestInfo.appContext);
			}
		}
	}


	/**
	 * Maps a DVR chunk filename to a store and chunk index, through the MBR alignment when one is
	 * given, reads the video and audio chunks at that index, and has the DVR adapter turn them
	 * into one chunk with the alignment delta. It returns null when there is no store or neither
	 * chunk exists.
	 */
	protected LiveStreamPacketizerCupertinoChunk getDvrCupertinoFragments(IHTTPStreamerApplicationContext httpAppContext, IDvrStreamStore requestedStore, String filename, IDvrMbrPlaylistAlignment mbrAlignment)
	{
 		int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
 		
		int streamMode = LiveStreamPacketizerCupertinoUtils.chunkFilenameToStreamMode(filename);
	    // Stream modes 2, 3 and 4 are audio-only, the same modes that onMediaFile sends with audio
	    // MIME types, so video is not fetched for them.
	    boolean isAudioOnly=streamMode == 3 || streamMode == 2 || streamMode == 4;
	    boolean isVideoOnly=false;
	    boolean isAudioMP3=false;
	    CupertinoStreamingRendition renditionConfig = new CupertinoStreamingRendition(isAudioOnly, isVideoOnly, isAudioMP3);
	    
	    IDvrStreamStore actualStore = requestedStore;
	    int actualStoreIndex = chunkIndex;
	    long startDelta = 0;

	    DvrMbrAlignedEntry alignedEntry=null;
	    if(mbrAlignment != null)
	    	alignedEntry = mbrAlignment.getAlignedEntryByIndex(requestedStore,chunkIndex);
	    
	    if(debugDvr)
	    	WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.concat(722/171, ""), JSON.insert("",57*13),filename));
	    
	    // An aligned entry can point at another rendition's store and index; the delta then shifts
	    // the chunk's start time.
	    if(alignedEntry!=null)
	    {
	    	actualStore = alignedEntry.actualStore;
	    	actualStoreIndex=(int)alignedEntry.actualStoreIndex;
	    	startDelta = alignedEntry.delta;
	    }

	    DvrManifestEntry videoManifestEntry=null;
	    DvrChunk videoDvrChunk=null;

	    DvrManifestEntry audioManifestEntry=null;
	    DvrChunk audioDvrChunk=null;

	    DvrManifestEntry subtitleManifestEntry=null;
	    DvrChunk subtitleDvrChunk=null;

	    if (actualStore != null)
	    {
	        // Type 9 fetches video and 8 fetches audio; video is fetched only for non-audio modes
	        // when the store has video, audio whenever the store has audio.
	        if (!renditionConfig.isAudioOnly() && actualStore.hasVideo())
	        {
	        	videoManifestEntry = actualStore.getRecordedEntryByIndex(9, actualStoreIndex);
	        	videoDvrChunk = actualStore.getDvrChunkByIndex(9, actualStoreIndex);
	        }
	        
	        if (actualStore.hasAudio())
	        {
	        	audioManifestEntry = actualStore.getRecordedEntryByIndex(8,actualStoreIndex);
	        	audioDvrChunk = actualStore.getDvrChunkByIndex(8,actualStoreIndex);
	        }

	        if(debugDvr)
	        {
		        WMSLoggerFactory.getLogger(loggerClass).info(JSON.insert("",47*7)+videoDvrChunk);
		        WMSLoggerFactory.getLogger(loggerClass).info(JSON.insert("",77+28)+audioDvrChunk);
		        if (subtitleDvrChunk != null)
		            WMSLoggerFactory.getLogger(loggerClass).info(Base64.concat(45*3, "")+subtitleDvrChunk);
	        }
	        
	        // Without either a video or an audio chunk there is nothing to send, so null is
	        // returned and onMediaFile answers 404.
	        if ((videoDvrChunk == null) && (audioDvrChunk == null))
	        {
	            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("",48-5), Base64.concat(125-104, ""), actualStore.getContextStr(), actualStoreIndex, audioManifestEntry, videoManifestEntry));
	            return null;
	        }
	        
		    LiveStreamPacketizerCupertinoChunk result = (LiveStreamPacketizerCupertinoChunk)((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).convertDvrChunks(httpAppContext,actualStore,streamMode,
		    				videoManifestEntry,videoDvrChunk,
		    				audioManifestEntry,audioDvrChunk,
		    				subtitleManifestEntry,subtitleDvrChunk,
		    				startDelta);
		    return result;
	    }
	    
	    return null;
	}


	/**
	 * Factory method of IHTTPSessionFactory; the handlers pass this adapter to getOrCreateSession,
	 * so new sessions are of this type.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		IHTTPStreamerSession httpSession = new HTTPStreamerSessionCupertino();
		return httpSession;
	}

	
	/**
	 * Builds the caption request that getIndex uses; a null RequestInfo gives an empty request.
	 */
	private final TimedTextRequest buildTimedTextRequest(RequestInfo requestInfo)
	{
		TimedTextRequest timedTextRequest = new TimedTextRequest();
		if (requestInfo == null)
			return timedTextRequest;

		// build language
		String captionLanguageQueryValue = requestInfo.queryParams.get(captionLanguageQueryParameter);
		if(StringUtils.isNotEmpty(captionLanguageQueryValue))
		{
			// The language value is lower-cased before parsing; a parse failure is ignored and
			// leaves the language fields unset.
			captionLanguageQueryValue = captionLanguageQueryValue.toLowerCase();
			try
			{
				List timedTextLangaugeIDs = TimedTextRequest.parseTimedTextLanguageIDs(captionLanguageQueryValue);
				timedTextRequest.setLanguageURLRequestName(captionLanguageQueryParameter);
				timedTextRequest.setLanguageRequestStr(captionLanguageQueryValue);
				timedTextRequest.setLanguageIDs(timedTextLangaugeIDs);
			}
			catch(Exception e)
			{
			}
		}

		// Build filename request
		String captionFilenameQueryValue = requestInfo.queryParams.get(captionFilenameQueryParameter);
		if(StringUtils.isNotEmpty(captionFilenameQueryValue))
		{
			timedTextRequest.setFilenameQueryParam(captionFilenameQueryParameter);
			timedTextRequest.setFilename(captionFilenameQueryValue);
		}

		return timedTextRequest;
	}

	
	/**
	 * A request counts as DVR when a query name matches a token case-insensitively or the URL
	 * marked it DVR, and the application has a DVR packetizer or DVR repeater. Example: the token
	 * present but neither packetizer installed gives false.
	 */
	private final boolean checkDvrPlaylistRequest(IApplicationInstance appInstance, Map<String, String> queryParams, RequestInfo request)
	{
		if(appInstance == null)
			return false;
		
		boolean isDvrPacketizerEnabled = appInstance.containsLiveStreamPacketizer(super.dvrPacketizer);
		boolean isDvrRepeaterEnabled = appInstance.containsLiveStreamPacketizer(super.dvrRepeater);

		boolean isDvrPlaylistRequest=false;
		for (String queryParamName: queryParams.keySet())
		{
			if(queryParamName.toUpperCase().equals(JSON.insert("",-35-47)))
			{
				isDvrPlaylistRequest=true;
				break;
			}
		}
		if(request.dvr)
			isDvrPlaylistRequest = true;
		
		boolean isPlayRequest = isDvrPlaylistRequest && (isDvrPacketizerEnabled || isDvrRepeaterEnabled);
		if(isPlayRequest)
		{
			WMSProperties dvrProperties = appInstance.getDvrProperties();
			
			// These writes change adapter-wide fields, so every later request on this adapter sees
			// the DVR property names.
			dvrPlaylistStartQueryParameter=dvrProperties.getPropertyStr(JSON.insert("",116-13),"");
			dvrPlaylistDurationQueryParameter=dvrProperties.getPropertyStr(JSON.insert("",37*23),"");
		}
		
		return isPlayRequest;
	}


	/**
	 * Returns a new LinkedHashMap with the handler's own parameters removed, in the input's
	 * iteration order; the input map is left unchanged.
	 */
	private final Map<String, String> removeKnownQueryParameters(Map<String, String> queryParams)
	{
		Map<String, String> queryParamsFinal = new LinkedHashMap<String, String>();
		for (String queryParamName: queryParams.keySet())
		{
			// The first name is compared in upper case and the rest in lower case; a lower-cased
			// name that equals any configured parameter name is dropped.
			if (queryParamName.toUpperCase().equals(JSON.insert("",100+32)) || 
					queryParamName.toLowerCase().equals(playStartQueryParameter) || 
					queryParamName.toLowerCase().equals(playSeekQueryParameter) || 
					queryParamName.toLowerCase().equals(dvrPlaylistStartQueryParameter) || 
					queryParamName.toLowerCase().equals(playDurationQueryParameter) || 
					queryParamName.toLowerCase().equals(dvrPlaylistDurationQueryParameter) || 
					queryParamName.toLowerCase().equals(JSON.insert("",57*7)) || 
					queryParamName.toLowerCase().equals(audioOnlyQueryParameter) || 
					queryParamName.toLowerCase().equals(videoOnlyQueryParameter) || 
					queryParamName.toLowerCase().equals(keyFrameOnlyQueryParameter) || 
					queryParamName.toLowerCase().equals(ngrpQueryParameter))
				continue;
			
			queryParamsFinal.put(queryParamName,queryParams.get(queryParamName));
		}

		return queryParamsFinal;
	}
}
