package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerByteRange;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import java.util.Set;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory{

	private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;

	protected boolean debugLog = false;

    protected int requestTimeout = 8000;
    protected int tcpTimeToLive = 500;
    protected int tcpKeepAliveTimeout = 5000;
    
    protected String playlistMimeType = JSON.insert("", 26 + 103);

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
		int inx = streamName.indexOf("");
		if (inx >= 0)
			streamName = streamName.substring(0, inx);
       boolean valid = super.canHandle(streamName);
        
       if (streamName.contains(Base64.concat(17 * 31, "")) && !streamName.contains(JSON.insert("", 3 * 57)))
          valid = false;
       
        if (debugLog)
        	WMSLoggerFactory.getLogger(loggerClass).debug(JSON.insert("", 879 / 150) + streamName + Base64.concat(38 + 68, "") + valid);

        return valid;
    }
    
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
    {	
		long currentTS = System.currentTimeMillis();
		if (request.getType() == 3) {
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.insert("", 102 + 35));
			RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();

			if (pendingRequest != null) {
				serviceMsg(currentTS, session, pendingRequest, response);
					
				if(rtmpSessionInfo.isPendingRequest())
				{
					long deltaTS = currentTS - pendingRequest.getCreateTime();
					if (deltaTS > requestTimeout) {
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.concat(-61 - -60, "")+requestTimeout);
						rtmpSessionInfo.getAndClearPendingRequest();
						response.setResponseCode(404);
					}
				}
			} else {
				
				boolean bClosed = false;
				
				long idleTime = currentTS - session.getLastIoTime();
				long bytesToWrite =  session.getScheduledWriteBytes();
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
	    	
	    	int inx = streamName.indexOf("");
			if (inx >= 0) {
				streamName = streamName.substring(0, inx);
			}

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
    
    private final boolean isSubtitlelist(String streamName)
	{
		if (streamName.endsWith(Base64.concat(815 / 178, ""))&&streamName.contains(Base64.concat(55 * 45, "")))
			return true;
		return false;
	}
    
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

			HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), reqInfo.appInstance, isRepeater, reqInfo.streamName);
			if (streamNameParts.resolvedName == null)
				break checkRequest;

			String playlistStr;
			if (reqInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2) {
				if (!doesFileExist(reqInfo.appContext, reqInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, createPhantomSessionIfNeeded(null, httpRequest)))
					break checkRequest;
				playlistStr = Base64.concat(10 - 15, "");
			} else {
				if (isDVR) {
					if (isRepeater)
						startDvrRepeat(reqInfo.appContext, streamNameParts.repeaterName);

					String streamName = streamNameParts.resolvedName;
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

			httpResponse.setHeader(Base64.concat(846 / 122, ""),playlistMimeType);
			httpResponse.setHeader(JSON.insert("", 591 / 157),reqInfo.appContext.getCacheControlPlaylist());
			httpResponse.setHeader(JSON.insert("", 15 + 92), getHTTPDate());

			if(playlistStr != null)
				setResponseBody(playlistStr.getBytes(), ((HTTPStreamerRequest)httpRequest).getByteRange(), (HTTPStreamerResponse)httpResponse);
			reqInfo.initialized = true;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.insert("", 29 * 13), e);
		}
    	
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
    
    public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest httpRequest) {
        // No HTTP Session here.  Create a phantom session.
	    if (httpSession == null) {
	        httpSession = new HTTPStreamerSessionCupertino();
	        if (httpRequest!=null)
	        	httpSession.extractHTTPRequestInfo(httpRequest);
	    }
	    return httpSession;
	}
	
}
