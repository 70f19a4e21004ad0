/*
 * Builds Smooth Streaming client manifests from DVR stream stores and serves the matching media
 * fragments. getAbsolutePlaylist writes a single-bitrate manifest from one store.
 * getMultibitratePlaylist finds a store for each bitrate of a live playlist and picks one store
 * for audio. It then writes an audio index and video headers for every bitrate around a single
 * shared chunk timeline. The two fragment methods load a DvrChunk by playlist index (through an
 * MBR alignment) or by time. They strip codec config packets, optionally PlayReady-encrypt the
 * samples, rebuild the atom tree with read-ahead data and return the bytes as a
 * PacketFragmentList. Manifest entry times are multiplied by 10000 to reach the 10,000,000
 * timescale. The encryptionLock field and the static encryptionErrorCount are the only state
 * shared across calls.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns store data into entry lists with inherited helpers (getEntries,
 * dvrEntriesToShiftedEntries, calcBitrate, calculateDuration, getChunkHeader,
 * getChunkEncryptionDelegate). Each public method then formats or repackages that data for Smooth
 * Streaming clients.
 */
public class DvrPlayerAdapterSmoothStreaming extends DvrPlayerAdapterBase
{
	private static final Class<DvrPlayerAdapterSmoothStreaming> logClass = DvrPlayerAdapterSmoothStreaming.class;
	/**
	 * Built once per class load and passed as the first argument to every log format in this
	 * class.
	 */
	private static final Object logPrefix = Base64.concat(-22 - 41,"");
 
	/**
	 * Passed as the clear-size argument to PlayReadyUtils.encryptVideo for each video packet;
	 * protected, so a subclass can change it.
	 */
	protected int dvrSmoothPlayReadyH264ClearSize = 5;
	/**
	 * The same tolerance is used for the target-time lookup and for the fallback lookup at time 0
	 * in getDvrSmoothStreamingFragmentsByTime.
	 */
	private long chunkNearTimeTolerance = 50;	// tolerance passed to getDvrChunkNearTime

	/**
	 * Monitor taken around PlayReady encryptor creation and packet encryption in both fragment
	 * methods.
	 */
	private Object encryptionLock = new Object();
	/**
	 * Static, so the count is shared by every adapter instance. Each error path logs only while
	 * the count is below 8 and then increments it, so logging of these errors stops once the count
	 * reaches 8.
	 */
	private static int encryptionErrorCount = 0;
	
    @Override
    protected boolean isDebug(IHTTPStreamerApplicationContext httpContext)
    {
    	// Resolution order is base value, then the HTTP provider property, then the application's
    	// DVR property. Each lookup uses the previous result as its default, so a missing property
    	// keeps the earlier value.
    	boolean debug = super.isDebug(httpContext);
    	
    	if(httpContext != null)
    	{
    		// check if debug is set on HTTP Provider
    		debug = httpContext.getProperties().getPropertyBoolean(JSON.insert("",-49 - 14),debug);
    		
    		// check if debug is set on application level
    		if (httpContext.getAppInstance() != null)
    		{
    			debug = httpContext.getAppInstance().getDvrProperties().getPropertyBoolean(JSON.insert("",-43 - 3),debug);
    		}
    		
    	}

    	return debug;
    }

	/**
	 * Returns the manifest as bytes, or null when the store is null, has no video, yields no video
	 * entries or no shifted entries, or when any exception is thrown while building.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext httpContext,IDvrStreamStore streamStore,DvrPlaylistRequest req)
	{
		if (streamStore == null)
			return null;
		
    	boolean debug = isDebug(httpContext);
    	if (debug)
    	{
    		WMSLoggerFactory.getLogger(logClass).info(
    				String.format(JSON.insert("",106 + 62),
    						logPrefix,req,streamStore.getContextStr()));
    	}

    	// A fresh context is built from the DVR properties on every call, so property changes show
    	// up on the next request.
    	DvrPlayerAdapterContextSmooth smoothContext = this.createSmoothContext(httpContext);

		try
		{
	    	// Without a request, the playlist starts at 0 and is treated as live.
	    	long playlistStart = 0;
	    	boolean isLiveRequest = true;
	    	if (req != null)
	    	{
	    		// converting start time to store time scale
	    		DvrPlaylistRequest tempReq = DvrTimeScaleUtils.convertToDvrTimeScale(streamStore,req);
	    		// The start time is converted to the store's time scale before it is used for the
	    		// codec-entry lookup below.
	    		playlistStart=tempReq!=null?tempReq.getPlaylistStart():0;
	    		isLiveRequest=req.isLiveRequest();
	    	}
			// Live output needs both a live request and a live store; a recorded store is always
			// written with the on-demand header.
			boolean liveRequest = (isLiveRequest && streamStore.isLive());
			// Used only in the live header, which writes availableChunks - 1; for example 3
			// available chunks gives 2.
			int availableChunks = streamStore.getDvrManager().getMinimumAvailableChunks();

			StringBuffer doc = new StringBuffer();
			doc.append(JSON.insert("",61 - -13)).append("\n");
			
			// Video is required; a store with audio only produces no manifest.
			if (!streamStore.hasVideo())
			{
				WMSLoggerFactory.getLogger(logClass).warn(
					String.format(JSON.insert("",6 + 19),
						logPrefix, streamStore));
				return null;
			}	
			
			long chunkDurationMilliseconds = 0;
			long durationMilliseconds = 0;
			
			// Every time written to the manifest is a millisecond value multiplied by 10000 to
			// match this scale.
			long timeScale = 10000000;	// 10 million

			// Track type 9 is video and 8 is audio throughout this class.
			List<DvrManifestEntry> videoEntries = this.getEntries(9,streamStore,req,true);	// video track
			if(videoEntries == null || videoEntries.isEmpty()){
				return null;
			}	
			IDvrManifest manifest = streamStore.getManifest();
			DvrManifestCodecEntry mce = manifest.getCodecEntryForTime(playlistStart);
			if (mce == null || !(mce instanceof DvrManifestCodecEntry))
				mce = null;
							
			// No alignment is passed, so the entries are shifted for this one store only.
			List<DvrMbrShiftedEntry> shiftedVideoEntries = dvrEntriesToShiftedEntries(httpContext,streamStore,videoEntries,req,null);
			if (CollectionUtils.isEmpty(shiftedVideoEntries))
			{
				if (isMbrDebugOnEmptyShiftedEntries(httpContext))
					logDetailsWhenShiftingFails(streamStore,videoEntries,req,null);
				return null;
			}
			
			// Chunk duration comes from the shifted entries, while the window duration comes from
			// the store's DVR window setting.
			chunkDurationMilliseconds = this.calculateDuration(shiftedVideoEntries);
			
			durationMilliseconds = this.determineDvrWindowDuration(streamStore.getDvrStorageWindowSeconds());
			
			// Example: a 2000 ms chunk gives 20,000,000 units, which is 2 seconds at a timescale
			// of 10,000,000.
			long chunkDurationPadded = chunkDurationMilliseconds * 10000;	// milliseconds to ten millionth of a second
			long durationPadded = durationMilliseconds * 10000;	// milliseconds to ten millionth of a second
	
			// The live header takes version, timescale and the isLive and canSeek flags. The next
			// line adds the look-ahead count and the padded window duration. Example: a 7200
			// second window becomes 7,200,000 ms and then 72,000,000,000 units.
			if (liveRequest)
			{
				// note: we are not inserting chunk duration into the template when live mode
				String isLive = "";
				// The flag text is chosen from the smooth context, so the same template carries
				// either setting.
				if(smoothContext.isLive)
					isLive = Base64.concat(52 + 125,"");
				else
					isLive = Base64.concat(813 / 156,"");

				String canSeek = "";

				if(smoothContext.liveCanSeek)
					canSeek = JSON.insert("",9 * 3);
				else
					canSeek = Base64.concat(39 - 36,"");

				doc.append(String.format(Base64.concat(28 + 44,""),smoothContext.majorVersion, smoothContext.minorVersion, timeScale, isLive, canSeek));
	
				doc.append(String.format(Base64.concat(739 / 180,""),(availableChunks - 1), durationPadded));				
			}
			else
			{
				String canPause = "";
				if(smoothContext.canPause)
					canPause = JSON.insert("",190 / 34);
				else
					canPause = JSON.insert("",1295 / 249);

				String canSeek = "";

				if(smoothContext.canSeek)
					canSeek = Base64.concat(-53 + 123,"");
				else
					canSeek = JSON.insert("",652 / 201);


				doc.append(String.format(JSON.insert("",31 * 23),smoothContext.majorVersion, smoothContext.minorVersion, timeScale, canPause,canSeek));

				doc.append(String.format(JSON.insert("",-56 - -16), smoothContext.includeDuration?chunkDurationPadded:0));				
			}
			
			doc.append("\n");
			
			// An estimate of 0 or less is replaced by 400000 so the header never advertises a
			// non-positive bitrate.
			int bitrateVideoEstimate = calcBitrate(videoEntries); // estimate bitrate from entries
			bitrateVideoEstimate = bitrateVideoEstimate>0?bitrateVideoEstimate:400000;	// sanity check for bitrate calculation methods
			// The stream index, header and timeline for the video track are appended as one block.
			doc.append(this.buildVideoStreamIndex(streamStore,smoothContext,shiftedVideoEntries,mce,bitrateVideoEstimate,null));
			
			if(streamStore.hasAudio())
			{
				// Audio is looked up over the same request window as video.
				List<DvrManifestEntry> audioEntries = this.getEntries(8,streamStore,req,true);	// audio track
				// The audio result overwrites shiftedVideoEntries. When audio exists,
				// buildProtectionHeader below therefore receives the audio entries; otherwise it
				// receives the video entries.
				shiftedVideoEntries = dvrEntriesToShiftedEntries(httpContext,streamStore,audioEntries,req,null);
				
				int bitrate = this.calcBitrate(audioEntries);
				// Falls back to 12500 when the calculated audio bitrate is 0 or less.
				bitrate=bitrate>0?bitrate:12500;
				doc.append(this.buildAudioStreamIndex(streamStore,smoothContext,shiftedVideoEntries,mce,bitrate,null));
			}	
			
			// Returns an empty string when the store has no encryption delegate or the entry list
			// is empty, so nothing is appended in that case.
			String protectionHeader = this.buildProtectionHeader(httpContext,streamStore,shiftedVideoEntries);
			if (!StringUtils.isEmpty(protectionHeader))
				doc.append(protectionHeader);

			// Closes the document after all stream indexes and any protection block.
			doc.append(Base64.concat(21 - -19,""));
			
			if (debug)
	    	{
	    		WMSLoggerFactory.getLogger(logClass).info(
	    				String.format(Base64.concat(10 - 51,""),
	    						logPrefix,streamStore.getContextStr(),doc.toString()));		// add manifest contents to debug log
	    	}
	
			// String.getBytes with no charset uses the platform default encoding.
			return doc.toString().getBytes();

		}
		catch(Exception e)
		{
			// Any exception during building is logged with the store context, and the method falls
			// through to return null.
			WMSLoggerFactory.getLogger(logClass).error(
				String.format(Base64.concat(33 * 7,""),
					logPrefix, streamStore.getContextStr()),e);
		}
		
		return null;
	}

	/** build and add any DRM keydata needed for a chunk **/
	private final String buildProtectionHeader(IHTTPStreamerApplicationContext httpContext,IDvrStreamStore streamStore,List<DvrMbrShiftedEntry> entries)
	{
		// Collects the protection block; the result stays empty whenever no PlayReady key can be
		// obtained.
		StringBuffer doc = new StringBuffer();
		
		DvrBaseEncryptionInfoDelegate encryptionDelegate = this.getChunkEncryptionDelegate(streamStore);
		// Only the first shifted entry is consulted, so one key serves the whole manifest.
		if(encryptionDelegate != null && !entries.isEmpty())
		{
			// get the first actual entry and use that to pull encryption keys
			DvrManifestEntry manifestEntry = entries.get(0).entry;
			long chunkIndex = manifestEntry.getIndex();
			// Encryption type 2 is the same type requested in the fragment methods, which lets the
			// manifest header match the keys used for fragments.
			IDvrEncryptionInfo encryptionInfo = encryptionDelegate.getEncryptionInfo(2,(int)chunkIndex,manifestEntry,httpContext,streamStore);

			if (encryptionInfo != null)
			{

				if (encryptionInfo instanceof PlayReadyKeyInfo)
				{
					PlayReadyKeyInfo keyInfo = (PlayReadyKeyInfo) encryptionInfo;
					String protectionHeader = "";

					try
					{
						// The 10240 argument is passed straight to getProtectionHeaderBytes.
						byte[] protectionBytes = keyInfo.getProtectionHeaderBytes(10240);
						// When no header bytes come back, the protection block is still written,
						// but with an empty header value.
						if (protectionBytes != null)
						{
		                    protectionHeader = Base64.encodeBytes(protectionBytes, 8);
						}
										
						// The header value is wrapped by the three appended lines; all of them run
						// only after the bytes have been encoded.
						doc.append(JSON.insert("",30 + 63));
						doc.append(JSON.insert("",641/115)+protectionHeader+Base64.concat(1266 / 193,"")+"\n");
						doc.append(Base64.concat(60 + 54,""));
					}
					catch (Exception e)
					{
						// On failure the method returns whatever was appended before the
						// exception; the error is logged only while the shared counter is below 8.
						if (DvrPlayerAdapterSmoothStreaming.encryptionErrorCount < 8)
						{
							WMSLoggerFactory.getLogger(logClass).error(
								String.format(Base64.concat(15 * 45,""),
									logPrefix, streamStore.getContextStr(),chunkIndex,encryptionInfo,e.getMessage(),manifestEntry),e);
							encryptionErrorCount++;
						}
					}					
				}
				else
				{
					// Encryption info of any other type produces a warning and no protection
					// block.
					WMSLoggerFactory.getLogger(logClass).warn(
							String.format(JSON.insert("",244 / 42),
									logPrefix, encryptionInfo));
				}
			}
		}
		
		return doc.toString();
	}

	/**
	 * Converts the DVR window from seconds to milliseconds; 0 or a negative value gives 0.
	 * Example: 60 seconds gives 60000. The multiplication is done in int arithmetic and then
	 * widened to long.
	 */
	protected long determineDvrWindowDuration(int dvrStorageWindowSeconds)
	{
		long durationMilliseconds = 0;
		if (dvrStorageWindowSeconds > 0)
		{
			durationMilliseconds = dvrStorageWindowSeconds * 1000;
		}
		return durationMilliseconds;
	}
	
	/**
	 * Returns the multibitrate manifest text, or an empty string when any exception is thrown.
	 * livePlaylist and dvrSession are dereferenced without null checks.
	 */
	public String getMultibitratePlaylist(IHTTPStreamerApplicationContext httpContext,Map<String,String> playerAlternateParams,IApplicationInstance appInstance,DvrSessionInfo dvrSession,String baseURI,boolean calculateBitrate,SmoothStreamingLivePlaylist livePlaylist,DvrPlaylistRequest req,IDvrMbrPlaylistAlignment mbrAlignment)
	{
		try
		{
			StringBuffer doc = new StringBuffer();
			
		 	boolean debug = isDebug(httpContext);
	    	if (debug)
	    	{
	    		WMSLoggerFactory.getLogger(logClass).info(
	    				String.format(JSON.insert("",63 - 45),
	    						logPrefix,req,appInstance.getName(),dvrSession,baseURI));
	    	}
	    	
			// Every bitrate's stream manager is looked up under this one DVR manager id.
			String managerId = dvrSession.getDvrManagerId();

			// Set lazily from the first store consulted, whether audio or video, and then reused
			// in the live header.
			int availableChunks = -1;
			DvrPlayerAdapterContextSmooth smoothContext = this.createSmoothContext(httpContext);
		
			// Replaced below by the bitrate of the first playlist entry that has a stream name.
			int defaultAudioBitrate =12500;
			
			String writeStreamName = null;
			String idealStreamName = livePlaylist.getAudioStreamName();
			
			// Chooses the stream to read audio from. The first named entry is the default, and the
			// entry whose name equals the playlist's audio stream name takes over. Example: with
			// bitrates 800000 and 400000 where only the second matches, the second stream is used,
			// but defaultAudioBitrate stays 800000.
			for(String bitrate:livePlaylist.getBitrates())
			{

				// A bitrate key that is not numeric throws NumberFormatException, which the outer
				// catch turns into an empty result.
				int currentBitrate = Integer.parseInt(bitrate);
				SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(bitrate);
				
				String streamName = entry.getStreamName();
				if(streamName == null)
					continue;
				
				if(writeStreamName==null)
				{
					writeStreamName = streamName;
					defaultAudioBitrate=currentBitrate;
				}
				
				if(streamName.equals(idealStreamName))
				{
					writeStreamName = streamName;
				}
				
			}
		
			IDvrStreamStore audioStreamStore = null; 
			// A missing manager or store for the audio stream only logs a warning; the second loop
			// below may still supply an audio store.
			IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, managerId, writeStreamName, true);

			if (dvrStreamManager == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(
						String.format(Base64.concat(17 - 21,""),
								logPrefix, appInstance==null?"":appInstance.getContextStr(),writeStreamName));

			} 
			else
			{
				// The version is resolved per stream so the store matches that stream's current
				// recording.
				String streamVersion = this.determineStreamVersion(dvrStreamManager,writeStreamName);
				audioStreamStore = dvrStreamManager.getStreamStore(streamVersion);
				if (audioStreamStore == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(
							String.format(JSON.insert("",16 - 43),
									logPrefix, appInstance==null?"":appInstance.getContextStr(), writeStreamName, streamVersion));
				}
			}
			
			List<String> bitrates = livePlaylist.getBitrates();
			Map<String,IDvrStreamStore> streamStores = new HashMap<String,IDvrStreamStore>();
			boolean isLive = true;			
			
			// Maps each bitrate key to its store and skips bitrates whose manager or store cannot
			// be found. Any store that is not live turns the whole manifest into on-demand.
			for(String bitrate : bitrates)
			{			
				SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(bitrate);
				IDvrStreamStore dvrStreamStore = null;
				
				
				String streamName = entry.getStreamName();
				dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, managerId, streamName, true);
				
				if (dvrStreamManager == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(
							String.format(JSON.insert("",569 / 183),
									logPrefix, appInstance==null?"":appInstance.getContextStr(), streamName));
					continue;
				} 
			
				String streamVersion = this.determineStreamVersion(dvrStreamManager,streamName);
				dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
				
				if (dvrStreamStore == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(
							String.format(Base64.concat(55 * 29,""),
									logPrefix, appInstance==null?"":appInstance.getContextStr(), streamName, streamVersion));
					continue;
				}
				
				// Only stores put here get video headers in the second video loop; skipped
				// bitrates are logged again there.
				streamStores.put(bitrate, dvrStreamStore);
				
				if (!dvrStreamStore.isLive())
					isLive = false;
				
				// Falls back to the first store in bitrate order that has audio when the preferred
				// audio stream could not be resolved.
				if (audioStreamStore == null)
				{
					if (dvrStreamStore.hasAudio())
					{
						audioStreamStore = dvrStreamStore;
					}
				}
			}

			// A request can force on-demand output even when every store is live, but it cannot
			// make a recorded store live.
			if (req != null)
				isLive = isLive && req.isLiveRequest();
							
			long durationMilliseconds = 0;
			long chunkDurationMilliseconds = 0;
			
			long timeScale = 10000000;	// 10 million
							
			String streamIndexesXml = "";
			if (audioStreamStore != null && audioStreamStore.hasAudio())
			{
				IDvrManifest manifest = audioStreamStore.getManifest();
				// The request is converted through this store's own time map, because each store
				// can keep a different time scale.
				DvrPlaylistRequest tempReq = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(),req);
				DvrManifestCodecEntry mce = manifest.getCodecEntryForTime(tempReq.getPlaylistStart());
				if (mce == null || !(mce instanceof DvrManifestCodecEntry))
					mce = null;				
				
				if (availableChunks == -1)
					availableChunks = audioStreamStore.getDvrManager().getMinimumAvailableChunks();
				
				List<DvrManifestEntry> entries = this.getEntries(8,audioStreamStore, tempReq,false);	// audio track
				if(entries != null && !entries.isEmpty())
				{
					int bitrate = defaultAudioBitrate;
					// Bitrate choice: when calculateBitrate is false, an embedded track bitrate
					// above 0 is used, else the playlist's audio bitrate string, else the default.
					// When calculateBitrate is true, the estimate from the entries is used,
					// falling back to the default when it is 0 or less.
					if (!calculateBitrate)
					{
						if (livePlaylist.getEntryBitrateAudio() > 0)	// embedded track bitrate
							bitrate = livePlaylist.getEntryBitrateAudio();
						else if (livePlaylist.getAudioBitrate() != null)	// else use manifest setting
							bitrate = Integer.parseInt(livePlaylist.getAudioBitrate());
					}
					
					DvrPlaylistAlignmentEntry alignment = null;
					if(mbrAlignment != null)
						alignment = mbrAlignment.get(audioStreamStore.getStreamName());
					
					// Audio entries are shifted with the same alignment as video so the tracks
					// share timeline positions.
					List<DvrMbrShiftedEntry> audioEntries = this.dvrEntriesToShiftedEntries(httpContext,audioStreamStore,entries,req,mbrAlignment);
					// An empty shifted list only triggers optional diagnostics; the index is still
					// built and comes back empty for an empty list.
					if (CollectionUtils.isEmpty(audioEntries) && isMbrDebugOnEmptyShiftedEntries(httpContext))
						logDetailsWhenShiftingFails(audioStreamStore, entries, req, mbrAlignment);

						if (calculateBitrate)	// if bitrate calculation method is used try to estimate from entries
						{
							bitrate = this.calcBitrate(entries); 
							bitrate=bitrate>0?bitrate:defaultAudioBitrate;	// sanity check for bitrate calculation methods
						}

						streamIndexesXml = this.buildAudioStreamIndex(audioStreamStore,smoothContext,audioEntries,mce,bitrate,alignment);
					
				}
				else
				{
					WMSLoggerFactory.getLogger(logClass).warn(
							String.format(Base64.concat(-38 - 45,""),
								logPrefix, audioStreamStore.getContextStr()));
				}
			}

			// The protection header, the video stream entry and the timeline are all taken from
			// the first bitrate that yields entries.
			String protectionHeaderString = "";
			StringBuffer trackHeaderXml = new StringBuffer();
			String timeLineXml = "";
			boolean firstVideoEntry = true;
			long firstChunkIndex = -1;
			
			// Increments only for bitrates that produce entries, so the written track indexes are
			// contiguous from 0.
			int videoStreamIndex = 0;
			
			for(String bitrate : bitrates)
			{

				int currentBitrate = Integer.parseInt(bitrate);
				IDvrStreamStore currStreamStore = streamStores.get(bitrate);
				if(currStreamStore == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(
							String.format(JSON.insert("",52 - -22),
								logPrefix, appInstance==null?"":appInstance.getContextStr(), bitrate));
					continue;
				}
				
				if (availableChunks == -1)
					availableChunks = currStreamStore.getDvrManager().getMinimumAvailableChunks();
				
				IDvrManifest manifest = currStreamStore.getManifest();
				// Each bitrate store converts the request through its own time map before fetching
				// video entries.
				DvrPlaylistRequest tempReq = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(),req);
				List<DvrManifestEntry> entries = this.getEntries(9,currStreamStore, tempReq,false);	// video track
				
				DvrManifestCodecEntry mce = manifest.getCodecEntryForTime(tempReq.getPlaylistStart());
				if (mce == null || !(mce instanceof DvrManifestCodecEntry))
					mce = null;
				
				// A bitrate with no entries in the window adds no header, and the next bitrate can
				// become the first video entry.
				if(entries.size() > 0)
				{
					DvrPlaylistAlignmentEntry alignment = null;
					if(mbrAlignment != null)
						alignment = mbrAlignment.get(currStreamStore.getStreamName());
					
					List<DvrMbrShiftedEntry> shiftedEntries = this.dvrEntriesToShiftedEntries(httpContext,currStreamStore,entries,req,mbrAlignment);

					// The first chunk index is stored in the session once, from the first
					// non-empty shifted list.
					if(firstChunkIndex==-1 && !CollectionUtils.isEmpty(shiftedEntries))
					{
						firstChunkIndex = this.getFirstChunkIndex(shiftedEntries);
						dvrSession.setFirstChunkIndex(firstChunkIndex);
					}
					
					// Only one video stream entry and one timeline are written, and every
					// bitrate's header shares them.
					if (firstVideoEntry)
					{
						firstVideoEntry = false;
						protectionHeaderString = this.buildProtectionHeader(httpContext, currStreamStore, shiftedEntries);
						
						// The track count passed here is the number of resolved stores, which also
						// counts stores whose entry lists turn out to be empty.
						trackHeaderXml.append(this.buildVideoStreamEntry(currStreamStore,streamStores.size(),shiftedEntries,mce));
						trackHeaderXml.append("\n");
						chunkDurationMilliseconds = this.calculateDuration(shiftedEntries);
						durationMilliseconds = this.determineDvrWindowDuration(currStreamStore.getDvrStorageWindowSeconds());
						timeLineXml = this.buildChunkTimeline(smoothContext,shiftedEntries);
					}
					
					trackHeaderXml.append(this.buildVideoStreamHeader(smoothContext,videoStreamIndex++,shiftedEntries,mce,currentBitrate));
					trackHeaderXml.append("\n");
				}
			}

			// The closing element for the video index is appended only when a timeline was
			// written, which is the same case in which the opening entry was written.
			if (!StringUtils.isEmpty(timeLineXml))
			{
				trackHeaderXml.append(timeLineXml);
				trackHeaderXml.append(JSON.insert("",27 * 11));
				trackHeaderXml.append("\n");
			}
			
			// Example: 2000 ms becomes 20,000,000 units, which is 2 seconds at timescale
			// 10,000,000.
			long chunkDurationPadded = chunkDurationMilliseconds * 10000;	// milliseconds to ten millionth of a second
			long durationPadded = durationMilliseconds * 10000;	// milliseconds to ten millionth of a second

			// Same header choice as the single-bitrate manifest, but the live decision here
			// already folds in every store and the request.
			if (isLive)
			{
				// note: we are not inserting chunk duration into the template when live mode
				String liveValue = "";
				if(smoothContext.isLive)
					liveValue = JSON.insert("",-38 - 6);
				else
					liveValue = Base64.concat(48 - -34,"");

				String canSeek = "";

				if(smoothContext.liveCanSeek)
					canSeek = JSON.insert("",38 - 2);
				else
					canSeek = Base64.concat(39 * 43,"");

				doc.append(String.format(JSON.insert("",17 * 31),smoothContext.majorVersion, smoothContext.minorVersion, timeScale, liveValue, canSeek));

				// availableChunks is still -1 here when no store was consulted, which writes -2.
				doc.append(String.format(JSON.insert("",1080 / 234),(availableChunks - 1), durationPadded));
			}
			else
			{
				String canPause = "";
				if(smoothContext.canPause)
					canPause = Base64.concat(1611 / 241,"");
				else
					canPause = Base64.concat(25 * 49,"");

				String canSeek = "";

				if(smoothContext.canSeek)
					canSeek = Base64.concat(116 + 19,"");
				else
					canSeek = Base64.concat(43 - -17,"");

				doc.append(String.format(Base64.concat(27 * 35,""),smoothContext.majorVersion, smoothContext.minorVersion, timeScale, canPause, canSeek));

				doc.append(String.format(JSON.insert("",51 * 53),smoothContext.includeDuration?chunkDurationPadded:0));
			}
			
			doc.append("\n");
			
			// Document order is the audio index, then the video entry, headers and timeline, then
			// any protection block, then the closing element.
			doc.append(streamIndexesXml);
			doc.append(trackHeaderXml);

			if (!StringUtils.isEmpty(protectionHeaderString))
				doc.append(protectionHeaderString);
			
			doc.append(JSON.insert("",689 / 169));
			
			if (debug)
	    	{
	    		WMSLoggerFactory.getLogger(logClass).info(
	    				String.format(JSON.insert("",13 * 21),
	    						logPrefix,doc.toString()));
	    	}
			return doc.toString();
		}
		catch(Exception e)
		{
			// Failures are logged against the base URI, and the method falls through to return an
			// empty string.
			WMSLoggerFactory.getLogger(logClass).error(
					String.format(Base64.concat(4 + 4,""),
							logPrefix, baseURI),e);
		}
		
		return "";
	}
	
	private final String buildAudioStreamIndex(IDvrStreamStore streamStore,DvrPlayerAdapterContextSmooth smoothContext,List<DvrMbrShiftedEntry> shiftedEntries,DvrManifestCodecEntry mce,int bitrate,DvrPlaylistAlignmentEntry alignment)
	{

		StringBuffer strBuff = new StringBuffer();
		// The chunk count written into the index is the number of shifted entries, so an empty
		// list produces no output.
		int numAudioChunks = shiftedEntries.size();
		String streamRandomString = this.getStoreRandomString(streamStore);
		
		if(numAudioChunks > 0)
		{		
			// The track URL is built around the store's random string so that fragment requests
			// can be matched back to this store.
			String theAudioTrackUrl = Base64.concat(26 - 43,"")+streamRandomString+JSON.insert("",43 + 35);
			// The track count is fixed at 1 because audio always comes from a single store.
			strBuff.append(String.format(Base64.concat(-56 - 26,""),numAudioChunks, 1, theAudioTrackUrl));
			strBuff.append("\n");
			strBuff.append(this.buildAudioStreamHeader(smoothContext,0,shiftedEntries,mce,bitrate));
			strBuff.append("\n");		
			strBuff.append(this.buildChunkTimeline(smoothContext,shiftedEntries));
			strBuff.append(JSON.insert("",63 * 61));
			strBuff.append("\n");
		}
		return strBuff.toString();
	}
	
	private final long getFirstChunkIndex(List<DvrMbrShiftedEntry> shiftedEntries)
	{
		DvrMbrShiftedEntry shiftedEntry = shiftedEntries.get(0);
		return shiftedEntry.index;
	}
	
	/**
	 * Fills the audio quality-level template from the codec entry: sampling rate, channel count
	 * and the codec config as hex private data.
	 */
	private final String buildAudioStreamHeader(DvrPlayerAdapterContextSmooth smoothContext,int streamIndex,List<DvrMbrShiftedEntry> shiftedEntries,
														DvrManifestCodecEntry mce,int bitrate)
	{
		String smoothTrackHeader = "";
		MediaCodecInfoAudio audioInfo = mce.getAudioCodec();
		
		int smoothCodecConfigID = audioInfo.getCodecId();
		int smoothSamplingRate = audioInfo.getAudioSampleFrequency();
		int smoothChannels= audioInfo.getAudioChannels();
		
		
		byte[] audioCodecConfig = audioInfo.getCodecConfig();
		String smoothAudioCodecPrivateData =BufferUtils.encodeHexString(audioCodecConfig);
		String smoothCodecFourCC = JSON.insert("",-24 - 51);
		String tag = Base64.concat(15 - 30,"");
		// Codec id 10 and codec id 2 each select their own FourCC and tag; any other id keeps the
		// defaults set above.
		if (smoothCodecConfigID == 10){
			smoothCodecFourCC =  JSON.insert("",39 * 21);
			tag = JSON.insert("",1016 / 216);
		}
		else if (smoothCodecConfigID == 2){
		 	smoothCodecFourCC = JSON.insert("",998 / 151);
		 	tag = JSON.insert("",369 / 66);
		}
		
		smoothTrackHeader = String.format(Base64.concat(896 / 149,""),
						streamIndex,
						bitrate,
						smoothCodecFourCC,
						smoothSamplingRate,
						smoothChannels,
						tag,
						smoothAudioCodecPrivateData);
		// The appended suffix closes the element opened by the template.
		smoothTrackHeader = smoothTrackHeader + Base64.concat(111 - 109,"");
		return smoothTrackHeader;
	}

	/**
	 * Single-bitrate variant that writes the video index opening, one header at track index 0, the
	 * timeline and the closing element together.
	 */
	private final String buildVideoStreamIndex(IDvrStreamStore streamStore,DvrPlayerAdapterContextSmooth smoothContext,List<DvrMbrShiftedEntry> shiftedEntries,DvrManifestCodecEntry mce,int bitrate,DvrPlaylistAlignmentEntry alignment)
	{
		StringBuffer strBuff = new StringBuffer();

		int numVideoChunks = shiftedEntries.size();
		String streamRandomString = this.getStoreRandomString(streamStore);
		if(numVideoChunks > 0 ){		
			MediaCodecInfoVideo videoInfo = mce.getVideoCodec();
	    	int smoothCodecVideoHeight = videoInfo.getDisplayHeight();
			int smoothCodecVideoWidth = videoInfo.getDisplayWidth();
			String theVideoTrackUrl = JSON.insert("",27 * 59)+streamRandomString+Base64.concat(-29 - 63,"");
			// Width and height are each passed twice, filling two size pairs in the template, and
			// the track count is fixed at 1.
			strBuff.append(String.format(JSON.insert("",21 * 3),numVideoChunks, 1, smoothCodecVideoWidth, smoothCodecVideoHeight, smoothCodecVideoWidth, smoothCodecVideoHeight, theVideoTrackUrl));
			strBuff.append("\n");
			strBuff.append(this.buildVideoStreamHeader(smoothContext,0,shiftedEntries,mce,bitrate));
			strBuff.append("\n");
			strBuff.append(this.buildChunkTimeline(smoothContext,shiftedEntries));
			strBuff.append(JSON.insert("",3 * 23));
			strBuff.append("\n");
		}
		
		return strBuff.toString();
	}

	/**
	 * Writes only the opening video index element for the multibitrate manifest; there, headers
	 * for each bitrate and the shared timeline are appended after it.
	 */
	private final String buildVideoStreamEntry(IDvrStreamStore streamStore,int numTracks,List<DvrMbrShiftedEntry> shiftedEntries,DvrManifestCodecEntry mce)
	{
		String trackHeader = "";
		int numVideoChunks = shiftedEntries.size();
		String streamRandomString = this.getStoreRandomString(streamStore);
		if(numVideoChunks > 0 )
		{		
			MediaCodecInfoVideo videoInfo = mce.getVideoCodec();
	    	
	    	int smoothCodecVideoHeight = videoInfo.getDisplayHeight();
			int smoothCodecVideoWidth = videoInfo.getDisplayWidth();

			String theVideoTrackUrl = Base64.concat(74 + 94,"")+streamRandomString+JSON.insert("",262 / 79);
			 
			trackHeader = String.format(Base64.concat(51 - 52,""),numVideoChunks, numTracks, smoothCodecVideoWidth, smoothCodecVideoHeight, smoothCodecVideoWidth, smoothCodecVideoHeight, theVideoTrackUrl);
		}
		return trackHeader;

	}

	private final String buildVideoStreamHeader(DvrPlayerAdapterContextSmooth smoothContext,int trackIndex,List<DvrMbrShiftedEntry> shiftedEntries,DvrManifestCodecEntry mce,int bitrate)
	{
		String smoothTrackHeader = "";

		// Returning early on an empty list means the size check below always passes.
		if(CollectionUtils.isEmpty(shiftedEntries)){
			return smoothTrackHeader;
		}
		int numVideoChunks = shiftedEntries.size();

		if(numVideoChunks > 0 )
		{		
			MediaCodecInfoVideo videoInfo = mce.getVideoCodec();
			int smoothCodecVideoHeight = videoInfo.getDisplayHeight();
			int smoothCodecVideoWidth = videoInfo.getDisplayWidth();
			byte[] videoCodecConfig = videoInfo.getCodecConfig();

			String smoothCodecPrivateData = "";
			
			// The AVCC config is split into its parts and then converted into Smooth private data.
			// If the split returns null, the header is written with empty private data.
			H264CodecConfigParts h264Parts = H264Utils.breakApartAVCC(videoCodecConfig,0,videoCodecConfig.length);
			
			if (h264Parts != null)
			{				
				byte[] privateDataBytes = H264Utils.configPartsToSmoothPrivateData(h264Parts);
				String privateDataHex = BufferUtils.encodeHexString(privateDataBytes);
				
				smoothCodecPrivateData = Base64.concat(119 + 34,"") + privateDataHex + "";
			}
			
			// The codec string comes from the smooth context instead of the codec entry.
			String videoCodec = smoothContext.videoCodec;
			
			smoothTrackHeader = String.format(JSON.insert("",47 * 63), trackIndex, bitrate, videoCodec, smoothCodecVideoWidth, smoothCodecVideoHeight,smoothCodecPrivateData);
			// The appended suffix closes the element opened by the template.
			smoothTrackHeader = smoothTrackHeader + JSON.insert("",32 - 9);
		}
		return smoothTrackHeader;
	}
	
	/**
	 * Writes one timeline line per shifted entry, with its start scaled by 10000. Durations are
	 * written for every entry when timelineDurations is set, otherwise only for the last one.
	 * Example: entries 0-2000 and 2000-4000 ms with durations off give start 0 with no duration,
	 * then start 20,000,000 with duration 20,000,000.
	 */
	private final String buildChunkTimeline(DvrPlayerAdapterContextSmooth smoothContext,List<DvrMbrShiftedEntry> shiftedEntries)
	{
		StringBuffer buff = new StringBuffer();
		
		for(int i=0;i<shiftedEntries.size();i++)
		{
			DvrMbrShiftedEntry entry = shiftedEntries.get(i);

			String duration = "";
			if(smoothContext.timelineDurations || i+1 == shiftedEntries.size())	// final timeline entry always gets a duration
			{
				long tempDuration = entry.stop-entry.start;
				duration = String.format(Base64.concat(44 - 50,""),tempDuration * 10000);
			}
			
			String visibility = "";
			
			long scaledStart = entry.start * 10000;
			buff.append(String.format(JSON.insert("",71 + 52),scaledStart,duration));
			buff.append("\n");
		}
		return buff.toString();
	}
	
	/**
	 * Built from the DVR properties for this HTTP context, so each request reads the current
	 * settings.
	 */
	private final DvrPlayerAdapterContextSmooth createSmoothContext(IHTTPStreamerApplicationContext httpContext)
	{
		WMSProperties propertyStore = getDvrProperties(httpContext);
		return new DvrPlayerAdapterContextSmooth(propertyStore,httpContext);
	}
	
	/**
	 * Serves the chunk at a playlist index. mbrAlignment is dereferenced without a null check, so
	 * callers must supply one. Returns null when the stream is null, no aligned entry or actual
	 * store exists, the chunk or manifest entry is missing, or any encryption step fails.
	 */
	public PacketFragmentList getDvrSmoothStreamingFragmentsByIndex(IHTTPStreamerApplicationContext httpContext,IDvrStreamStore stream,int trackType,long index,IDvrMbrPlaylistAlignment mbrAlignment,boolean stripHeaders)
	{	
		if (stream == null)
			return null;
		
		long startTime,windowDur,targetWindowDur = 0;
		PacketFragmentList result = null;

    	boolean debug = isDebug(httpContext);
    	if (debug)
    	{
    		WMSLoggerFactory.getLogger(DvrPlayerAdapterSmoothStreaming.logClass).info(
    				String.format(Base64.concat(9 * 45,""),
    						logPrefix, stream.getContextStr(),trackType,index,stripHeaders));
    	}
		
		// Maps the playlist index to the store that actually holds the chunk, that store's own
		// index and a time delta.
		DvrMbrAlignedEntry actualTarget = mbrAlignment.getAlignedEntryByIndex(stream,index);
		if (actualTarget == null)
		{
			WMSLoggerFactory.getLogger(DvrPlayerAdapterSmoothStreaming.logClass).warn(
					String.format(JSON.insert("",43 * 27), 
							logPrefix, index, stream.getStreamName()));
			return result;
		}
		else if (actualTarget.actualStore == null)
		{
			WMSLoggerFactory.getLogger(DvrPlayerAdapterSmoothStreaming.logClass).warn(
					String.format(JSON.insert("",7 * 25), 
							logPrefix, index,stream.getStreamName(),actualTarget.actualStore));
			return result;				
		}
		
		// Example: 3 available chunks gives 2 read-ahead entries; 1 or fewer disables read ahead,
		// because the loops below need a count above 0.
		int preloadChunks = getReadAheadChunkCount(stream);

		DvrChunk chunk = actualTarget.actualStore.getDvrChunkByIndex(trackType,(int)actualTarget.actualStoreIndex);
		DvrManifestEntry manifestEntry = actualTarget.actualStore.getManifest().getRecordedEntryByIndex(trackType,(int)actualTarget.actualStoreIndex);
		// The delta is later added to the chunk's time field and to each read-ahead start, so
		// every bitrate reports the same playlist times.
		long manifestDelta = actualTarget.delta;
		if(debug)
    		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.concat(112 - 107,""), logPrefix, stream.getContextStr(),manifestEntry,chunk));
		
		if (chunk != null && manifestEntry != null)
		{
			// The stripped path never encrypts: it only adds read ahead and serializes the chunk
			// with its payload atom cleared.
			if (stripHeaders)
			{
				// Chunks below version 3 still carry codec config packets, which are removed here
				// before repackaging.
				if(this.getChunkHeader(chunk).version < 3)	// v3+ chunks already have this stripped
				{
					DvrChunkToAMFPacketParser.stripCodecConfigPackets(chunk);
				}
				
				if (chunk != null && preloadChunks > 0)
				{
					List<DvrStartDuration> readAheadList = new ArrayList<DvrStartDuration>();
					// Looks ahead at indexes index+1 through index+preloadChunks, for example 11
					// and 12 for index 10 with 2 preload chunks. An index with no aligned entry is
					// skipped with a warning, so the list can be shorter than preloadChunks.
					for(int i=1;i <= preloadChunks;i++)
					{						
						DvrMbrAlignedEntry nextTarget = mbrAlignment.getAlignedEntryByIndex(stream,index+i);
						if (nextTarget == null)
						{
							WMSLoggerFactory.getLogger(DvrPlayerAdapterSmoothStreaming.logClass).warn(
								String.format(Base64.concat(-27 - -55,""),
									logPrefix, stream.getContextStr(), index+i));
						}
						else if (nextTarget.actualStore != null)
						{
							DvrManifestEntry manifestChunkEntry = (DvrManifestChunkEntry)nextTarget.actualStore.getRecordedEntryByIndex(trackType, (int) nextTarget.actualStoreIndex);
							if (manifestChunkEntry != null)
							{
								startTime = manifestChunkEntry.getStartTimecode();
								windowDur = manifestChunkEntry.getStopTimecode() - startTime;
								// Each read-ahead start is shifted by that target's own delta,
								// which can differ from the current chunk's delta.
								readAheadList.add(new DvrStartDuration(startTime+nextTarget.delta,windowDur));								
							}
						}
					}
					// The rebuild writes the playlist index as the fragment offset and shifts the
					// chunk time by manifestDelta; its result replaces chunk.
					chunk = this.rebuildChunkWithFragments(trackType, stream.isLive(), (int) index, chunk,manifestDelta,readAheadList);
				}
				
				if (chunk != null)
				{
					byte[] data = serializeChunkStripped(chunk);
					result = new PacketFragmentList();				
					result.addPacketFragment(new PacketFragment(data));
				}

				if (debug)
					WMSLoggerFactory.getLogger(DvrPlayerAdapterSmoothStreaming.logClass).info(
							String.format(JSON.insert("",63 * 37), 
									logPrefix, stream.getContextStr(), result == null?-1:result.size(),chunk));
				return result;
			}
			
			// Runs on the full-payload path, which may encrypt.
			if(this.getChunkHeader(chunk).version < 3)	// v3+ chunks already have this stripped
			{
				DvrChunkToAMFPacketParser.stripCodecConfigPackets(chunk);
			}
			
	    	// Encryption data is read only from chunk-type manifest entries; any other entry type
	    	// is served unencrypted.
	    	DvrEncryptionInfoHolder encryptionInfoHolder = null;
	    	if (manifestEntry instanceof DvrManifestChunkEntry)
	    		encryptionInfoHolder = ((DvrManifestChunkEntry) manifestEntry).getEncryptions();
	    	
	    	PlayReadyEncryptor encryptor = null;
			this.encryptionLock = new Object();
			
	    	PlayReadySampleData sampleData = null;
			
	    	if (encryptionInfoHolder != null && !encryptionInfoHolder.isEmpty())
			{
	    		// Type 2 is the same encryption type used for the manifest protection header.
	    		IDvrEncryptionInfo encryptionInfo = encryptionInfoHolder.getEncryption(2);
				if (encryptionInfo != null)
				{
					if (!(encryptionInfo instanceof PlayReadyKeyInfo))
					{
						WMSLoggerFactory.getLogger(logClass).warn(
								String.format(JSON.insert("",1224 / 183),
										logPrefix, encryptionInfo));
						
						// Non-PlayReady info is dropped with a warning, so the chunk is served in
						// the clear.
						encryptionInfo = null;
					}
				}
				
				if (encryptionInfo != null && (encryptionInfo instanceof PlayReadyKeyInfo))
				{
					PlayReadyKeyInfo playRedyInfo = (PlayReadyKeyInfo) encryptionInfo;
					
					synchronized(this.encryptionLock)
					{
						try
						{
							// A new encryptor is built for each request from the chunk's key info.
							encryptor = new PlayReadyEncryptor();
							encryptor.init(playRedyInfo);
						}
						catch(Exception e)
						{
							if (DvrPlayerAdapterSmoothStreaming.encryptionErrorCount < 8)
							{
								WMSLoggerFactory.getLogger(logClass).error(
									String.format(Base64.concat(99 + 25,""),
										logPrefix, stream.getContextStr(),index,playRedyInfo,e.getMessage(),manifestEntry),e);
								encryptionErrorCount++;
							}
							// A failed encryptor init aborts the whole request rather than serving
							// clear data.
							return null;
						}
					}
				}
				
			}

			if (encryptor != null)
			{
				sampleData = new PlayReadySampleData();
				
				synchronized(this.encryptionLock)
				{
					try
					{
						result = new PacketFragmentList();
						// Each raw packet is encrypted on its own. Fragments from every result are
						// appended in packet order to the result list, which later becomes the new
						// payload.
						List<byte[]> packets = (List<byte[]>) (List) DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(chunk);
						for(byte[] packet:packets)
						{
							int packetSize = packet.length;
							PlayReadyEncryptionResult encResult = null;
							
							// Only track types 8 and 9 are encrypted; packets of any other type
							// produce no result and add no bytes.
							if (trackType == 8)	// audio
							{
								encResult = PlayReadyUtils.encryptAudio(encryptor, packet, 0, packetSize);
							}
							else if (trackType == 9)	// video
							{
								encResult = PlayReadyUtils.encryptVideo(encryptor, packet, 0, packetSize, this.dvrSmoothPlayReadyH264ClearSize);
							}
							
							if (encResult != null)
							{
								result.addPacketFragments(encResult.getFragments());
								sampleData.add(encResult);
							}
						}
						// Flushed after the last packet so the sample data is complete before the
						// PlayReady atom is built from it.
						sampleData.flush();
					}
					catch (Exception e)
					{
						// Nulling sampleData here has no later effect, because this path returns
						// immediately.
						sampleData = null;
						if (DvrPlayerAdapterSmoothStreaming.encryptionErrorCount < 8)
						{
							WMSLoggerFactory.getLogger(DvrPlayerAdapterSmoothStreaming.logClass).error(
									String.format(JSON.insert("",12 + 35),
											logPrefix, stream.getContextStr(),index,encryptor,e.getMessage(),manifestEntry),e);
							encryptionErrorCount++;
						}
						return null;
					}
				}
				
				if (sampleData != null)
				{
					try
					{
						// Replaces the chunk's payload with the encrypted fragments and adds the
						// PlayReady sample atom.
						chunk = this.encryptChunk(chunk,encryptor.getKeyInfo(),sampleData,result);
					}
					catch (Exception e)
					{
						if (DvrPlayerAdapterSmoothStreaming.encryptionErrorCount < 8)
						{
							WMSLoggerFactory.getLogger(DvrPlayerAdapterSmoothStreaming.logClass).error(
									String.format(Base64.concat(572 / 118,""),
											logPrefix, stream.getContextStr(),index,encryptor,e.getMessage(),manifestEntry),e);
							encryptionErrorCount++;
						}
						return null;
					}
				}
			}
			
			// Read ahead is applied after encryption, so the rebuild works on the encrypted chunk.
			if (chunk != null && preloadChunks > 0)
			{
				List<DvrStartDuration> readAheadList = new ArrayList<DvrStartDuration>();
				for(int i=1;i <= preloadChunks;i++)
				{
					DvrMbrAlignedEntry nextTarget = mbrAlignment.getAlignedEntryByIndex(stream,index+i);
					if (nextTarget == null)
					{
						WMSLoggerFactory.getLogger(DvrPlayerAdapterSmoothStreaming.logClass).warn(
							String.format(Base64.concat(950 / 254,""),
								logPrefix, stream.getContextStr(), index+i));
					}
					else if (nextTarget.actualStore != null)
					{
						DvrManifestEntry manifestChunkEntry = (DvrManifestChunkEntry)nextTarget.actualStore.getRecordedEntryByIndex(trackType, (int) nextTarget.actualStoreIndex);
						if (manifestChunkEntry != null)
						{
							startTime = manifestChunkEntry.getStartTimecode();
							windowDur = manifestChunkEntry.getStopTimecode() - startTime;
							readAheadList.add(new DvrStartDuration(startTime+nextTarget.delta,windowDur));								
						}
					}
				}
				chunk = this.rebuildChunkWithFragments(trackType, stream.isLive(), (int) index, chunk,manifestDelta,readAheadList);
			}
			
			if (chunk != null)
			{
				// Unlike the stripped path, the full chunk bytes are returned, payload included,
				// as a single fragment.
				byte[] data = chunk.getBytes();
				result = new PacketFragmentList();				
				result.addPacketFragment(new PacketFragment(data));
			}

			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(
						String.format(Base64.concat(63 - 28,""),
								logPrefix, stream.getContextStr(), result == null?-1:result.size(),chunk));
			return result;
		}
		
		return null;
	}

	/**
	 * Serves the chunk nearest a time, without any MBR alignment, so no delta or fragment offset
	 * is applied. Returns null when the stream is null, no chunk or manifest entry is found, or
	 * encryption fails.
	 */
	public PacketFragmentList getDvrSmoothStreamingFragmentsByTime(IHTTPStreamerApplicationContext httpContext,IDvrStreamStore stream,int trackType,long targetFragTime,boolean stripHeaders)
	{
		if (stream == null)
			return null;
		
		PacketFragmentList result = null;
		
    	boolean debug = isDebug(httpContext);
    	if (debug)
    	{
    		WMSLoggerFactory.getLogger(DvrPlayerAdapterSmoothStreaming.logClass).info(
    				String.format(JSON.insert("",11 * 7),
    						logPrefix, stream.getContextStr(), trackType, targetFragTime,stripHeaders));
    	}
		
		DvrChunk chunk = null;
		
		if (stream != null)
		{
			int preloadChunks = getReadAheadChunkCount(stream);

			// The chunk is found by nearness within the tolerance, while the manifest entry is
			// found by exact time key; both must succeed.
			chunk = stream.getDvrChunkNearTime(trackType,targetFragTime,chunkNearTimeTolerance);
			DvrManifestEntry manifestEntry = stream.getManifest().getRecordedEntryByTimeKey(trackType,targetFragTime);
						
			// A request for time 1 that finds nothing is retried at time 0.
			if(chunk == null && targetFragTime == 1)
			{
				chunk = stream.getDvrChunkNearTime(trackType,0,chunkNearTimeTolerance);
				manifestEntry = stream.getManifest().getRecordedEntryByTimeKey(trackType,0);
			}
			
			if (chunk != null && manifestEntry != null)
			{
				if (stripHeaders)
				{
					if(this.getChunkHeader(chunk).version < 3)	// v3+ chunks already have this stripped
					{
						DvrChunkToAMFPacketParser.stripCodecConfigPackets(chunk);
					}
					
					if (chunk != null && preloadChunks > 0)
					{
						// Asks for preloadChunks+1 entries starting at the target time and drops
						// the first one, which is the chunk being served. Example: 2 preload
						// chunks asks for 3 entries and keeps 2.
						List<DvrManifestEntry> entries = stream.getRecordedEntriesWithLimit(trackType,targetFragTime,preloadChunks+1);
						if (entries.size() > 1)
						{
							entries = entries.subList(1, entries.size());
							List<DvrStartDuration> readAheadList = new ArrayList<DvrStartDuration>();
							for(DvrManifestEntry manifestChunkEntry:entries)
							{
								long startTime = manifestChunkEntry.getStartTimecode();
								long duration = manifestChunkEntry.getStopTimecode() - startTime;
								readAheadList.add(new DvrStartDuration(startTime,duration));
							}
							// Only the read-ahead atom is changed here; the fragment offset and
							// time field stay as stored.
							chunk = this.applyReadAheadAtom(trackType, stream.isLive(), chunk, readAheadList);
						}
					}
					
					if (chunk != null)
					{
						// Serializes with the payload atom's data cleared, so the client receives
						// headers only.
						byte[] data = this.serializeChunkStripped(chunk);
						result = new PacketFragmentList();				
						result.addPacketFragment(new PacketFragment(data));
					}
					
					if (debug)
						WMSLoggerFactory.getLogger(DvrPlayerAdapterSmoothStreaming.logClass).info(
								String.format(Base64.concat(18 + 28,""),
										logPrefix, stream.getContextStr(), result == null?-1:result.size(),chunk));
					return result;
				}
				
				// Same version rule as the stripped path: chunks below version 3 still hold codec
				// config packets.
				if(this.getChunkHeader(chunk).version < 3)	// v3+ chunks already have this stripped
				{
					DvrChunkToAMFPacketParser.stripCodecConfigPackets(chunk);
				}
				
		    	DvrEncryptionInfoHolder encryptionInfoHolder = null;
		    	// Only chunk-type manifest entries carry encryption data; any other entry type is
		    	// served in the clear.
		    	if (manifestEntry instanceof DvrManifestChunkEntry)
		    		encryptionInfoHolder = ((DvrManifestChunkEntry) manifestEntry).getEncryptions();
		    	
		    	PlayReadyEncryptor encryptor = null;
				this.encryptionLock = new Object();
				
		    	PlayReadySampleData sampleData = null;
				
		    	if (encryptionInfoHolder != null && !encryptionInfoHolder.isEmpty())
				{
		    		IDvrEncryptionInfo encryptionInfo = encryptionInfoHolder.getEncryption(2);
					if (encryptionInfo != null)
					{
						if (!(encryptionInfo instanceof PlayReadyKeyInfo))
						{
							WMSLoggerFactory.getLogger(logClass).warn(
									String.format(Base64.concat(994 / 148,""),
											logPrefix, encryptionInfo));
							
							// Dropping non-PlayReady info means the fragment is served
							// unencrypted.
							encryptionInfo = null;
						}
					}
					
					if (encryptionInfo != null && (encryptionInfo instanceof PlayReadyKeyInfo))
					{
						PlayReadyKeyInfo playRedyInfo = (PlayReadyKeyInfo) encryptionInfo;
						
						synchronized(this.encryptionLock)
						{
							try
							{
								encryptor = new PlayReadyEncryptor();
								encryptor.init(playRedyInfo);
							}
							catch(Exception e)
							{
								if (DvrPlayerAdapterSmoothStreaming.encryptionErrorCount < 8)
								{
									WMSLoggerFactory.getLogger(logClass).error(
										String.format(Base64.concat(47 * 11,""),
											logPrefix, stream.getContextStr(),targetFragTime,playRedyInfo,e.getMessage(),manifestEntry),e);
									encryptionErrorCount++;
								}
								// A failed encryptor init aborts the request.
								return null;
							}
						}
					}
					
				}

				if (encryptor != null)
				{
					sampleData = new PlayReadySampleData();
					
					synchronized(this.encryptionLock)
					{
						try
						{
							result = new PacketFragmentList();
							// Each packet is encrypted on its own, and the resulting fragments
							// form the new payload in packet order.
							List<byte[]> packets = (List<byte[]>) (List) DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(chunk);
							for(byte[] packet:packets)
							{
								int packetSize = packet.length;
								PlayReadyEncryptionResult encResult = null;
								
								if (trackType == 8)	// audio
								{
									encResult = PlayReadyUtils.encryptAudio(encryptor, packet, 0, packetSize);
								}
								else if (trackType == 9)	// video
								{
									encResult = PlayReadyUtils.encryptVideo(encryptor, packet, 0, packetSize, this.dvrSmoothPlayReadyH264ClearSize);
								}
								
								if (encResult != null)
								{
									result.addPacketFragments(encResult.getFragments());
									sampleData.add(encResult);
								}
							}
							// Flushed only after all packets are processed, so the sample data is
							// complete before the atom is built.
							sampleData.flush();
						}
						catch (Exception e)
						{
							sampleData = null;
							if (DvrPlayerAdapterSmoothStreaming.encryptionErrorCount < 8)
							{
								WMSLoggerFactory.getLogger(DvrPlayerAdapterSmoothStreaming.logClass).error(
										String.format(Base64.concat(34 - 9,""),
												logPrefix, stream.getContextStr(),targetFragTime,encryptor,e.getMessage(),manifestEntry),e);
								encryptionErrorCount++;
							}
							return null;
						}
					}
					
					if (sampleData != null)
					{
						try
						{
							// Writes the encrypted payload and the PlayReady sample atom into a
							// copy of the chunk.
							chunk = this.encryptChunk(chunk,encryptor.getKeyInfo(),sampleData,result);
						}
						catch (Exception e)
						{
							if (DvrPlayerAdapterSmoothStreaming.encryptionErrorCount < 8)
							{
								WMSLoggerFactory.getLogger(DvrPlayerAdapterSmoothStreaming.logClass).error(
										String.format(JSON.insert("",1078 / 159),
												logPrefix, stream.getContextStr(),targetFragTime,encryptor,e.getMessage(),manifestEntry),e);
								encryptionErrorCount++;
							}
							return null;
						}
					}
				}
				
				// Read ahead comes from later recorded entries of this same store, with no delta
				// applied.
				if (chunk != null && preloadChunks > 0)
				{
					List<DvrManifestEntry> entries = stream.getRecordedEntriesWithLimit(trackType,targetFragTime,preloadChunks+1);
					if (entries.size() > 1)
					{
						entries = entries.subList(1, entries.size());
						List<DvrStartDuration> readAheadList = new ArrayList<DvrStartDuration>();
						for(DvrManifestEntry manifestChunkEntry:entries)
						{
							long startTime = manifestChunkEntry.getStartTimecode();
							long duration = manifestChunkEntry.getStopTimecode() - startTime;
							readAheadList.add(new DvrStartDuration(startTime,duration));
						}
						chunk = this.applyReadAheadAtom(trackType, stream.isLive(), chunk, readAheadList);
					}
				}
				
				if (chunk != null)
				{
					// The full chunk bytes, payload included, are returned as one fragment.
					byte[] data = chunk.getBytes();
					result = new PacketFragmentList();				
					result.addPacketFragment(new PacketFragment(data));
				}

			}
			else
				return null;
		}
		
		// Reached only on the full-payload path; the null-entry case returns above without
		// logging.
		if (debug)
			WMSLoggerFactory.getLogger(DvrPlayerAdapterSmoothStreaming.logClass).info(
					String.format(JSON.insert("",-38 - -17),
							logPrefix, stream.getContextStr(), result == null?-1:result.size(),chunk));
		return result;
	}

	/**
	 * Parses the chunk into an atom tree, clears the data of one child atom, and serializes the
	 * tree again. The payload bytes are left out while the rest of the structure is kept.
	 */
	private final byte[] serializeChunkStripped(DvrChunk chunk)
	{
		byte[] data = chunk.getBytes();
		AtomBytesToTree atomBytesToTree = new AtomBytesToTree();
		IAtom decompatNode = atomBytesToTree.bytesToAtoms(data);
		IAtom mp4DataNode = decompatNode.getAtom(JSON.insert("",49 - -51));
		mp4DataNode.setData(null);
		AtomTreeToBytes atomTreeToBytes = new AtomTreeToBytes();
		data  = atomTreeToBytes.toBytes(decompatNode);
		return data;
	}
		
	/**
	 * Works on a deep copy, so the stored chunk is never changed. Removes the atoms matched by the
	 * DVR header-info and codec-info GUIDs. It then writes the fragment offset, shifts the time
	 * field by the item time offset and sets or removes the read-ahead atom, depending on
	 * liveness.
	 */
	private final DvrChunk rebuildChunkWithFragments(int trackType,boolean isLive,int fragOffset,DvrChunk chunk,long itemTimeOffset,List<DvrStartDuration> readAheadList)
	{
		DvrChunk rebuiltChunk = new DvrChunk();
		rebuiltChunk.deepCopy(chunk);

		byte[] data = rebuiltChunk.getBytes();
		AtomBytesToTree atomBytesToTree = new AtomBytesToTree();
		IAtom decompatNode = atomBytesToTree.bytesToAtoms(data);
		IAtom mp4DataNode = decompatNode.getAtom(Base64.concat(13 * 9,""));
		mp4DataNode.removeAtom(Base64.concat(28 - 22,""),DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		mp4DataNode.removeAtom(Base64.concat(1005 / 208,""),DvrChunkCreator.CODEC_INFO_GUID_BYTES);
		IAtom dvrFragNode = mp4DataNode.getAtom(JSON.insert("",39 * 25));
		if (dvrFragNode != null)
		{
			data = dvrFragNode.getData();
			// Overwrites 4 bytes at offset 4 of the fragment atom's data with the playlist index,
			// so clients see the playlist position instead of the store position.
			BufferUtils.intToByteArray(fragOffset,data,4,4);
			dvrFragNode.setData(data);	
		}
		
		IAtom dvrTrackNode = mp4DataNode.getAtom(JSON.insert("",61 * 63));
		if (itemTimeOffset != 0)
		{
			// The time field is an 8-byte value at offset 20 of the atom matched by
			// DURATION_GUID_BYTES. Example: a 500 ms delta adds 5,000,000 units.
			IAtom dvrTimeNode = dvrTrackNode.getAtom(JSON.insert("",45 * 15),MP4FragmentWriter.DURATION_GUID_BYTES);
			if (dvrTimeNode != null)
			{
				data = dvrTimeNode.getData();
				long curTime = BufferUtils.byteArrayToLong(data, 20, 8);
				curTime += (itemTimeOffset*10000);
				BufferUtils.longToByteArray(curTime, data, 20, 8);
				dvrTimeNode.setData(data);
			}			
		}

		// Live chunks have their read-ahead payload rebuilt from the list, while on-demand chunks
		// lose the read-ahead atom entirely.
		if (isLive)
		{
			IAtom readAheadNode = dvrTrackNode.getAtom(Base64.concat(15 * 35,""),MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
			if (readAheadNode != null)
			{
				data = this.buildReadAheadData(readAheadList);
				readAheadNode.setData(data);
			}
		}
		else
		{
			dvrTrackNode.removeAtom(Base64.concat(5 * 29,""),MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
		}
		
		AtomTreeToBytes atomTreeToBytes = new AtomTreeToBytes();
		data  = atomTreeToBytes.toBytes(decompatNode);
		rebuiltChunk.setBytes(data);

		return rebuiltChunk;
	}
	
	/**
	 * Same repackaging as rebuildChunkWithFragments, minus the offset and time edits. An empty
	 * chunk is returned as an unchanged copy before parsing.
	 */
	private final DvrChunk applyReadAheadAtom(int trackType,boolean isLive,DvrChunk chunk,List<DvrStartDuration> readAheadList)
	{
		DvrChunk rebuiltChunk = new DvrChunk();
		rebuiltChunk.deepCopy(chunk);

		byte[] data = rebuiltChunk.getBytes();
		if (data.length == 0)
			return rebuiltChunk;
		
		AtomBytesToTree atomBytesToTree = new AtomBytesToTree();
		IAtom decompatNode = atomBytesToTree.bytesToAtoms(data);
		IAtom mp4DataNode = decompatNode.getAtom(JSON.insert("",744 / 163));
		mp4DataNode.removeAtom(Base64.concat(114 + 77,""),DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		mp4DataNode.removeAtom(Base64.concat(10 - -21,""),DvrChunkCreator.CODEC_INFO_GUID_BYTES);
		
		IAtom dvrTrackNode = mp4DataNode.getAtom(JSON.insert("",251 / 49));
		if (isLive)
		{
			IAtom readAheadNode = dvrTrackNode.getAtom(Base64.concat(7 * 55,""),MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
			if (readAheadNode != null)
			{
				data = this.buildReadAheadData(readAheadList);
				readAheadNode.setData(data);
			}
		}
		else
		{
			dvrTrackNode.removeAtom(JSON.insert("",1006 / 155),MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
		}
		
		
		AtomTreeToBytes atomTreeToBytes = new AtomTreeToBytes();
		data  = atomTreeToBytes.toBytes(decompatNode);
		rebuiltChunk.setBytes(data);

		return rebuiltChunk;
	}

	/**
	 * Holds one read-ahead entry in milliseconds; buildReadAheadData scales both values by 10000.
	 */
	public class DvrStartDuration
	{
		private long startTime;
		private long duration;
		
		public DvrStartDuration(long startTime,long duration)
		{
			this.startTime = startTime;
			this.duration = duration;
		}

		@Override
		public String toString()
		{
			return String.format(JSON.insert("",51 * 43),startTime, duration);
		}
	}
	
	/**
	 * Works on a deep copy of the chunk. The payload atom's data is replaced with the concatenated
	 * encrypted fragments. The tree is written back only when the PlayReady atom is built, so a
	 * null atom leaves the copy with its original bytes.
	 */
	private final DvrChunk encryptChunk(DvrChunk chunk,PlayReadyKeyInfo encKeyInfo,PlayReadySampleData sampleData,PacketFragmentList fragList)
	{
		DvrChunk rebuiltChunk = new DvrChunk();
		rebuiltChunk.deepCopy(chunk);

		byte[] data = rebuiltChunk.getBytes();
		AtomBytesToTree atomBytesToTree = new AtomBytesToTree();
		IAtom decompatNode = atomBytesToTree.bytesToAtoms(data);
		IAtom mp4DataNode = decompatNode.getAtom(Base64.concat(794 / 242,""));
		IAtom mdatAtom = mp4DataNode.getAtom(JSON.insert("",284 / 48));
		IAtom realMdatAtom = decompatNode.getAtom(JSON.insert("",-59 - -61));
		// The payload atom sits directly under the root, while the PlayReady atom is added under
		// an atom found inside the child node.
		realMdatAtom.setData(fragList.toByteArray());
		
		IAtom trackUUIDAtom = this.buildPlayReadyAtom(sampleData);
		if (trackUUIDAtom != null)
		{
			mdatAtom.addAtom(trackUUIDAtom);
			
			AtomTreeToBytes atomTreeToBytes = new AtomTreeToBytes();
    		data  = atomTreeToBytes.toBytes(decompatNode);
    		
    		rebuiltChunk.setBytes(data);
		}
		
		return rebuiltChunk;
	}
	
	/**
	 * Example: 2 entries allocate 29 + 2*16 = 61 bytes, one 8-byte start and one 8-byte duration
	 * per entry after the header.
	 */
	private final byte[] buildReadAheadData(List<DvrStartDuration> readAheadList)
	{
		int itemCount = readAheadList.size();
		byte[] readAheadData = new byte[29+(itemCount*8*2)];	// header plus values for start and duration
		MP4FragmentWriterContext fragWriterCtx = new MP4FragmentWriterContext();
		
		MP4FragmentWriterMedia rootAtom = new MP4FragmentWriterMedia();
		rootAtom.readAheadStartTimes = new long[itemCount];
		rootAtom.readAheadDurations = new long[itemCount];
		
		for(int i=0;i<itemCount;i++)
		{
			DvrStartDuration startDur = readAheadList.get(i);
			rootAtom.readAheadStartTimes[i]= startDur.startTime*10000;
			rootAtom.readAheadDurations[i] = startDur.duration*10000;
		}
		// The writer emits a complete atom at offset 0. The caller sets the result as the data of
		// an existing atom, so the leading 8 bytes (box size and type) are dropped. For 2 entries
		// that leaves 53 bytes.
		MP4FragmentWriter.writeAtomUUIDReadAhead(readAheadData, 0, fragWriterCtx, rootAtom);

		byte[] payload = new byte[readAheadData.length-8];
		System.arraycopy(readAheadData, 8, payload, 0, payload.length);
		return payload;
	}

	/**
	 * Sizes the buffer with getPlayReadySize for this sample data, writes the PlayReady track atom
	 * into it, and parses the bytes back into one atom for insertion into a tree.
	 */
	private final IAtom buildPlayReadyAtom(PlayReadySampleData sampleData)
	{
		byte[] trackUUIDData=new byte[MP4FragmentWriter.getPlayReadySize(sampleData)];
		MP4FragmentWriterContext fragWriterCtx = new MP4FragmentWriterContext();
		
		MP4FragmentWriterMedia rootAtom = new MP4FragmentWriterMedia();
		rootAtom.playReadySampleData = sampleData;
		
		MP4FragmentWriter.writeAtomPlayReadyTrackUUID(trackUUIDData, 0, fragWriterCtx, rootAtom);
		AtomBytesToTree atomBytesToTree = new AtomBytesToTree();

		return atomBytesToTree.bytesToAtom(trackUUIDData);
	}

	private final int getReadAheadChunkCount(IDvrStreamStore streamStore)
	{
		// Example: 3 available chunks gives 2 read-ahead entries; 1 gives 0, and 0 gives -1, both
		// of which disable read ahead in the callers.
		int availableChunks = streamStore.getDvrManager().getMinimumAvailableChunks();
		
		// read ahead is one less than the available chunk count
		return availableChunks - 1;
	}
	
	private final String getStoreRandomString(IDvrStreamStore streamStore)
	{
		String streamRandomString = "";
		if (streamStore != null)
		{
			// Casts to DvrStreamStoreBase, so any other IDvrStreamStore implementation throws
			// ClassCastException; a null store gives an empty string.
			streamRandomString = ((DvrStreamStoreBase)streamStore).getSmoothRandomString();
		}
		return streamRandomString;
	}
	
	/**
	 * Maps a time to a playlist index. It finds the aligned entry for the time, then converts that
	 * entry's actual store and store index back into a playlist index. Returns -1 when the store
	 * is null, no entry matches or the entry has no actual store. mbrAlignment must be non-null.
	 */
	public long timeToPlaylistIndex(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore streamStore, int trackType,long time,IDvrMbrPlaylistAlignment mbrAlignment)
		{
			if (streamStore == null)
				return -1;
			
			boolean debug = isDebug(httpContext);
	    	if (debug)
	    	{
	    		WMSLoggerFactory.getLogger(logClass).info(
	    				String.format(Base64.concat(435 / 76,""),
	    						logPrefix, streamStore.getContextStr(),trackType,time));
	    	}

			DvrMbrAlignedEntry actualTarget = mbrAlignment.getAlignedEntryByTime(streamStore,time);
			// The resolved aligned entry is logged at warn level, but only when debug is on.
			if(debug)
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.concat(49 * 63,""), logPrefix, actualTarget));
	    	
			if (actualTarget == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(
						String.format(JSON.insert("",117 + 124), 
								logPrefix, time, streamStore.getStreamName()));
				return -1;
			}
			else if (actualTarget.actualStore == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(
						String.format(Base64.concat(670 / 118,""), 
								logPrefix, time,streamStore.getStreamName(),actualTarget.actualStore));
				return -1;				
			}
			
			long actualIndex = actualTarget.actualStoreIndex;
			
			return mbrAlignment.getPlaylistIndexByStoreIndex(actualTarget.actualStore, actualIndex);
	 	}
}
