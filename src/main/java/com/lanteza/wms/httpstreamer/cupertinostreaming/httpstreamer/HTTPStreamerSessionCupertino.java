/*
 * Keeps one client's HTTP streaming session, with a map of built media indexes keyed by index key.
 * getIndex builds a missing index (a playlist or a file index, chosen by the media reader content
 * type) and runs it through init, open and indexFile, notifying the VOD listeners after each step.
 * It caches the index only if every step succeeds. closeAllIndexes empties the map during
 * shutdown. The chunk-logging methods move the stream position forward under the base-class lock.
 * indexTranscoderVOD turns the transcoder VOD session's destinations into index entries keyed by
 * bitrate.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexFile;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoTranscoderVODIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionCupertino extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Every read and write of this map synchronizes on the map itself, so concurrent requests for
	 * the same key see a single cached index.
	 */
	private Map<String, IHTTPStreamerCupertinoIndex> indexes = new HashMap<String, IHTTPStreamerCupertinoIndex>();
	/**
	 * A value of -1 means no VOD chunk has been logged yet, which turns off the seek check in
	 * logVODChunk until the first chunk arrives.
	 */
	private long lastChunkIndex = -1;
	
	public HTTPStreamerSessionCupertino()
	{
		super.connectionHolder.setConnectionType(2);
		setSessionProtocol(1);
		
		// The value is passed unchanged to the base class, which defines its units.
		setSessionTimeout(20000);
	}

	/**
	 * Copies and clears the map under its lock, then closes each index outside the lock, so close
	 * calls and listener callbacks never hold the map. If the application context lookup returns
	 * null, the indexes are still closed but no destroy notification is sent.
	 */
	private final void closeAllIndexes()
	{
		List<IHTTPStreamerCupertinoIndex> list = new ArrayList<IHTTPStreamerCupertinoIndex>();
		
		synchronized (indexes)
		{
			list.addAll(indexes.values());
			indexes.clear();
		}
		
    	IHTTPStreamerApplicationContext appCtx = super.appInstance.getHTTPStreamerApplicationContext(this.getHTTPStreamerAdapter().getAdapterName(), true);
    	
		for (IHTTPStreamerCupertinoIndex index:list)
		{
			index.close();
			
	    	if (appCtx != null)
	    		((HTTPStreamerApplicationContextCupertinoStreamer) appCtx).notifyVODListenerOnDestroy(index);
		}
	}

	@Override
	public void shutdown()
	{
		// Indexes are closed before the base-class shutdown runs.
		closeAllIndexes();
		super.shutdown();
		
		if (isValidated())
		{
			// The session's logging values are set just before the disconnect entry and cleared
			// right after, so they apply only to that entry, which carries code 200 and the
			// session id.
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(this.getAppInstance()).info(null, null, JSON.insert("xim{mthll", 29*23),"disconnect",200,this.getSessionId());
			clearLoggingValues();
		}
	}
	
	
	/**
	 * The answer is a snapshot and can change as soon as the lock is released.
	 */
	public boolean containsIndex(String indexKey)
	{
		synchronized (indexes)
		{
			return indexes.containsKey(indexKey);
		}		
	}
	
	
	
	/**
	 * Lookup and creation both run inside the indexes lock, so two requests with the same key
	 * cannot build two indexes, though building an index blocks every other index call on this
	 * session. Returns the cached index, a newly built one, or null if building failed.
	 */
	public IHTTPStreamerCupertinoIndex getIndex(IHTTPStreamerApplicationContext appCtx,IHTTPStreamerSession httpSession,String requestFilePath,String mediaName,String indexKey,long startOffset,long endOffset,long duration,TimedTextRequest ttRequest,String indexFileName)
	{
		IHTTPStreamerCupertinoIndex index = null;
		boolean indexValid = false;
        IApplicationInstance appInstance = appCtx.getAppInstance();
        
        synchronized (indexes)
        {	        
        	index = indexes.get(indexKey);
	
	        if (index != null)
	        {
		        // For HTTP origin sessions, a cached index that reports it must reload its media
		        // list is dropped so it is rebuilt below.
		        if (httpSession!=null && httpSession.isHTTPOrigin())
		        {
		        	if(index.isReloadMediaList())
		        	{
		        		index = null;
			            indexes.remove(indexKey);
		        	}
		        }        	        
	        }
	                
	        if (index == null)
	        {
	            try
	            {
	            	int mediaType = appInstance.getMediaReaderContentType(mediaName);
	            	
	            	// content type 2 is a playlist
	        		if (mediaType == 2)
	                    index = new HTTPStreamerCupertinoIndexPlaylist();
	            	else
	                    index = new HTTPStreamerCupertinoIndexFile();
	            	
		    		((HTTPStreamerApplicationContextCupertinoStreamer) appCtx).notifyVODListenerOnCreate(index,appCtx, httpSession, requestFilePath, mediaName,indexKey);
	        		// The order is init, open, indexFile, each followed by its listener
	        		// notification, and the index enters the map only after indexFile completes.
	        		index.init(appCtx, httpSession, requestFilePath, mediaName,indexKey, startOffset, endOffset, duration, ttRequest, indexFileName);
		    		((HTTPStreamerApplicationContextCupertinoStreamer) appCtx).notifyVODListenerOnInit(index,appCtx, httpSession, requestFilePath, mediaName,indexKey);
	            	index.open();
		    		((HTTPStreamerApplicationContextCupertinoStreamer) appCtx).notifyVODListenerOnOpen(index,appCtx, httpSession, requestFilePath, mediaName,indexKey);
	            	index.indexFile(httpSession);
	            	// The index is stored before transcoder indexing. If a later step throws,
	            	// indexValid stays false and the entry is removed again below.
	            	indexes.put(indexKey, index);
	
					TranscoderVODSession transcoderVODSession = httpSession.getTranscoderVODSession();
					if (transcoderVODSession != null)
					{
						transcoderVODSession.index(appCtx, indexFileName);
					}
		    		((HTTPStreamerApplicationContextCupertinoStreamer) appCtx).notifyVODListenerOnIndex(index,appCtx, httpSession, requestFilePath, mediaName,indexKey);
	                indexValid = true;
	            }
	            catch (Exception e)
	            {
					// Any exception from the steps above is logged as a warning and handled by the
					// cleanup that follows.
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).warn(JSON.insert("B_X]]{bts~qgErkjstr^koesvjjj(`m}Cehhv/", 64-54), e);
	            }
	
	            // Cleanup removes the key, closes any partly built index and ignores exceptions
	            // from close, so the caller simply receives null.
	            if (!indexValid)
	            {
	            	indexes.remove(indexKey);
	            	try
	            	{
	            		if (index != null)
	            			index.close();	
	            	}
	            	catch(Exception e){}
	            	
	                index = null;
	            }
	        }
        }
        
        return index;
	}
	
	/**
	 * Adds a protocol label on top of the base-class logging values.
	 */
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		WMSLoggerFactory.putGlobalLogValue(JSON.insert("u:hkuos", 124-102),"http (cupertino)");
	}
	
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}
	
	/**
	 * The position becomes the chunk's end time; for example, start 10000 with duration 6000 gives
	 * 16000. A null chunk changes nothing.
	 */
	public void logLiveChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk == null)
			return;
		synchronized(lock)
		{
			setStreamPosition(chunk.getStartTimecode()+chunk.getDuration());
		}
	}

	public void logVODChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk == null)
			return;
		synchronized(lock)
		{
			long chunkIndex = chunk.getChunkIndex();
			long start = chunk.getStartTimecode();
			long duration = chunk.getDuration();
			
			// The pre-increment compares against the expected next index. With last index 4, chunk
			// 5 counts as consecutive, while chunk 9 counts as a seek. On a seek the position
			// first jumps to the chunk start and the seek is logged with the stream name.
			if (lastChunkIndex >= 0 && chunkIndex != ++lastChunkIndex)
			{
				setStreamPosition(start);
				
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null,super.stream, JSON.insert("njme`o", -60-39),"seek",200,super.stream.getName());
			}
			
			// The field is overwritten with the actual index either way, so the increment above
			// only matters for the comparison.
			lastChunkIndex = chunkIndex;
			// Whether or not there was a seek, the position ends at the chunk's end time.
			setStreamPosition(start+duration);
		}
	}
	
	@Override
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance,IHTTPStreamerSession httpSession)
	{
		// Forwards to the module functions, casting the session argument to this class.
		appInstance.getModFunctions().onHTTPCupertinoStreamingSessionCreate((HTTPStreamerSessionCupertino) httpSession);
	}
	
	@Override
	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance,IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPCupertinoStreamingSessionDestroy((HTTPStreamerSessionCupertino) httpSession);
	}
	
	/**
	 * Does nothing without a transcoder VOD session. Otherwise it installs a fresh VOD index on
	 * the session and adds one entry per usable destination to the base-class order list and map,
	 * keyed by bitrate as a string.
	 */
	public void indexTranscoderVOD(IHTTPStreamerApplicationContext appCtx, String indexFileName)
	{
		TranscoderVODSession transcoderVODSession = getTranscoderVODSession();
		if (transcoderVODSession != null)
		{
			List<TranscoderVODDestination> transcoderVODDestinations = transcoderVODSession.getVODDestinations();
			int codecStringFormatId = ((HTTPStreamerApplicationContextCupertinoStreamer)appCtx).getCodecStringFormatId();
			boolean autoCreateMultibitratePlaylist = ((HTTPStreamerApplicationContextCupertinoStreamer)appCtx).isAutoCreateMultibitratePlaylist();
			List<String> transcoderVODIndexDestinationsOrder = getTranscoderVODIndexDestinationsOrder();
			Map<String, HTTPStreamerCupertinoTranscoderVODDestinationIndex> transcoderVODIndexDestinationsMap = getTranscoderVODIndexDestinationsMap();
			HTTPStreamerCupertinoTranscoderVODIndex httpTranscoderVODIndex = new HTTPStreamerCupertinoTranscoderVODIndex();
			// The source values apply only to pass-through destinations.
			int audioPassThroughBitrate = transcoderVODSession.getAudioBitrate();
			int videoPassThroughBitrate = transcoderVODSession.getVideoBitrate();
			MediaCodecInfoAudio audioPassThroughMediaCodecInfo = transcoderVODSession.getCodecInfoAudio();
			MediaCodecInfoVideo videoPassThroughMediaCodecInfo = transcoderVODSession.getCodecInfoVideo();
			
			boolean hasAudioOnly = false;
			TranscoderVODDestination audioOnlyTranscoderVODDestination = null;
			// Each destination with usable audio overwrites these values, so the last such
			// destination is the one reused for the audio-only entry.
			int audioOnlyBitrate = 0;
			String audioOnlyCodecStr = "";
			
			// The destination list is read under the transcoder session's lock.
			synchronized(transcoderVODSession.getLock())
			{
				setTranscoderVODIndex(httpTranscoderVODIndex);
				for(TranscoderVODDestination transcoderVODDestination : transcoderVODDestinations)
				{
					TranscoderStreamDestination streamDestination = transcoderVODDestination.getStreamDestination();
					if (streamDestination == null)
						continue;
					
					TranscoderStreamDestinationAudio audioDestination = streamDestination.getAudio();
					TranscoderStreamDestinationVideo videoDestination = streamDestination.getVideo();
					
					HTTPStreamerCupertinoTranscoderVODDestinationIndex httpTranscoderVODDestinationIndex = new HTTPStreamerCupertinoTranscoderVODDestinationIndex();
					httpTranscoderVODDestinationIndex.setTranscoderVODDestination(transcoderVODDestination);
					
					int bitrate = 0;
					// Missing or disabled audio does not skip a destination. Audio that is enabled
					// but unusable does skip it: pass-through without a positive source bitrate
					// and codec info, or a transcoded codec other than 10 or with no positive
					// bitrate.
					if (audioDestination!=null && !audioDestination.isDisable())
					{
						if (audioDestination.isPassThrough())
						{
							if (audioPassThroughBitrate > 0 && audioPassThroughMediaCodecInfo != null)
							{
								bitrate += audioPassThroughBitrate;
								httpTranscoderVODDestinationIndex.isAudio=true;
								
								audioOnlyTranscoderVODDestination=transcoderVODDestination;
								audioOnlyBitrate=audioPassThroughBitrate;
								audioOnlyCodecStr=audioPassThroughMediaCodecInfo.toCodecsStr();
								
								// A separator is added only when codecStr already has content, so
								// the list never starts with one.
								if(httpTranscoderVODDestinationIndex.codecStr.length()>0)
									httpTranscoderVODDestinationIndex.codecStr += Base64.concat(-1-33,"r\u007f");
								
								httpTranscoderVODDestinationIndex.codecStr += audioPassThroughMediaCodecInfo.toCodecsStr();
							}
							else
								continue;							
						}
						else if (audioDestination.getBitrate() > 0 && audioDestination.getCodec() == 10)
						{
							bitrate += audioDestination.getBitrate();
							httpTranscoderVODDestinationIndex.isAudio=true;
							
							audioOnlyTranscoderVODDestination=transcoderVODDestination;
							audioOnlyBitrate=audioDestination.getBitrate();
							audioOnlyCodecStr=Base64.concat(90+7,",2w%krwf{");
							
							if(httpTranscoderVODDestinationIndex.codecStr.length()>0)
								httpTranscoderVODDestinationIndex.codecStr += JSON.insert("&+", 4 - -38);
							
							httpTranscoderVODDestinationIndex.codecStr += Base64.concat(1464/225,"kw<h$?<#<");
						}
						else
							continue;
					}
	
					// Video is ignored for destinations marked audio-only, even when a video
					// destination is configured.
					if (videoDestination!=null && !videoDestination.isDisable() && !transcoderVODDestination.isAudioOnly())
					{
						if (videoDestination.isPassThrough())
						{
							if (videoPassThroughBitrate > 0 && videoPassThroughMediaCodecInfo != null)
							{
								bitrate += videoPassThroughBitrate;
								httpTranscoderVODDestinationIndex.isVideo=true;
								
								if(httpTranscoderVODDestinationIndex.codecStr.length()>0)
									httpTranscoderVODDestinationIndex.codecStr += Base64.concat(1380/230,"*'");
								
								httpTranscoderVODDestinationIndex.codecStr += LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoPassThroughMediaCodecInfo,codecStringFormatId,false);
								// A resolution string is set only when both display dimensions are
								// positive.
								if(videoPassThroughMediaCodecInfo.getDisplayWidth()>0 && videoPassThroughMediaCodecInfo.getDisplayHeight()>0)
									httpTranscoderVODDestinationIndex.resolutionStr=videoPassThroughMediaCodecInfo.getDisplayWidth()+"x"+videoPassThroughMediaCodecInfo.getDisplayHeight();
							}
							else
								continue;							
						}
						else if (videoDestination.getBitrate() > 0 && videoDestination.getCodec() == 7)
						{
							// Transcoded video is used only for codec 7 with a positive bitrate.
							// The codec string is built from the profile and an estimated level.
							bitrate += videoDestination.getBitrate();
							httpTranscoderVODDestinationIndex.isVideo=true;
							
							int profileId = TranscoderStreamUtils.videoProfileToId(videoDestination.getProfile());
							int profileValue = TranscoderStreamUtils.videoProfileIdToNumber(profileId);
							// These defaults feed only the level estimate. resolutionStr stays
							// unset unless the frame size holder reports a real size.
							long videoWidth = 640;
							long videoHeight = 360;
							// The frame rate comes from the source codec info and falls back to
							// the transcoder's source stream rate when missing or not positive.
							double videoFrameRate = (videoPassThroughMediaCodecInfo == null) ? 0 : videoPassThroughMediaCodecInfo.getFrameRate();
							if (videoFrameRate <= 0)
								videoFrameRate = ((LiveStreamTranscoder) transcoderVODSession.getLiveStreamTranscoder()).getSourceStreamFrameRate();
	
							int skipFrameCount = videoDestination.getSkipFrameCount();
							// Skipping frames lowers the effective rate; for example, 30 fps with
							// a skip count of 2 gives 15.
							if (skipFrameCount > 0)
								videoFrameRate /= skipFrameCount;
	
							TranscoderVideoFrameSizeHolder videoFrameSizeHolder = transcoderVODDestination.getVideoFrameSizeHolder();
							if (videoFrameSizeHolder != null && videoFrameSizeHolder.getActualWidth()>0 && videoFrameSizeHolder.getActualHeight()>0)
							{
								videoWidth = videoFrameSizeHolder.getActualWidth();
								videoHeight = videoFrameSizeHolder.getActualHeight();
								httpTranscoderVODDestinationIndex.resolutionStr=videoWidth+"x"+videoHeight;
							}
	
							// The level is estimated from the final width, height, frame rate and
							// destination bitrate.
							int levelValue = H264Utils.estimateLevel((int) videoWidth, (int) videoHeight, videoFrameRate, videoDestination.getBitrate());
							
							if(httpTranscoderVODDestinationIndex.codecStr.length()>0)
								httpTranscoderVODDestinationIndex.codecStr += JSON.insert("96",23*51);
	
							httpTranscoderVODDestinationIndex.codecStr += LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoDestination.getCodec(),profileValue,levelValue,codecStringFormatId);
						}
						else
							continue;
					}
	
					// Destinations that added no bitrate, such as ones with audio and video both
					// absent or disabled, are left out.
					if (bitrate <= 0)
						continue;
					
					if (httpTranscoderVODDestinationIndex.isAudio && !httpTranscoderVODDestinationIndex.isVideo)
						hasAudioOnly = true;
					
					// Bitrates are bumped until they are unique as map keys. If two destinations
					// both come to 800000, the second is stored as 800001. The order list keeps
					// insertion order.
					while (transcoderVODIndexDestinationsMap.containsKey(bitrate+""))
						bitrate++;
					
					httpTranscoderVODDestinationIndex.setBitrate(bitrate);
					
					transcoderVODIndexDestinationsOrder.add(bitrate+"");
					transcoderVODIndexDestinationsMap.put(bitrate+"", httpTranscoderVODDestinationIndex);
				}
			}
			
			// An audio-only entry is added only when auto multibitrate playlists are on, no
			// destination was already audio-only, and at least one destination carried audio. This
			// block runs outside the transcoder session lock.
			if(autoCreateMultibitratePlaylist && !hasAudioOnly && audioOnlyTranscoderVODDestination != null)
			{
				while (transcoderVODIndexDestinationsMap.containsKey(audioOnlyBitrate+""))
					audioOnlyBitrate++;
				
				// Add audio only		
				HTTPStreamerCupertinoTranscoderVODDestinationIndex httpTranscoderVODDestinationIndexAudio = new HTTPStreamerCupertinoTranscoderVODDestinationIndex();
				httpTranscoderVODDestinationIndexAudio.setTranscoderVODDestination(audioOnlyTranscoderVODDestination);
				httpTranscoderVODDestinationIndexAudio.addAudioOnlyParam=true;
				// The audio-only entry reuses the last audio destination and gets its own bumped
				// bitrate, so it cannot replace an existing key.
				httpTranscoderVODDestinationIndexAudio.setBitrate(audioOnlyBitrate);
				
				transcoderVODIndexDestinationsOrder.add(audioOnlyBitrate+"");
				transcoderVODIndexDestinationsMap.put(audioOnlyBitrate+"", httpTranscoderVODDestinationIndexAudio);
				
				// The codec string is copied only when non-empty, leaving the new entry's default
				// otherwise.
				if(audioOnlyCodecStr.length()>0)
					httpTranscoderVODDestinationIndexAudio.codecStr=audioOnlyCodecStr;
			}
		}
	}
}
