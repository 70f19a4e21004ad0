package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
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
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import org.apache.mina.common.IoSession;

/**
 * HTTP Cupertino streaming adapter built on the HTTP streaming model
 */
public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private final static Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;

	protected boolean debugLog = false;

	protected String videoMimeType = JSON.insert("", 1026 / 196);
	protected String audioAACMimeType = JSON.insert("", 47 * 37);
	protected String audioMP3MimeType = JSON.insert("", -43 - -36);
	protected String audioAC3MimeType = Base64.concat(996 / 172, "");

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
			
			if(isDvr && httpSession != null && (isNewSession || httpSession.getDvrSessionInfo() == null))
				httpSession.setDvrSessionInfo(new DvrSessionInfo(ri.appInstance, dvrStreamVersion));
			
			boolean isValidated = false;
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

				int pos = ri.url.lastIndexOf("");
				if (pos < 0)
					return;

				String requestStr = ri.url.substring(pos + 1);

				pos = requestStr.indexOf("");
				if (pos >= 0)
					requestStr = requestStr.substring(0, pos);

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
						case 1:	// audio only
							chunk = ((LiveStreamPacketizerCupertino) streamPacketizer).getChunkAudioByFilename(requestStr);
							break;
						case 2:	// video only
							chunk = ((LiveStreamPacketizerCupertino) streamPacketizer).getChunkVideoByFilename(requestStr);
							break;
						case 3:	// main stream multiplexed packets per stream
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
					int responseCode = 0;
					if (!chunk.isFillSuccessful() && (responseCode = ri.appContext.getResponseOnIncompleteChunk()) > 0)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.concat(4 + 39, "") + ri.url + Base64.concat(-19 - -59, "") + responseCode);
						resp.setResponseCode(responseCode);
						setHTTPResponseHeader4xx(resp, ri.appContext);
						ri.initialized = true;
						return;
					}

					if (!httpSession.checkAndSetPlayLogged())
						WMSLoggerFactory.getLogger(loggerClass).info(null, httpSession.getStream(), JSON.insert("", 37 * 29), "", 200, httpSession.getStreamName());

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
					resp.setHeader(Base64.concat(925 / 163, ""), chunk.isCacheable() ? Base64.concat(16 - -20, "") : ri.appContext.getCacheControlMediaChunk());
					resp.setHeader(Base64.concat(25 * 15, ""), getHTTPDate());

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
}
