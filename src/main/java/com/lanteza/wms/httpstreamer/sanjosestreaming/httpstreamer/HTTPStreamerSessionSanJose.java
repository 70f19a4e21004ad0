/*
 * Holds one client's San Jose HTTP streaming session. It caches stream indexes per index key in a
 * map that every access locks on, and builds missing indexes on demand. Live and VOD indexes are
 * indexed as soon as they are opened; if that fails, the index is closed and null is returned.
 * Chunk callbacks move the session's stream position to the end of each served chunk. A transcoder
 * VOD session's destinations are turned into a bitrate-keyed index, and every index is closed
 * before the base session shuts down.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseLiveIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseTranscoderVODIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerSessionSanJose extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Index cache keyed by index key, shared by the lookup, create and close methods below; every
	 * read or write synchronizes on the map itself.
	 */
	private Map<String, IHTTPStreamerSanJoseIndex> indexes = new HashMap<String, IHTTPStreamerSanJoseIndex>();

	/**
	 * Index of the last VOD chunk logged; -1 means none yet, so the first chunk can never count as
	 * a seek.
	 */
	private long lastChunkIndex = -1;
	/**
	 * ABST URLs already marked as requested; guarded by its own monitor, separate from the index
	 * map.
	 */
	private Set<String>	firstABSTRequests = new HashSet<String>();
			
	/**
	 * Constructor
	 */
	public HTTPStreamerSessionSanJose()
	{
		super();
		
		connectionHolder.setConnectionType(4);
		
		setSessionProtocol(2);
		setSessionTimeout(20000);
	}

	/**
	 * Copies and clears the map under the lock, then closes the indexes outside it, so close()
	 * never runs while holding the map lock, and later lookups build fresh indexes.
	 */
	private final void closeAllIndexes()
	{
		List<IHTTPStreamerSanJoseIndex> indexList = new ArrayList<IHTTPStreamerSanJoseIndex>();
		
		synchronized(indexes)
		{
			indexList.addAll(indexes.values());
			indexes.clear();
		}
		
		for(IHTTPStreamerSanJoseIndex index : indexList)
			index.close();	
	}
	
	/**
	 * @see com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase#shutdown()
	 */
	public void shutdown()
	{
		closeAllIndexes();
		super.shutdown();
	    // Only validated sessions write a disconnect entry; logging values are filled just for
	    // that entry and cleared right after.
	    if (isValidated())
	    {
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, JSON.insert("", -6 - -14), "disconnect", 200, getSessionId());
			clearLoggingValues();
	    }
		
	}
	
	public boolean containsIndex(String indexKey)
	{
		synchronized(indexes)
		{
			return indexes.containsKey(indexKey);
		}
	}
	
	/**
	 * Not cached here: each call builds a new live index with play start 0, duration -1 and
	 * segment duration 0. Indexing right after open makes a bad stream fail now rather than on a
	 * later request. Any exception is logged, the partial index is closed with close errors
	 * ignored, and null is returned, so callers must handle null.
	 */
	public static IHTTPStreamerSanJoseIndex createIndexLive(IHTTPStreamerApplicationContext httpStreamerApplicationContext, IHTTPStreamerSession httpSanJoseSession, String domainName, String indexKey, String streamName)
	{
		IHTTPStreamerSanJoseIndex index = null;
		boolean success = false;
		
		try
		{
			index = new HTTPStreamerSanJoseLiveIndex();
			
			index.init(httpStreamerApplicationContext,httpSanJoseSession,domainName,indexKey,streamName,0,-1,0,null,null);
			index.open();
			// failfast
			index.indexFile(httpSanJoseSession);

			success = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(JSON.insert("", 113 + 59), e);
		}
		
		if (!success)
		{
			try
			{
				if (index != null)
					index.close();
			}
			catch (Exception e2)
			{}
			index = null;
		}
		
		return index;
	}
	
	/**
	 * Lookup-or-create under the map lock. Creation also runs while holding the lock, so other
	 * callers of this session wait for it.
	 */
	public IHTTPStreamerSanJoseIndex getIndexLive(IHTTPStreamerApplicationContext httpStreamerApplicationContext, IHTTPStreamerSession httpSanJoseSession, String domainName, String indexKey, String streamName)
	{
		IHTTPStreamerSanJoseIndex index = null;
		
		synchronized(indexes)
		{
			index = indexes.get(indexKey);
			
			if (index != null && httpSanJoseSession != null)
			{
				// For HTTP origin sessions, a cached index that asks for its media list to be
				// reloaded is dropped and rebuilt.
				if (httpSanJoseSession.isHTTPOrigin() && index.isReloadMediaList())
				{
					index = null;
					indexes.remove(indexKey);
				}
			}
			
			if (index == null)
			{
				index = createIndexLive(httpStreamerApplicationContext,httpSanJoseSession,domainName,indexKey,streamName);
				// A failed creation is not cached, so the next call tries again.
				if (index != null)
				{
					indexes.put(indexKey, index);
				}
			}
		}
		return index;
	}
	
	/**
	 * VOD counterpart of getIndexLive. A cached index is returned as is, whatever playStart,
	 * playDuration, segmentDuration or query string the later call passes.
	 */
	public IHTTPStreamerSanJoseIndex getIndex(IHTTPStreamerApplicationContext httpStreamerApplicationContext, IHTTPStreamerSession httpSanJoseSession, String domainName, String indexKey, String streamName, long playStart, long playDuration, long segmentDuration, TimedTextRequest timedTextRequest, String queryStr)
	{
		IHTTPStreamerSanJoseIndex index = null;
		
		IApplicationInstance appInstance = httpStreamerApplicationContext.getAppInstance();
		synchronized(indexes)
		{
			index = indexes.get(indexKey);
			if (index == null)
			{
				boolean success = false;
				
				try
				{
					index = new HTTPStreamerSanJoseIndex();
					
					index.init(httpStreamerApplicationContext,httpSanJoseSession,domainName,indexKey,streamName,playStart,playDuration,segmentDuration,timedTextRequest,queryStr);
					index.open();
					// failfast
					index.indexFile(httpSanJoseSession);
					
					TranscoderVODSession transcoderVODSession = httpSanJoseSession.getTranscoderVODSession();
					if (transcoderVODSession != null)
					{
						// Runs inside the same try, so a failure to index the transcoder VOD
						// session also closes the new index and returns null.
						transcoderVODSession.index(httpStreamerApplicationContext, queryStr);
					}
					
					// Cached only after every step succeeded.
					indexes.put(indexKey, index);
					success = true;
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(JSON.insert("", 106 - 73), e);
				}
				
				if (!success)
				{
					try
					{
						if (index != null)
							index.close();
					}
					catch (Exception e2)
					{}
					index = null;
				}
			}
		}
		return index;
	}
	
	/**
	 * @see com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase#updateLoggingValues()
	 */
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		
		// Tags the global log context with this session's protocol label.
		WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 111 + 62), "http (sanjose)");
	}
	
	/**
	 * @see com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase#clearLoggingValues()
	 */
	public void clearLoggingValues()
	{
		super.clearLoggingValues();		
	}


	/**
	 * Position becomes the chunk's end, e.g. start 10000 plus duration 4000 gives 14000. A null
	 * chunk leaves the position unchanged.
	 */
	public void logLiveChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if (chunk != null)
		{
			synchronized (lock)
			{
				long st = chunk.getStartTimecode() + chunk.getDuration();
				setStreamPosition(st);
			}
		}
	}
	
	/**
	 * Like logLiveChunk, but also detects seeks from gaps in chunk numbering. Example: last index
	 * 5 and incoming index 9 first sets the position to the chunk's start and logs a seek. Then
	 * the position moves to start plus duration. Consecutive indexes skip the seek step.
	 */
	public void logVODChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if (chunk != null)
		{
			synchronized (lock)
			{
				long chunkIndex = chunk.getChunkIndex();
				long st = chunk.getStartTimecode();
				long duration = chunk.getDuration();

				if (lastChunkIndex >= 0)
				{
					if (chunkIndex != lastChunkIndex + 1)
					{
						setStreamPosition(st);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream , JSON.insert("", 1018 / 216), "seek", 200, stream.getName());
					}
				}
				lastChunkIndex = chunkIndex;

				st = st + duration;
				setStreamPosition(st);
			}
		}
	}

	/**
	 * True until addFirstABSTRequest has been called with the same URL. The check and the add take
	 * the lock separately, so two threads can both see true.
	 */
	public boolean isFirstABSTRequest(String abstUrl)
	{
		synchronized (firstABSTRequests)
		{
			return !firstABSTRequests.contains(abstUrl);
		}
	}
	
	public void addFirstABSTRequest(String abstUrl)
	{
		synchronized (firstABSTRequests)
		{
			firstABSTRequests.add(abstUrl);
		}
	}
	
	/**
	 * The session passed in must be a HTTPStreamerSessionSanJose, or the cast throws
	 * ClassCastException; the same holds for notifyHTTPSessionDestroy.
	 */
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession)
	{
		appInstance.getModFunctions().onHTTPSanJoseStreamingSessionCreate((HTTPStreamerSessionSanJose)httpStreamerSession);
	}
	
	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession)
	{
		appInstance.getModFunctions().onHTTPSanJoseStreamingSessionDestroy((HTTPStreamerSessionSanJose)httpStreamerSession);
	}

	/**
	 * Does nothing without a transcoder VOD session. Otherwise it installs a new VOD index and
	 * appends one destination index per usable destination to the order list and map from the base
	 * class. Neither collection is cleared first.
	 */
	public void indexTranscoderVOD(IHTTPStreamerApplicationContext httpStreamerApplicationContext, String queryStr)
	{
		TranscoderVODSession transcoderVODSession = this.getTranscoderVODSession();
		if (transcoderVODSession == null)
			return;
		
		List<TranscoderVODDestination> vodDestinations = transcoderVODSession.getVODDestinations();
		
		List<String> indexDestinationsOrder = getTranscoderVODIndexDestinationsOrder();
		Map<String, HTTPStreamerSanJoseTranscoderVODDestinationIndex> indexDestinationsMap = getTranscoderVODIndexDestinationsMap();
		HTTPStreamerSanJoseTranscoderVODIndex indexVOD = new HTTPStreamerSanJoseTranscoderVODIndex();
		
		int audioBitrate = transcoderVODSession.getAudioBitrate();
		int videoBitrate = transcoderVODSession.getVideoBitrate();
		MediaCodecInfoAudio inputCodecInfoAudio = transcoderVODSession.getCodecInfoAudio();
		MediaCodecInfoVideo inputCodecInfoVideo = transcoderVODSession.getCodecInfoVideo();
		
		// Installing the index and walking the destinations both happen while holding the
		// transcoder VOD session's lock.
		synchronized (transcoderVODSession.getLock())
		{
			setTranscoderVODIndex(indexVOD);
			for (TranscoderVODDestination vodDestination : vodDestinations)
			{
				
				TranscoderStreamDestination streamDestination = vodDestination.getStreamDestination();
				if (streamDestination == null)
					continue;

				TranscoderStreamDestinationAudio audio = streamDestination.getAudio();
				TranscoderStreamDestinationVideo video = streamDestination.getVideo();
				HTTPStreamerSanJoseTranscoderVODDestinationIndex index = new HTTPStreamerSanJoseTranscoderVODDestinationIndex();
				index.setTranscoderVODDestination(vodDestination);
				
				int bitrateSum = 0;
				// Pass-through audio counts the source's audio bitrate and needs source codec
				// info. Transcoded audio counts its own bitrate. Failing either check skips the
				// whole destination, not just its audio.
				if (audio != null && !audio.isDisable())
				{
					if (audio.isPassThrough())
					{
						if (audioBitrate <= 0 || inputCodecInfoAudio == null)
						{
							continue;
						}
						else
						{
							bitrateSum += audioBitrate;
							index.isAudio = true;
						}
					}
					else
					{
						// only AAC output is accepted when transcoding audio
						if (audio.getBitrate() <= 0 || audio.getCodec() != 10)
						{
							continue;
						}
						else
						{
							bitrateSum += audio.getBitrate();
							index.isAudio = true;
							index.isAudioTranscode = true;
						}
					}
				}

				// Audio-only destinations never contribute video, even when a video setting is
				// present.
				if (video != null && !video.isDisable() && !vodDestination.isAudioOnly())
				{
					// Pass-through takes the source display size when both dimensions are
					// positive; otherwise width and height keep their defaults.
					if (video.isPassThrough())
					{
						if (videoBitrate <= 0 || inputCodecInfoVideo == null)
						{
							continue;
						}
						else
						{
							bitrateSum += videoBitrate;
							index.isVideo = true;
							if (inputCodecInfoVideo.getDisplayWidth()>0 && inputCodecInfoVideo.getDisplayHeight()>0)
							{
								index.width = inputCodecInfoVideo.getDisplayWidth();
								index.height = inputCodecInfoVideo.getDisplayHeight();
							}
						}
					}
					else
					{
						// only H.264 output is accepted when transcoding video
						if (video.getBitrate() <= 0 || video.getCodec() != 7)
						{
							continue;
						}
						else
						{
							bitrateSum += video.getBitrate();
							index.isVideo = true;
							index.isVideoTranscode = true;
							index.profile = TranscoderStreamUtils.videoProfileIdToNumber(TranscoderStreamUtils.videoProfileToId(video.getProfile()));
							// The frame rate comes from the input codec info. When it is missing
							// or not positive, it falls back to the live stream transcoder's
							// source frame rate.
							index.frameRate = inputCodecInfoVideo==null?0:inputCodecInfoVideo.getFrameRate();
							if (index.frameRate<=0)
							{
								Object liveStreamTranscoder = transcoderVODSession.getLiveStreamTranscoder();
								index.frameRate = ((LiveStreamTranscoder)liveStreamTranscoder).getSourceStreamFrameRate();									
							}
							
							// Skipping frames divides the rate, e.g. 30 fps with a skip count of 2
							// gives 15.
							int frameSkipCount = video.getSkipFrameCount();
							if (frameSkipCount>0)
							{
								index.frameRate = index.frameRate/frameSkipCount;							
							}
														
							
							int profileId = TranscoderStreamUtils.videoProfileToId(video.getProfile());
							int profileLevel = TranscoderStreamUtils.videoProfileIdToNumber(profileId);
							
							// Defaults to 640x360 unless the frame size holder reports positive
							// actual dimensions.
							index.width = 640;
							index.height = 360;																						
							{
								TranscoderVideoFrameSizeHolder fsh = vodDestination.getVideoFrameSizeHolder();
								if (fsh != null && fsh.getActualWidth()>0 && fsh.getActualHeight()>0)
								{									
									index.width = (int)fsh.getActualWidth();
									index.height = (int)fsh.getActualHeight();									
								}
							}
							
							// Level is estimated from the final size, frame rate and the
							// destination's target bitrate.
							index.level = H264Utils.estimateLevel(index.width, index.height, index.frameRate, video.getBitrate());								
							
						}
					}
				}
				
				// Skips destinations where neither audio nor video added any bitrate.
				if (bitrateSum <= 0)
				{
					continue;
				}
				
				// Keeps the largest destination by pixel area, e.g. 1280x720 (921600) replaces
				// 640x360 (230400).
				if (index.width*index.height > indexVOD.maxWidth*indexVOD.maxHeight)
				{
					indexVOD.maxWidth = index.width;
					indexVOD.maxHeight = index.height;
				}
				
				// bump the bitrate until it is a unique key
				String id = bitrateSum+"";
				// Two destinations that both sum to 1128 get keys 1128 and 1129. The bumped value
				// is also stored as the index's bitrate and in the order list, so list and map
				// keys match.
				while (indexDestinationsMap.containsKey(id))
				{
					bitrateSum+=1;
					id = bitrateSum+"";
				}
				index.setBitrate(bitrateSum);
				indexDestinationsOrder.add(bitrateSum+"");
				indexDestinationsMap.put(id, index);
			}
		}
	}
}
