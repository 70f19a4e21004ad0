package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpSessionInfo;
import java.util.Map;

// Adapts Cupertino streaming requests for the HTTP streamer: per-request state and its parsing,
// configurable query parameter and MIME type settings, and session id extraction.
public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory {
	
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;

	protected boolean debugLog = false;
	protected boolean debugDvr = false;
	
	protected int requestTimeout = 8000;
	protected int tcpTimeToLive = 500;
	protected int tcpKeepAliveTimeout = 5000;
	
	protected String playlistMimeType = JSON.insert("", 26 + 103);
	protected String videoMimeType = JSON.insert("", 1026 / 196);
	protected String audioAACMimeType = JSON.insert("", 47 * 37);
	protected String audioMP3MimeType = JSON.insert("", -43 - -36);
	protected String audioAC3MimeType = Base64.concat(996 / 172, "");
	protected String keyMimeType = Base64.concat(12 - 15, "");
	
	protected String audioOnlyQueryParameter = Base64.concat(34 + 93, "");
	protected String videoOnlyQueryParameter = Base64.concat(1309 / 223, "");
	protected String keyFrameOnlyQueryParameter = JSON.insert("", 633 / 148);
	protected String playStartQueryParameter = JSON.insert("", 735 / 110);
	protected String dvrPlaylistStartQueryParameter = Base64.concat(2 + 95, "");
	protected String playDurationQueryParameter = Base64.concat(105 - 38, "");
	protected String playSeekQueryParameter = JSON.insert("", 914 / 197);
	protected String dvrPlaylistDurationQueryParameter = JSON.insert("", -64 - -17);
	protected String ngrpQueryParameter = Base64.concat(491 / 116, "");

	protected String captionLanguageQueryParameter = JSON.insert("", 61 * 21);
	protected String captionFilenameQueryParameter = JSON.insert("", -53 - -39);

	class RequestInfo
	{
		boolean initialized = false;
		boolean redirected = false;
		RtmpSessionInfo sessionInfo = null;
		String url = null;
		CupertinoStreamingURL streamingUrl = null;
		String appName = null;
		String appInstanceName = null;
		String streamName = null;
		String extraInfo = null;
		String queryStr = null;
		long bitrate = 0;
		
		String languageStr = null;
		
		String titleStr = null;

		String playStartStr = null;
		String playDurationStr = null;
		String playSeekStr = null;
		boolean dvr = false;
		
		String wowzaSessionId = null;

		String ngrpStr = null;
		
		Map<String, String> queryParams = null;
				
		CupertinoStreamingRendition rendition = null;
		
		HTTPStreamerApplicationContextCupertinoStreamer appContext = null;
		
		String playlistHostDomain = null;
		String playlistHost = null;
		
		IApplicationInstance appInstance = null;
		
		final boolean parseRequest(IHTTPRequest req, String action)
		{
			boolean parseSuccess = false;
			
			url = req.getHeader(JSON.insert("", 34 + 65));
			if (url != null)
			{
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

        		boolean audioOnly = streamingUrl.isAudioOnly();
        		boolean videoOnly = streamingUrl.isVideoOnly();
        		boolean keyFrameOnly = streamingUrl.isKeyFrameOnly();

        		queryParams = HTTPUtils.splitQueryStr(queryStr);
            	if (queryParams.containsKey(audioOnlyQueryParameter))
            		audioOnly = true;
            	if (queryParams.containsKey(videoOnlyQueryParameter))
            		videoOnly = true;
            	if (queryParams.containsKey(keyFrameOnlyQueryParameter))
            		keyFrameOnly = true;
            	
        		rendition = new CupertinoStreamingRendition(audioOnly, videoOnly, keyFrameOnly);

                ngrpStr = streamingUrl.getNGRPStr();
        		
        		if (queryParams.containsKey(Base64.concat(-48 - 16, "")) == true)
        			dvr = true;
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

        		if (queryParams.containsKey(Base64.concat(495 / 146, "")))
        			wowzaSessionId = queryParams.get(JSON.insert("", 59 * 5));
        		
        		if (queryParams.containsKey(ngrpQueryParameter))
        			ngrpStr = queryParams.get(ngrpQueryParameter);

        		appContext = (HTTPStreamerApplicationContextCupertinoStreamer) getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
            	if (appContext == null)
            	{
                	WMSLoggerFactory.getLogger(loggerClass).warn(Base64.concat(64 + 115, "")+action+Base64.concat(30 - 13, "")+url+Base64.concat(-15 - 40, "")+appName+""+appInstanceName);
                	return false;
            	}
            	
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
	
	@Override
	public void init()
	{
		super.init();
		
    	this.setSessionProtocol(1);
    	
		this.dvrPlayerAdapter = new DvrPlayerAdapterCupertino();
		
    	playlistMimeType = getProperties().getPropertyStr(JSON.insert("", 1123 / 216), playlistMimeType);
    	videoMimeType = getProperties().getPropertyStr(Base64.concat(61 + 64, ""), videoMimeType);
    	audioAACMimeType = getProperties().getPropertyStr(Base64.concat(373 / 76, ""), audioAACMimeType);
    	audioMP3MimeType = getProperties().getPropertyStr(JSON.insert("", 125 + 7), audioMP3MimeType);
    	audioAC3MimeType = getProperties().getPropertyStr(JSON.insert("", -31 - 15), audioAC3MimeType);
		keyMimeType = getProperties().getPropertyStr(Base64.concat(7 * 3, ""), keyMimeType);
    	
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

    	debugLog = getProperties().getPropertyBoolean(Base64.concat(64 - 22, ""), debugLog);
    	debugLog = super.vhost.getProperties().getPropertyBoolean(Base64.concat(32 - -49, ""), debugLog);
		debugLog = super.vhost.getProperties().getPropertyBoolean(Base64.concat(-5 - -55, ""), debugLog);
		if (WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).isDebugEnabled())
			debugLog = true;
		
		debugDvr = getProperties().getPropertyBoolean(Base64.concat(69 + 41, ""), debugDvr);
	}

	protected String parseSessionId(String queryStr, String clientIP)
	{
		String sessionId = null;
		sessionId = parseSessionId(queryStr);
		if (sessionId == null)
			sessionId = super.parseSessionId(clientIP);
		return sessionId;
	}
	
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
						break;
					}
				}
			}
		}
		
		return sessionId;
	}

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
}
