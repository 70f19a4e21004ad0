package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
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

import org.apache.commons.lang.StringUtils;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory {

	private static final Class<HTTPStreamerAdapterCupertinoStreamer> CLASS = HTTPStreamerAdapterCupertinoStreamer.class;
	
	protected String ngrpQueryParameter = Base64.concat(491/116, "");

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
			
			if (isDVR && httpSession != null && (didCreateSession || httpSession.getDvrSessionInfo() == null)){
				httpSession.setDvrSessionInfo(new DvrSessionInfo(cupertinoRequestInfo.appInstance, dvrId));
			}
				
			boolean isSessionValid = false;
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
}
