/*
 * Keeps the state of one Smooth Streaming HTTP session: a cache of media indexes keyed by index
 * key, an optional live playlist, and the transcoder VOD rendition tables. getIndex builds an
 * index on first use, choosing the playlist or single-file variant from the application's media
 * reader content type, then opens it, indexes it and caches it. shutdown closes every cached index
 * before the base-class shutdown and the closing log entry. indexTranscoderVOD walks the
 * transcoder VOD session's destinations under that session's lock, picks one audio rendition and
 * adds one rendition per usable video destination, each keyed by a bitrate made unique among
 * existing keys. Session create and destroy notices are passed on to the application's module
 * functions.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexFile;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexPlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerTranscoderVODIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionSmoothStreamer extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Cached indexes keyed by index key; every access below is synchronized on this map, and
	 * getIndex both reads and fills it while holding that lock.
	 */
	private Map<String, IHTTPStreamerSmoothStreamerIndex> indexes;
	
	/**
	 * Only the accessors below read or write this; nothing else in this class fills it.
	 */
	private SmoothStreamingLivePlaylist livePlaylist = null;
	
	/**
	 * Starts with an empty index cache and sets fixed connection type, session protocol and
	 * timeout values on the base session.
	 */
	public HTTPStreamerSessionSmoothStreamer()
	{
		super();
		indexes = new HashMap<String, IHTTPStreamerSmoothStreamerIndex>();
		super.connectionHolder.setConnectionType(3);
		super.setSessionProtocol(0);
		super.setSessionTimeout(50000);
	}
	
	/**
	 * Copies and clears the map inside the lock, then closes each index outside it, so no close()
	 * runs while the lock is held and a concurrent getIndex finds an empty cache rather than
	 * closed indexes.
	 */
	private final void closeIndexes()
	{
		List<IHTTPStreamerSmoothStreamerIndex> indexesArray = new ArrayList<IHTTPStreamerSmoothStreamerIndex>();		
		synchronized(indexes)
		{
			indexesArray.addAll(indexes.values());
			indexes.clear();
		}
		for(IHTTPStreamerSmoothStreamerIndex index : indexesArray )
			index.close();		
	}
	
	@Override
	public void shutdown()
	{
		// Indexes are closed before the base shutdown runs.
		closeIndexes();
		
		super.shutdown();

		// Only validated sessions get the closing log entry; the logging values are set just for
		// that entry and cleared right after it.
		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null,null,Base64.concat(11 * 41, ""), "", 200, getSessionId());
			clearLoggingValues();
		}
	}

	public boolean containsIndex(String indexKey)
	{
		synchronized(indexes)
		{
			return (indexes.containsKey(indexKey));
		}
	}
	
	/**
	 * Returns the cached index for indexKey, or builds, opens and indexes a new one and caches it,
	 * returning null if any step throws. Lookup and build both happen under the map lock, so
	 * concurrent callers build a given key only once, but callers for other keys wait for the
	 * build as well.
	 */
	public IHTTPStreamerSmoothStreamerIndex getIndex(IHTTPStreamerSession httpSession, IHTTPStreamerApplicationContext appContext, String subPath, String indexKey, long streamId, long chunkDuration, long defaultTimeScale, String newBaseFilePath)
	{
		boolean isOk = false;

		IApplicationInstance appInstance = appContext.getAppInstance();
		IHTTPStreamerSmoothStreamerIndex streamerIdx = null;

		synchronized(indexes)
		{
			// revalidate the list for media file
			streamerIdx = indexes.get(indexKey);
			
			// A cached index is dropped and rebuilt only when the session is an HTTP origin and
			// the index reports that its media list must be reloaded; with a null session the
			// cached index is returned as it is.
			if(streamerIdx != null && httpSession != null)
			{
				boolean isHTTPOrigin = (httpSession!= null && httpSession.isHTTPOrigin());
				if(isHTTPOrigin && streamerIdx.isReloadMediaList())
				{
					streamerIdx = null;
					indexes.remove(indexKey);				
				}
			}
			
			if(streamerIdx == null)
			{
				try
				{
	
					// Content type 2 gets the playlist index; every other value gets the
					// single-file index.
					int mediaReaderContentType = appInstance.getMediaReaderContentType(subPath);
					// content type 2 is a playlist
					if(mediaReaderContentType == 2)
						streamerIdx = new HTTPStreamerSmoothStreamerIndexPlaylist();
					else
						streamerIdx = new HTTPStreamerSmoothStreamerIndexFile();
					
					// init must come before open, and open before indexFile; the index is not
					// usable until all three have run.
					streamerIdx.init(httpSession, appContext, subPath, indexKey, streamId, chunkDuration, defaultTimeScale, newBaseFilePath);
					streamerIdx.open();
					streamerIdx.indexFile();
					
					// When the session has a transcoder VOD session, that is also indexed against
					// the same base path before the index is cached.
					TranscoderVODSession transcoderVODSession = httpSession.getTranscoderVODSession();
					if(transcoderVODSession != null)
						transcoderVODSession.index(appContext, newBaseFilePath);
					
					// The entry is cached only after every step has succeeded, so a failed build
					// leaves no entry behind.
					indexes.put(indexKey, streamerIdx);
					isOk = true;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionSmoothStreamer.class).warn(JSON.insert("", 39 * 43),e);
				}
				
				// On failure the partly built index is closed, any error from close is ignored,
				// and null is returned.
				if(!isOk)
				{
					try
					{
						if(streamerIdx != null)
							streamerIdx.close();
					}
					catch (Exception e)
					{
					}
					streamerIdx = null;
				}
			}
			
		}
		
		return streamerIdx;
	}
	
	@Override
	public void updateLoggingValues()
	{
		// Adds one extra global log value on top of the base session's values.
		super.updateLoggingValues();
		
		WMSLoggerFactory.putGlobalLogValue(Base64.concat(47 * 45, ""), "");	
	}
	
	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}
	
	public SmoothStreamingLivePlaylist getLivePlaylist()
	{
		return livePlaylist;
	}

	public void setLivePlaylist(SmoothStreamingLivePlaylist livePlaylist)
	{
		this.livePlaylist = livePlaylist;
	}

	public void logVODFragment(SmoothStreamerFragmentId fragId, PacketFragmentList pfl)
	{
	}

	public void logLiveFragment(SmoothStreamerFragmentId fragId, PacketFragmentList pfl)
	{
	}
	
    public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
    {
    	// Casts the session to this class, so only HTTPStreamerSessionSmoothStreamer instances may
    	// be passed in.
    	appInstance.getModFunctions().onHTTPSmoothStreamingSessionCreate((HTTPStreamerSessionSmoothStreamer)httpSession);
    } 
    
    public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
    {
    	appInstance.getModFunctions().onHTTPSmoothStreamingSessionDestroy((HTTPStreamerSessionSmoothStreamer)httpSession);
    }

	
	/**
	 * Creates a fresh transcoder VOD index, installs it on the session, and appends audio and
	 * video renditions to the session's destination order list and map; the list and map are added
	 * to, not cleared. Does nothing when the session has no transcoder VOD session.
	 */
	public void indexTranscoderVOD(IHTTPStreamerApplicationContext appContext, String subPath)
	{
		TranscoderVODSession transcoderVODSession = getTranscoderVODSession();
		
		if(transcoderVODSession != null)
		{
			List<TranscoderVODDestination> vodDestinations = transcoderVODSession.getVODDestinations();
			List<String> transcoderVODIndexDestinationsOrder = getTranscoderVODIndexDestinationsOrder();
			Map<String,HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex> transcoderVODIndexDestinationsMap = getTranscoderVODIndexDestinationsMap();
			
			HTTPStreamerSmoothStreamerTranscoderVODIndex transcoderVODIndex = new HTTPStreamerSmoothStreamerTranscoderVODIndex();
			
			int audioPassThroughBitrate = 0;
			int videoPassThroughBitrate = 0;
	
			MediaCodecInfoAudio mediaCodecInfoAudio = null;
			MediaCodecInfoVideo mediaCodecInfoVideo = null;
			
			// Pass-through renditions are rated by the source stream's bitrates and codec info
			// read here, not by the destination's own settings.
			audioPassThroughBitrate = transcoderVODSession.getAudioBitrate();
			videoPassThroughBitrate = transcoderVODSession.getVideoBitrate();
			mediaCodecInfoAudio = transcoderVODSession.getCodecInfoAudio();
			mediaCodecInfoVideo = transcoderVODSession.getCodecInfoVideo();

			// Holds the chosen audio bitrate, which is later made unique and used as the audio
			// rendition's key.
			int selectedAudioTranscodeIndex = 0;
			TranscoderVODDestination selectedAudioDestination = null;
			
			// The lock is held while the destinations are read and the rendition tables written.
			synchronized(transcoderVODSession.getLock())
			{
				
				setTranscoderVODIndex(transcoderVODIndex);
	
				TranscoderVODDestination audioPassThroughDestination = null;
				int audioPassThroughDestinationBitrate = 0;
				
				TranscoderVODDestination audioOnlyPassThroughDestination = null;
				int audioOnlyPassThroughDestinationBitrate = 0;
					
				TranscoderVODDestination audioTranscodeDestination = null;
				int audioTranscodeBitrate = 0;
				
				// find audio stream to include in all renditions
					for(TranscoderVODDestination vodDestination : vodDestinations)
					{	
						TranscoderStreamDestination streamDestination = vodDestination.getStreamDestination();
						if(streamDestination == null)
							continue;
						
						TranscoderStreamDestinationAudio audio = streamDestination.getAudio();
						if(audio == null || audio.isDisable())
							continue;
						
						if(audio.isPassThrough())
						{							
							// Pass-through audio counts only when the source bitrate is above 0
							// and codec info exists; otherwise this destination is passed over for
							// audio.
							if(audioPassThroughBitrate > 0 && mediaCodecInfoAudio != null )
							{
								if(vodDestination.isAudioOnly() && audioOnlyPassThroughDestination == null)
								{
									audioOnlyPassThroughDestination = vodDestination;
									audioOnlyPassThroughDestinationBitrate = audioPassThroughBitrate;
								}
								else if(audioPassThroughDestination == null)
								{
									audioPassThroughDestination = vodDestination;
									audioPassThroughDestinationBitrate = audioPassThroughBitrate;
								}
							}
						}
						else 
						{
							// codec 10 is AAC
							if(audio.getBitrate() > 0 && audio.getCodec() == 10)
							{
								// An audio-only AAC transcode destination also fills the
								// audio-only slot, using its own bitrate.
								if(vodDestination.isAudioOnly() && audioOnlyPassThroughDestination == null)
								{
									audioOnlyPassThroughDestination = vodDestination;
									audioOnlyPassThroughDestinationBitrate = audio.getBitrate();
								}
								else if(audioTranscodeDestination == null)
								{
									audioTranscodeDestination = vodDestination;
									audioTranscodeBitrate = audio.getBitrate();
								}
							}
						}
					}
	
					// select the audio destination, preferring an audio-only one
					if(audioOnlyPassThroughDestination != null)
					{
						selectedAudioTranscodeIndex = audioOnlyPassThroughDestinationBitrate;
						selectedAudioDestination = audioOnlyPassThroughDestination;
					}
					else if(audioPassThroughDestination != null)
					{
						selectedAudioTranscodeIndex = audioPassThroughDestinationBitrate;
						selectedAudioDestination = audioPassThroughDestination;
					}
					else if(audioTranscodeDestination != null)
					{
						selectedAudioTranscodeIndex = audioTranscodeBitrate;
						selectedAudioDestination = audioTranscodeDestination;
					}
					else
					{
						// With no candidate the bitrate stays 0, so only this warning naming the
						// stream is written and no audio rendition is added.
						WMSLoggerFactory.getLogger(HTTPStreamerSessionSmoothStreamer.class).warn(JSON.insert("", -37 - 12)+getStreamName()+Base64.concat(9 * 21, ""));					
					}
					
					// add the audio rendition
					if(selectedAudioTranscodeIndex > 0)
					{
						// Raises the bitrate by one until its string key is unused; e.g. if
						// "128000" is taken the key becomes "128001".
						while(true)
						{
							if(!transcoderVODIndexDestinationsMap.containsKey(selectedAudioTranscodeIndex+""))
								break;
							
							selectedAudioTranscodeIndex++;
						}

						// The possibly bumped bitrate is what gets recorded on the VOD index and
						// used as the key.
						transcoderVODIndex.audioBitrate = selectedAudioTranscodeIndex;
						
						HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex transcoderDestIndex = new HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex();
						transcoderDestIndex.setTranscoderVODDestination(selectedAudioDestination);
						transcoderDestIndex.setBitrate(selectedAudioTranscodeIndex);
						transcoderDestIndex.isAudio = true;				
						
						// The audio rendition is appended before any video rendition from this
						// call.
						transcoderVODIndexDestinationsOrder.add(selectedAudioTranscodeIndex+"");
						transcoderVODIndexDestinationsMap.put(selectedAudioTranscodeIndex+"", transcoderDestIndex);
					}
				
				
				// Second pass: each destination with enabled video that is not audio-only can add
				// one video rendition.
				for(TranscoderVODDestination vodDestination : vodDestinations)
				{
					TranscoderStreamDestination streamDestination = vodDestination.getStreamDestination();
					if(streamDestination == null)
						continue;

					TranscoderStreamDestinationVideo video = streamDestination.getVideo();
					if(video == null || video.isDisable() || vodDestination.isAudioOnly())
						continue;

					boolean copyVideoSettings = false;
					int bitrate = 0;
					int index = 0;
					int width = 0;
					int height = 0;
							
					if(video != null && !video.isDisable() && !vodDestination.isAudioOnly())
					{
						// Pass-through uses the source bitrate and display size and is not marked
						// as transcoded; it is skipped when the source bitrate or codec info is
						// missing.
						if(video.isPassThrough())
						{
							if(videoPassThroughBitrate > 0 && mediaCodecInfoVideo != null )
							{
								bitrate += videoPassThroughBitrate;
								index = bitrate;
								copyVideoSettings = false;
								
								if(mediaCodecInfoVideo.getDisplayWidth() > 0 && mediaCodecInfoVideo.getDisplayHeight() > 0)
								{
									width = mediaCodecInfoVideo.getDisplayWidth();
									height = mediaCodecInfoVideo.getDisplayHeight();
								}
							}
							else
								continue;
						}
						else 
						{
							// codec 7 is H.264
							if(video.getBitrate() > 0 && video.getCodec() == 7)
							{
								bitrate += video.getBitrate();
								index = bitrate;
								copyVideoSettings = true;

								TranscoderVideoFrameSizeHolder videoFrameSizeHolder = vodDestination.getVideoFrameSizeHolder();
								if(videoFrameSizeHolder != null && videoFrameSizeHolder.getActualWidth() > 0 && videoFrameSizeHolder.getActualHeight() > 0)
								{
									width = (int)videoFrameSizeHolder.getActualWidth();
									height = (int)videoFrameSizeHolder.getActualHeight();
								}
							}
							else
								continue;
						}
					}

					// A rendition with no known size is dropped; e.g. a pass-through source
					// reporting a display width of 0 adds nothing.
					if(width > 0 && height > 0)
					{
						// Same unique-key bump as for audio: with audio already at "500000", a
						// video at 500000 becomes "500001".
						while(true)
						{
							if(!transcoderVODIndexDestinationsMap.containsKey(index+""))
								break;
							
							index++;
						}

						HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex transcoderDestIndex = new HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex();
						transcoderDestIndex.setTranscoderVODDestination(vodDestination);
						transcoderDestIndex.setBitrate(index);
						transcoderDestIndex.isVideo = true;
						// True only for transcoded H.264 video; pass-through leaves it false.
						transcoderDestIndex.isVideoTranscode = copyVideoSettings;
						transcoderDestIndex.width = width;
						transcoderDestIndex.height = height;
						
						// For transcoded video the codec private data is rebuilt from the AVCC
						// bytes: the first SPS and first PPS, each preceded by the 4-byte start
						// code 00 00 00 01, encoded as a hex string.
						if(copyVideoSettings)
						{
							byte[] videoAVCCBytes = transcoderVODSession.getVideoTranscoderAVCCBytes(vodDestination);
							if(videoAVCCBytes != null)
							{
								H264CodecConfigParts h264CodecConfigParts = H264Utils.breakApartAVCC(videoAVCCBytes,0,videoAVCCBytes.length);
								// Without both an SPS and a PPS list, codecPrivateData stays
								// unset.
								if(h264CodecConfigParts != null && h264CodecConfigParts.sps != null && h264CodecConfigParts.ppss != null)
								{
									int offset = 0;
									// E.g. a 20-byte SPS and 4-byte PPS give 4+20+4+4 = 32 bytes,
									// with 1 written at positions 3 and 27, the SPS at 4 to 23 and
									// the PPS at 28 to 31.
									int configDataLen = 4; // add extra for header
									configDataLen += h264CodecConfigParts.sps.length;
									configDataLen += 4; // add extra for header
									configDataLen += h264CodecConfigParts.ppss.get(0).length;
	
									byte[] codecPrivateData = new byte[configDataLen];
									codecPrivateData[3+offset] = 1; // add header
									offset += 4;
									System.arraycopy(h264CodecConfigParts.sps, 0, codecPrivateData, offset, h264CodecConfigParts.sps.length);
									offset += h264CodecConfigParts.sps.length;
									codecPrivateData[3+offset] = 1; // add header
									offset += 4;
									System.arraycopy(h264CodecConfigParts.ppss.get(0), 0,codecPrivateData, offset, h264CodecConfigParts.ppss.get(0).length);
									offset += h264CodecConfigParts.ppss.get(0).length;
							
									transcoderDestIndex.codecPrivateData = BufferUtils.encodeHexString(codecPrivateData);
								}
							}
						}
						
						// Renditions are appended in destination order, so the order list matches
						// the order in which destinations were visited.
						transcoderVODIndexDestinationsOrder.add(index+"");
						transcoderVODIndexDestinationsMap.put(index+"", transcoderDestIndex);

						// The largest frame is kept by pixel area: 1280x720 (921600) replaces
						// 1024x768 (786432).
						if((width*height) > (transcoderVODIndex.maxWidth*transcoderVODIndex.maxHeight))
						{
							transcoderVODIndex.maxWidth = width;
							transcoderVODIndex.maxHeight = height;
						}
					}
			   }
				
		    }
		}
	}

}
