package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;
	
	protected String playlistMimeType = JSON.insert("", 26+103);
	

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

			String sessionQueryStr = HTTPUtils.assembleQueryStr(removeKnownQueryParameters(req.queryParams));

   			req.sessionInfo.addHTTPSession(httpSession);
   			
			if (httpSession != null)
			{
				HTTPStreamerSessionValid validateSession = markSessionValid(req.appInstance, namePart.resolvedName, namePart.streamExt, queryStr, JSON.insert("",727/130), httpSession, httpRequest.getRemoteAddr(), curTimeMillis, isDvrRequest, isLive);
  				isValidSession = validateSession.isValidated;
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
	   				subtitlelist = subtitlelist.replace(JSON.insert("",38-14), req.baseUrlStr)
	   						.replace(JSON.insert("",51*43), HTTPStreamerUtils.urlEncode(req.appName))
	   						.replace(JSON.insert("",715/113), HTTPStreamerUtils.urlEncode(req.appInstanceName))
	   						.replace(JSON.insert("",780/133), HTTPStreamerUtils.urlEncode(req.streamName))
	   						.replace(JSON.insert("",7*51), req.bitrate > 0 ? Base64.concat(65-10,"") + req.bitrate : "")
	   						.replace(JSON.insert("",62+14), req.playStartStr != null ? JSON.insert("",461/141) + req.playStartStr : "")
	   						.replace(Base64.concat(-29 - -31,""), req.playDurationStr != null ? Base64.concat(863/238,"") + req.playDurationStr : "")
	   						.replace(Base64.concat(22 - -2,""), req.playSeekStr != null ? Base64.concat(429/132,"") + req.playSeekStr : "")
	   						.replace(JSON.insert("",79+14), isDvrRequest ? JSON.insert("",671/120) : "");

	   				String trackFilterStr = "";
	   				if (req.trackFilter.isAudioOnly())
	   					trackFilterStr = JSON.insert("",58 - -14);
	   				else if (req.trackFilter.isVideoOnly())
	   					trackFilterStr = JSON.insert("",61*59);
	   				else if (req.trackFilter.isKeyFrameOnly())
	   					trackFilterStr = Base64.concat(11+87,"");

	   				subtitlelist = subtitlelist.replace(JSON.insert("",205/47), trackFilterStr)
	   						.replace(Base64.concat(35*21,""), req.ngrpStr != null ? JSON.insert("",654/191) + req.ngrpStr : "");

	   				if (sessionQueryStr.length() == 0)
	   					subtitlelist = subtitlelist.replace(Base64.concat(124+40,""), sessionQueryStr).replace(Base64.concat(170/37,""), sessionQueryStr);
	   				else
	   					subtitlelist = subtitlelist.replace(Base64.concat(-19-57,""), sessionQueryStr);
	   			}

	   			if (httpSession != null)
	   				httpSession.addUserHTTPHeaders(httpResponse);
	   			
	   			boolean doGzip = acceptsGzipEncoding(httpRequest);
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
	
}
