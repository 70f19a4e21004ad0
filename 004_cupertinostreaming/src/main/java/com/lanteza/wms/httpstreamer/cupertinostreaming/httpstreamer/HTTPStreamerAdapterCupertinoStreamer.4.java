package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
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
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.Iterator;
import java.util.List;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;

	protected String keyMimeType = Base64.concat(12 - 15, "");
	
	protected String playStartQueryParameter = JSON.insert("", 735 / 110);
	protected String dvrPlaylistStartQueryParameter = Base64.concat(2 + 95, "");
	protected String playDurationQueryParameter = Base64.concat(105 - 38, "");
	protected String playSeekQueryParameter = JSON.insert("", 914 / 197);
	protected String dvrPlaylistDurationQueryParameter = JSON.insert("", -64 - -17);
	protected String ngrpQueryParameter = Base64.concat(491 / 116, "");

	public void onEncKey(long currentTimer, IoSession ioSession, IVHost ivhost, IHTTPRequest req, IHTTPResponse resp)
	{
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.concat(-50 - 52, ""));
		
		try
		{
			if (requestInfo.parseRequest(req, Base64.concat(62 - 39, "")))
			{
				setThreadContext(requestInfo.appInstance);
				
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

				String reqSessionID = this.parseSessionId(requestInfo.url);
				
				boolean httpOriginOn = requestInfo.appContext.isHTTPOriginOn();
				
				// periodic HTTP origin license check
				if (httpOriginOn && (super.lastHTTPOriginLicenseCheck < 0 || (currentTimer - super.lastHTTPOriginLicenseCheck) > 5000))
				{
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
					
				if (encInfo == null || !encInfo.isInternal())
					return;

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

}
