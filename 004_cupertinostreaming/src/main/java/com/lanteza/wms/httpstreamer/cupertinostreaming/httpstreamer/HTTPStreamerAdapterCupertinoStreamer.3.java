package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterContextCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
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
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpSessionInfo;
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
import java.util.List;
import java.util.Map;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> CLASS = HTTPStreamerAdapterCupertinoStreamer.class;

	protected String playlistMimeType = JSON.insert("", 14+12+103);
	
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
			
			String streamDomainStr = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);
			String sessionTag = parseSessionId(requestInfo.url, requestInfo.queryStr);			
			boolean isHttpOriginOn = requestInfo.appContext.isHTTPOriginOn();
			if (isHttpOriginOn)
			{
				// Check every 5 seconds
				if ((super.lastHTTPOriginLicenseCheck < 0) || ((lastHTTPOriginLicenseCheck - super.lastHTTPOriginLicenseCheck) > 5000))
				{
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
			
			boolean isMasterChunklist = !requestInfo.streamingUrl.isChunkList();
			boolean isLive = isLive(requestInfo.appInstance);
			boolean isRepeater = isRepeater(requestInfo.appInstance);
			boolean isDvr = checkDvrPlaylistRequest(requestInfo.appInstance, requestInfo.queryParams, requestInfo);
			String dvrId = determineDvrId(isDvr, isRepeater);
		    HTTPSessionGetResponse getSessionResponse = getOrCreateSession(httpRequest, this, requestInfo.appContext, sessionTag, streamDomainStr, isHttpOriginOn, isDvr, lastHTTPOriginLicenseCheck);
		    IHTTPStreamerSession httpSession = getSessionResponse.httpStreamerSession;
		    boolean isNewSession = getSessionResponse.didCreate;
		    
			DvrPlaylistRequest dvrPlaylistRequest = null;
			IDvrMbrPlaylistAlignment mbrAlignment = null;
			String sessionId = null;
			
			TimedTextRequest timedTextRequest = buildTimedTextRequest(requestInfo);
			
			HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), requestInfo.appInstance, isRepeater, requestInfo.streamName);
			if (streamNameParts.resolvedName == null)
				break handleRequest;
			
			if (httpSession == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.concat(32 - -43, "")+requestInfo.url+JSON.insert("", 24+23)+requestInfo.appName+""+requestInfo.appInstanceName);
			}
			else
			{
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
					
					if (requestInfo.redirected)
						break handleRequest;
				}
				
				if (isNewSession)
				{
					httpSession.setStreamExt(streamNameParts.streamExt);
					httpSession.setStreamName(streamNameParts.resolvedName);
				}
				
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
				
				String httpSessionQueryStr = HTTPUtils.assembleQueryStr(removeKnownQueryParameters(requestInfo.appContext.filterQueryStr(requestInfo.queryParams)));

				requestInfo.sessionInfo.addHTTPSession(httpSession);
				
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
	
				if (httpSession.getAndClearNotifyCreate())
					notifySessionCreate(httpSession, requestInfo.appInstance);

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
				
				String playlistStr = "";
				boolean appendQueryStr = false;
				boolean isEmpty = false;
				boolean useGzip = false;
				int gzipThreshold = 4000;
				IHTTPStreamerCupertinoIndex index = null;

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
				
				if ((requestInfo.bitrate <= 0) && (requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2))
				{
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
					boolean autoCreateKeyFrameOnlyPlaylist = !isLive && !isDvr && requestInfo.appContext.isCreateKeyFrameOnlyPlaylist();

					int extXVersion = requestInfo.appContext.getExtXVersion();
					int codecStringFormat = requestInfo.appContext.getCodecStringFormatId();
					requestInfo.appContext.isFloatingPointDurations();
					
					int audioVideoBandwidth = requestInfo.appContext.getDefaultVideoBitrate();
					int audioOnlyBandwidth = requestInfo.appContext.getDefaultAudioBitrate(); 
					int videoOnlyBandwidth = requestInfo.appContext.getDefaultVideoBitrate(); 
					int keyFrameOnlyBandwidth = 0;
					// bitrates calculated from the DVR store, used when the calculated bitrates are enabled
					int dvrAudioBitrate = audioOnlyBandwidth;
					int dvrAudioVideoBitrate = audioVideoBandwidth;
					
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
				            synchronized(objPlaylistWriterLock)
				            {
				            	List destinations = httpSession.getTranscoderVODIndexDestinationsOrder();
				            	Map destinationsMap = httpSession.getTranscoderVODIndexDestinationsMap();
					            for(String destinationName : (List<String>)destinations)
					            {
					            	HTTPStreamerCupertinoTranscoderVODDestinationIndex destinationIndex = (HTTPStreamerCupertinoTranscoderVODDestinationIndex)destinationsMap.get(destinationName);
					            	
					            	if (destinationIndex == null)
					            		continue;

					            	String codecsStr2 = destinationIndex.codecStr;
					            	String resolutionStr2 = destinationIndex.resolutionStr;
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
							        	
							        	DvrPlaylistRequest dvrPlaylistRequestFixed = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), dvrPlaylistRequest);
							        	
										isAudioOnly = requestInfo.appContext.isAutoCreateMultibitratePlaylist();
										if (!streamStore.hasVideo())
											isAudioOnly = false;

							        	String audioCodecsStrTmp = null;
										if (streamStore.hasAudio())
										{
										    DvrManifestCodecEntry dvrCodecEntry = (DvrManifestCodecEntry)manifest.getCodecEntryForTime(dvrPlaylistRequestFixed.getPlaylistStart());
										    if (dvrCodecEntry != null && (dvrCodecEntry instanceof DvrManifestCodecEntry))
										    	audioCodecsStrTmp = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(dvrCodecEntry.getAudioCodec());
							        		
											dvrAudioBitrate = super.dvrPlayerAdapter.calcBitrate(streamStore, 8, dvrPlaylistRequestFixed.getPlaylistStart());
											dvrAudioVideoBitrate = dvrAudioBitrate;
										}
									    
										String videoCodecsStrTmp = null;
										String resolutionStrTmp = null;
										if (streamStore.hasVideo())
										{
										    DvrManifestCodecEntry dvrCodecEntry = (DvrManifestCodecEntry)streamStore.getManifest().getCodecEntryForTime(0L);
										    if (dvrCodecEntry != null && (dvrCodecEntry instanceof DvrManifestCodecEntry))
										    {
										        MediaCodecInfoVideo videoCodec = dvrCodecEntry.getVideoCodec();
										        videoCodecsStrTmp = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoCodec, codecStringFormat, false);
										        resolutionStrTmp = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(videoCodec);
										    }

											dvrAudioVideoBitrate += super.dvrPlayerAdapter.calcBitrate(streamStore, 9, dvrPlaylistRequestFixed.getPlaylistStart());
										}
										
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
								boolean fileExists = false;
								fileExists = doesFileExist(requestInfo.appContext, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpSession);
								if (fileExists)
								{
									index2 = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrp);
									if (index2 != null)
									{
										subtitleWebVTTProvider = index2.getWebVTTCaptionProvider();
										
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
			            
				        if (playSeek > 0 && !isDvr && !isLive)
				        {
				        	String playSeekStr = ((double)playSeek)/1000.0+"";
				        	sb.append(Base64.concat(1110/209, "")+playSeekStr+JSON.insert("", -39 - 6)+(requestInfo.appContext.isPreciseStartValue() ? Base64.concat(1161/175, "") : Base64.concat(3*15, ""))+"\n");
				        }
				        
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
						boolean hasAltPlaylists = autoCreateMultibitrate && isAudioOnly && !requestInfo.rendition.isAudioOnly();
						boolean hasKeyFramePlaylist = autoCreateKeyFrameOnlyPlaylist && (keyFrameOnlyBandwidth > 0);
						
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
				        
						if (!super.dvrPlayerAdapter.isPlaylistReady(streamStore, dvrPlaylistRequest))
						{
							requestInfo.redirected = true;
							break handleRequest;
						}
						
						boolean hasAltPlaylists = (mbrAlignment != null) && (mbrAlignment.size() > 1);
						boolean isAudioOnlyPlaylist = requestInfo.rendition.isAudioOnly() || !streamStore.hasVideo();

						byte[] playlistBytes = null;
						if (hasAltPlaylists)
							playlistBytes = ((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).getMultibitrateAbsolutePlaylist(requestInfo.appContext, streamStore, isAudioOnlyPlaylist, dvrPlaylistRequest, mbrAlignment);
						else
							playlistBytes = ((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).getAbsolutePlaylist(requestInfo.appContext, streamStore, isAudioOnlyPlaylist, dvrPlaylistRequest, mbrAlignment);

						if (ArrayUtils.isEmpty(playlistBytes))
						{
							requestInfo.redirected = true;
							break handleRequest;
						}
							
						String dvrPlaylist = new String(playlistBytes);
												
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
						
						switch (requestInfo.rendition.getRendition())
						{
							case 1:
								playlistStr = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getPlaylistAudioStr();
								isEmpty = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).isEmptyAudioPlaylist();
								break;
							case 2:
								playlistStr = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getPlaylistVideoStr();
								isEmpty = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).isEmptyVideoPlaylist();
								break;
							case 3:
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

				if ((playlistStr != null) && (playlistStr.length() > 0))
				{
					String finalSessionTag = "";
					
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

					boolean acceptsGzipEncoding = acceptsGzipEncoding(httpRequest);
					boolean doGzip = useGzip && (playlistStr.length() > gzipThreshold);
					
					if (acceptsGzipEncoding && doGzip)
						httpResponse.setHeader(Base64.concat(11*23, ""), "");
					
					httpResponse.setHeader(Base64.concat(18-13, ""), this.playlistMimeType);						
					httpResponse.setHeader(Base64.concat(54+48, ""), requestInfo.appContext.getCacheControlPlaylist());
					
					String dateStr = getHTTPDate();
					httpResponse.setHeader(JSON.insert("", 53*15), dateStr);
					
					byte[] sendBytes = playlistStr.getBytes();
					if (sendBytes != null)
					{
						if (acceptsGzipEncoding && doGzip)
						{
							sendBytes = ZipUtils.toGzip(sendBytes);
							httpResponse.setHeader(JSON.insert("", 59*51), "");
						}
						setResponseBody(sendBytes, ((HTTPStreamerRequest)httpRequest).getByteRange(), (HTTPStreamerResponse)httpResponse);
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

}
