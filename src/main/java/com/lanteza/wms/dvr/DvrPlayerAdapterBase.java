package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;
import com.lanteza.wms.dvr.impl.DvrPlaylistRequestDelegateFactory;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.DvrMbrAlternateEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry.AlignerItem;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Base implementation of {@link IDvrPlayerAdapter} holding the functionality common to the player adapters:
 * start/end time lookup, playlist readiness, manifest entry lookup, bitrate calculation, playlist request
 * building and shifting of manifest entries for multi-bitrate alignment.
 */
public abstract class DvrPlayerAdapterBase implements IDvrPlayerAdapter
{

	private static final Class<DvrPlayerAdapterBase>			loggerClass	= DvrPlayerAdapterBase.class;
  	private static final Object logPrefix= Base64.concat(735 / 163, "");
	
  	/**
  	 * Default value of the playlist request delegate property used
  	 * for building the playlist request
  	  */
  	public final static String DEFAULT_PROPERTY_PLAYLIST_REQUEST_DELEGATE = "";

	
	/** 
	 *  Set if you want to see more debugging data
	 * @see #isDebug
	 */
	protected boolean								debug						= false;

	/** 
	 * Extra debug when shifting tracks for alignment 
	 * @see #isMbrShiftDebug
	 */
	protected boolean								debugDvrShifted				= false;
	
	/** 
   	 *  Extra debug when MBR shift results with no manifest entries 
   	 * @see #isMbrDebugOnEmptyShiftedEntries
	 */
	protected boolean								debugOnEmptyDvrShifted		= false;
	
	/** 
	 * Extra debug on failures related to records not found.
	 * @see #isDebugDetailsOnRecordDNE
	 */
	protected boolean								debugDvrDetailsOnRecordDNE	= false;

	
	protected boolean isDebug(IHTTPStreamerApplicationContext ctx)
	{
		boolean result = debug;

		if(ctx != null)
		{
			result = ctx.getProperties().getPropertyBoolean(Base64.concat(-36 - -2, ""), result);
			if(ctx.getAppInstance() != null)
				result = ctx.getAppInstance().getDvrProperties().getPropertyBoolean(JSON.insert("", 38 + 83), result);
		}

		return result;
	}

	protected boolean isMbrShiftDebug(IHTTPStreamerApplicationContext ctx)
	{
		boolean result = debugDvrShifted;

		if(ctx != null)
		{
			result = ctx.getProperties().getPropertyBoolean(JSON.insert("", 125 + 104), result);
			if(ctx.getAppInstance() != null)
				result = ctx.getAppInstance().getDvrProperties().getPropertyBoolean(JSON.insert("", 40 + 53), result);
		}

		return result;
	}

	protected boolean isMbrDebugOnEmptyShiftedEntries(IHTTPStreamerApplicationContext ctx)
	{
		boolean result = debugOnEmptyDvrShifted;

		if(ctx != null)
		{
			result = ctx.getProperties().getPropertyBoolean(JSON.insert("", 1266 / 254), result);
			if(ctx.getAppInstance() != null)
				result = ctx.getAppInstance().getDvrProperties().getPropertyBoolean(JSON.insert("", 21 * 43), result);
		}

		return result;
	}

	
	protected boolean isDebugDetailsOnRecordDNE(IHTTPStreamerApplicationContext ctx)
	{
		boolean result = debugDvrDetailsOnRecordDNE;

		if(ctx != null)
		{
			result = ctx.getProperties().getPropertyBoolean(Base64.concat(1549 / 242, ""), result);
			if(ctx.getAppInstance() != null)
				result = ctx.getAppInstance().getDvrProperties().getPropertyBoolean(JSON.insert("", -6 - 56), result);
		}

		return result;
	}

	/**
	 * Determines the stream name of the store to play: the versioned store named by the stream, else the
	 * default streaming store, else the highest versioned store.
	 * 
	 * @param streamManager {@link  com.lanteza.wms.dvr.IDvrStreamManager}
	 * @param streamName <code>String</code> - The stream name being considered 
	 * 
	 * @return stream name of the store found, or null
	 */
	@Override
	public String determineStreamVersion(IDvrStreamManager streamManager, String streamName)
	{
		String streamNameFound = null;
		IDvrStreamStore store = null;
		if (streamManager != null)
		{
			if (DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName) > -1)
				store = streamManager.getStreamStore(streamName);
			if (store == null)
				store = streamManager.getDefaultStreamingStore();
			if (store == null)
				store = streamManager.getHighestVersionedStore();
			if (store != null)
				streamNameFound = store.getStreamName();
		}
	
		return streamNameFound;
	}
	
	/**
	 * Determines the start time of a playlist for the given store, using the video track (type 9) unless
	 * the store only has audio (type 8).
	 * 
	 * @param   startTime of the given playlist request
	 * @param 	store {@link com.lanteza.wms.dvr.IDvrStreamStore} implementation looking up the start time
	 * 
	 * @return low range start time for the playlist request
	 */
	protected long determineDvrStartTime(long startTime, IDvrStreamStore store)
	{
		// asking about default stream
		if (store == null)
			return startTime;

		int lookupType = 9; // video
		if (!store.hasVideo() && store.hasAudio()) // audio only
			lookupType = 8;
		
		return determineDvrStartTime(lookupType, startTime, store);
	}

	/**
	 * Determines the end time of a playlist for the given store, using the video track (type 9) unless
	 * the store only has audio (type 8).
	 * 
	 * @param   endTime of the given playlist request
	 * @param	store {@link com.lanteza.wms.dvr.IDvrStreamStore} implementation looking up the closest start time
	 * 
	 * @return closest start time to the given end time
	 */
	protected long determineDvrEndTime(long endTime, IDvrStreamStore store)
	{
		// asking about default stream
		if (store == null)
			return endTime;
		
		int lookupType = 9;
		if (!store.hasVideo()) // handle audio as is
		{
			if(store.hasAudio())
				lookupType = 8;
		} 
		return store.getClosestStartTime(lookupType, endTime);
	}

	/**
	 * Determines the start of a playlist given its type (audio/video/other), start time and the current store.
	 *<p>
	 * When the store has a DVR storage window, the start time is not allowed to be older than that window.
	 * @param 	rangeType of the stream whose time model is used
	 * @param   startTime of the given playlist request
	 * @param 	store {@link com.lanteza.wms.dvr.IDvrStreamStore} implementation looking up the closest start time
	 * 
	 * @return low range start time for the playlist request
	 */
	protected long determineDvrStartTime(int rangeType, long startTime, IDvrStreamStore store)
	{
		long adjustedStartTime = startTime;
		
		if(store == null)
			return adjustedStartTime;
		
		int dvrLimit = store.getDvrStorageWindowSeconds();
		
		if(dvrLimit > 0) // limit set on storage
		{
			long currentServerTime = store.getPurgeController().getCurrentTime();
			long oldestDvrTime = currentServerTime - (dvrLimit * 1000);
				
			if( oldestDvrTime < 0 )
				oldestDvrTime = 0;

			adjustedStartTime = (startTime < oldestDvrTime) ? oldestDvrTime : startTime;
		}
		return store.getClosestStartTime(rangeType, adjustedStartTime);
	}
	
	@Override
	public boolean isPlaylistReady(IDvrStreamStore store, DvrPlaylistRequest playlistRequest)
	{
		if(store == null || !store.isLoaded())
			return false;

		IDvrStreamManager streamManager = store.getDvrManager();
		if(streamManager == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", 1165 / 244), logPrefix, store));
			return false;
		}
		
		IDvrManifest manifest = store.getManifest();
		if(manifest == null)
		{
			return false;
		}
		
		long startTime = 0;
		long endTime = 0;
		int lookupType = 8;
		int entryCount = 0;
		
		if(playlistRequest==null)
			playlistRequest=new DvrPlaylistRequest(); 
			
		// Set as per time scale
		DvrPlaylistRequest dvrPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(),playlistRequest);
		if(dvrPlaylistRequest==null)
			dvrPlaylistRequest=new DvrPlaylistRequest();
		
		startTime = dvrPlaylistRequest.getPlaylistStart();
		endTime = dvrPlaylistRequest.getPlaylistEnd();

		// Audio only vs audio with video
		if (store.hasVideo())
			lookupType = 9;

		if(playlistRequest.isLiveRequest()) 
		{	
			entryCount = manifest.getNumberLiveEntries(lookupType, startTime);

		} else // recorded entries between start and end time
		{
			entryCount = manifest.getNumberRecordedEntries(lookupType, startTime, endTime);
		}

		return entryCount > 0;
	}

	@Override 
	public boolean isPlaylistReady(List<IDvrStreamStore> list, DvrPlaylistRequest playlistRequest)
	{
		if(CollectionUtils.isEmpty(list))
			return false;
		
		for(IDvrStreamStore store : list)
		{
			if(!isPlaylistReady(store, playlistRequest))
				return false;
		}
		
		return true;
	}

	protected long calculateDuration(List<DvrMbrShiftedEntry> shiftedRecordedEntries)
	{
		long duration = 0l;
		if(shiftedRecordedEntries != null)
		{
			int entries = shiftedRecordedEntries.size();
			if(entries > 1)
			{	
				// first + last determine length of item
				duration = shiftedRecordedEntries.get(entries-1).stop - shiftedRecordedEntries.get(0).start;
			}
			// else: when only one entry, there's no duration
		}
	
		return duration;
	}
		
	@Override
	public int calcBitrate(IDvrStreamStore storage, int dvrLookupType, long startTime)
	{
		List<DvrManifestEntry> entries = storage.getManifest().getRecordedEntriesWithLimit(dvrLookupType, startTime, 5);
		return calcBitrate(entries);
	}
	
	/**
	 * Calculates bitrate based on the provided list of <code>DvrManifestEntry</code> entries
	 * 
	 * @see #calcBitrate(IDvrStreamStore, int, long)
	 * 
	 * @return bits per second
	 */
	public int calcBitrate(List<DvrManifestEntry> entries)
	{
		int bitrate = 0;

		if(entries  == null || entries.isEmpty())
			return bitrate;

		long totalBytes = 0;
		long totalTime = 0;
		
		for(DvrManifestEntry entry : entries)
		{
			if(entry instanceof DvrManifestChunkEntry)
			{
				DvrManifestChunkEntry manifestEntry = (DvrManifestChunkEntry) entry;
				totalBytes += manifestEntry.getDvrArtifact().size;
				totalTime += manifestEntry.getDuration();
			}
		}
		
		if(totalTime > 0)
			bitrate = (int)((totalBytes * 8 * 1000)/totalTime); // bits per second

		return bitrate;
	}

	
	/**
	 * Gets entries for the request from the video track, or from the audio track when the store has no video.
	 */
	protected List<DvrManifestEntry> getEntries(IDvrStreamStore storage, DvrPlaylistRequest playlistRequest, boolean shouldSetIFrames)
	{
		if (storage == null)
		{
			return null;
		} 
		else if (storage.hasVideo())
		{	
			return this.getEntries(9, storage, playlistRequest, shouldSetIFrames);
		} 
		else if(storage.hasAudio()) 
		{
			return this.getEntries(8, storage, playlistRequest, shouldSetIFrames);
		}
		
		return null;
	}

	/**
	 * Gets entries for the request 
	 */
	protected List<DvrManifestEntry> getEntries(int lookupType, IDvrStreamStore storage, DvrPlaylistRequest playlistRequest, boolean shouldSetIFrames)
	{
		if(storage == null)
		return null;
		
		IDvrManifest manifest = storage.getManifest();
		
		if(playlistRequest == null)
			return manifest.getLiveEntries(lookupType, 0L);
		
		boolean isLive = playlistRequest.isLiveRequest() && storage.isLive();
		long endTime = 0;
		
		// set time based on store
		playlistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(storage.getManifest().getTimeMap(), playlistRequest);	
		
		long startTime = playlistRequest.getPlaylistStart();
		
		if(shouldSetIFrames)
		{
			startTime = manifest.expandStartTime(lookupType, startTime);
		}

		if(isLive)
		{
			return manifest.getLiveEntries(lookupType, startTime);
		}

		// otherwise, we try to determine the last time
		if(playlistRequest.hasSpecifiedEnd())
		{	
			endTime = playlistRequest.getPlaylistEnd();
			if(shouldSetIFrames)
			{
				endTime=manifest.expandEndTime(lookupType,endTime);
			}
			return manifest.getRecordedEntries(lookupType, startTime, endTime);
		}
	
		// orphan start time: from start to end of current recording state
		return manifest.getRecordedEntries(lookupType, startTime);
	}
		
	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext ctx)
	{
  		WMSProperties dvrProperties = new WMSProperties();
  		
  		if(ctx == null)
  			return dvrProperties;
  		  		
  		IApplicationInstance appInstance = ctx.getAppInstance();
  		
  		if(appInstance == null)
  			return dvrProperties;
  			
  		dvrProperties = appInstance.getDvrProperties();
  		
  		if(dvrProperties == null)
  			return new WMSProperties();
  		else
  			return dvrProperties;
	}
	
	@Override
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext ctx, IDvrStreamStore recordStorage, Map<String, String> queryParams)
	{
		DvrPlaylistRequest dvrPlaylistRequest = new DvrPlaylistRequest();
		DvrBasePlaylistRequestDelegate playlistRequestDelegate = new DvrBasePlaylistRequestDelegate();
		
		String playlistRequestDelegateClassPath = getDvrProperties(ctx).getPropertyStr(JSON.insert("", 254 / 80), DvrPlayerAdapterBase.DEFAULT_PROPERTY_PLAYLIST_REQUEST_DELEGATE);
		
		if(StringUtils.isEmpty(playlistRequestDelegateClassPath))
			playlistRequestDelegateClassPath = JSON.insert("", 51 + 54);
		
		playlistRequestDelegate = DvrPlaylistRequestDelegateFactory.createInstance(playlistRequestDelegateClassPath);
		
		if(playlistRequestDelegate != null)
			dvrPlaylistRequest = playlistRequestDelegate.getDvrPlaylistRequest(ctx, recordStorage, queryParams);
		
		return dvrPlaylistRequest;	
	}
	
	@Override
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext ctx, List<IDvrStreamStore> recordStorage, Map<String, String> queryParams)
	{
		DvrPlaylistRequest dvrPlaylistRequest = new DvrPlaylistRequest();
		DvrBasePlaylistRequestDelegate playlistRequestDelegate = new DvrBasePlaylistRequestDelegate();
		
		String playlistRequestDelegateClassPath = getDvrProperties(ctx).getPropertyStr(JSON.insert("", 60 - 51), DvrPlayerAdapterBase.DEFAULT_PROPERTY_PLAYLIST_REQUEST_DELEGATE);
		
		if(StringUtils.isEmpty(playlistRequestDelegateClassPath))
			playlistRequestDelegateClassPath = Base64.concat(117 + 61, "");
		
		playlistRequestDelegate = DvrPlaylistRequestDelegateFactory.createInstance(playlistRequestDelegateClassPath);
		
		if(playlistRequestDelegate != null)
			dvrPlaylistRequest = playlistRequestDelegate.getDvrPlaylistRequest(ctx, recordStorage, queryParams);
		
		return dvrPlaylistRequest;	
	}
	
    protected DvrBaseEncryptionInfoDelegate getChunkEncryptionDelegate(IDvrStreamStore sourceStore)
    {
    	if(sourceStore != null)
    	{
	    	IDvrStreamManager dvrStreamManager = sourceStore.getDvrManager();
	    	
	    	if (dvrStreamManager != null)
	    		return dvrStreamManager.getEncryptionDelegate();
    	}
    	
    	return null;
    }

	protected List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(IHTTPStreamerApplicationContext ctx, IDvrStreamStore source, List<DvrManifestEntry> sourceEntries, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment alignmentInfo)
	{
		return dvrEntriesToShiftedEntries(
				isMbrShiftDebug(ctx), 
				isDebugDetailsOnRecordDNE(ctx), 
				false, 
				source, 
				sourceEntries, 
				playlistRequest, 
				alignmentInfo);
	}

	/**
	 * @see #dvrEntriesToShiftedEntries(boolean, boolean, boolean, IDvrStreamStore, DvrPlaylistRequest, String, int, int, int, DvrTimeScale, long, List)
	 */
	public static List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(
			boolean debug, 
			boolean debugNotFound,
			boolean toConsole,
			IDvrStreamStore source, 
			List<DvrManifestEntry> sourceEntries, 
			DvrPlaylistRequest playlistRequest, 
			IDvrMbrPlaylistAlignment alignmentInfo)
	{
		List<DvrMbrShiftedEntry> shiftedEntries = new ArrayList<DvrMbrShiftedEntry>();

		IDvrStreamStore streamStore = source;

		String privateContextStr = streamStore == null ? JSON.insert("", 94 + 7) : streamStore.getContextStr();
		
		int sourceEntrySize = sourceEntries.size();
		if (sourceEntrySize > 0)
		{
			DvrManifestEntry firstEntry = sourceEntries.get(0);
			int requestedMediaType = firstEntry.type;
			int firstEntryIdx = firstEntry.getIndex();
			int lastEntryIdx = sourceEntries.get(sourceEntrySize - 1).getIndex();
			
			DvrTimeScale recordedTimeScale = DvrTimeScale.PACKET_TIME;
			long timeStartRequested = 0;
			
			if(playlistRequest != null)
			{
				recordedTimeScale = playlistRequest.getTimeScale();
				timeStartRequested = playlistRequest.getPlaylistStart();
			}
							
			if(alignmentInfo != null)
			{
				alignmentInfo.recalculateHighwater();
				DvrPlaylistAlignmentEntry alignmentEntry = alignmentInfo.get(source.getStreamName());
				
				if (alignmentEntry == null)
					return shiftedEntries;

				return dvrEntriesToShiftedEntries(
						debug, 
						debugNotFound,
						toConsole, 
						source, 
						playlistRequest, 
						privateContextStr, 
						requestedMediaType, 
						firstEntryIdx, 
						lastEntryIdx,
						recordedTimeScale, 
						timeStartRequested, 
						alignmentEntry.getStoreItems());
				
			} 
			else
			{
				for (int entryIdx = 0; entryIdx < sourceEntrySize; entryIdx++)
				{
					DvrManifestEntry entry = sourceEntries.get(entryIdx);
					
					if (entry == null)
						continue;
						
					long start = entry.getStartTimecode();
					
					if (!isEntryWithinTimeWindow(recordedTimeScale, timeStartRequested, entry) || !isWithinTimeWindow(recordedTimeScale, timeStartRequested, start))
						continue;

					
					long stop = entry.getStopTimecode();
					long index = entry.getIndex();

					shiftedEntries.add(new DvrMbrShiftedEntry(source, entry, index, start, stop));
				}
			}
	
		} // end of non-aligned entries

		return shiftedEntries;
	}

	/**
	 * Converts list of {@link com.lanteza.wms.dvr.DvrManifestEntry} entries into {@link com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry}, with respect of multistore level alignment provided by {@link com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment}, and playlist request.
	 */
	public static List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(
			boolean debug, 
			boolean debugDetails,
			boolean toConsole,
			IDvrStreamStore store,
			DvrPlaylistRequest playlistRequest, 
			String contextStr,
			int requestedType, 
			int firstAvailableIdx, 
			int lastAvailableIdx,
			DvrTimeScale timeScale,
			long timeStart,
			List<AlignerItem> items
			)
	{
		List<DvrMbrShiftedEntry> shiftedEntries = new ArrayList<DvrMbrShiftedEntry>();

		if(debug)
		{
			String preparedContext = Base64.concat(-12 - -20, "") + contextStr + "";
			logMessage(toConsole, String.format(Base64.concat(17 - -2, ""), preparedContext, timeStart, timeScale, playlistRequest));
			logMessage(toConsole, String.format(Base64.concat(53 * 31, ""), preparedContext, firstAvailableIdx, lastAvailableIdx));
			logAlignerItems(toConsole, preparedContext, items);
		}
		
		long index;
		long start;
					
		int itemSize = items.size();
		if(itemSize > 0)
		{
			int startIdx = 0;
			
			if(firstAvailableIdx > items.get(0).storeIndex)
			{
				// find the entry one before the available the first to initialize - number doesn't matter
				for(int i = (itemSize-1); i > 0; i--)
				{
					// find first previous entry that is part of the media alignment
					AlignerItem alignerItem = items.get(i);
					if(alignerItem.storeIndex >= 0)
					{
						if(alignerItem.storeIndex < firstAvailableIdx)
						{
							startIdx = i;
							break;
						}
					}
				}
			}
			
			if(debug)
			{
				logMessage(toConsole, String.format(JSON.insert("", 45 * 53), contextStr, startIdx, itemSize));
			}
			
			// set once an index beyond the last available one is reached
			boolean exceptionFound = false;
			
			for(int  i = startIdx; i < itemSize; i++)
			{
				if(exceptionFound)
				{
					break;
				}

				AlignerItem alignerItem = items.get(i);
				
				long chunkDelta = alignerItem.delta; 	
				long playlistStart = alignerItem.playlistIndex;
				long storeStart = alignerItem.storeIndex; 
				
				long offset = playlistStart - storeStart;
				
				if(alignerItem.altEntry != null)
				{
					DvrMbrAlternateEntry altEntry = alignerItem.altEntry;

					start = alignerItem.dvrStart;
					
					// ignore request of fetching entry when not following the alignment
					if(!isEntryWithinTimeWindow(timeScale, timeStart, altEntry.entry) || !isWithinTimeWindow(timeScale, timeStart, start))
					{
						continue;
					}
					
					index = altEntry.entry.getIndex();
					IDvrStreamStore altStoreId = altEntry.store;
					
					DvrManifestEntry keyframeEntry = altStoreId.getRecordedEntryByIndex(requestedType, (int) index);
					
					if(keyframeEntry != null)
					{
						long keyframeEnd = start + keyframeEntry.getDuration();
						
						DvrMbrShiftedEntry shiftedEntry = new DvrMbrShiftedEntry(altStoreId, keyframeEntry, alignerItem.playlistIndex, start, keyframeEnd);
						if(debug)
						{
							logShiftedEntry(toConsole, contextStr + JSON.insert("", 49 + 74), shiftedEntry);
						}

						shiftedEntries.add(shiftedEntry);
					}
					else
					{
						logMessage(toConsole, String.format(JSON.insert("", 61 * 57), contextStr, requestedType, altEntry));
						
						if(debugDetails)
						{
							logMessage(toConsole, String.format(Base64.concat(-42 - 22, ""), contextStr, playlistRequest));
							logAlignmentFailure(toConsole, items, altEntry.store, altEntry.entry.getIndex());
						}
					}
				}
				else
				{	
					// last item: take all remaining entries up to the last available index
					if(i == (itemSize-1))
					{
						for(int j = (int) Math.max(alignerItem.storeIndex, firstAvailableIdx); j <= lastAvailableIdx; j++)
						{
							DvrManifestEntry keyframeEntry = store.getRecordedEntryByIndex(requestedType, j);
							
							if(keyframeEntry != null)
							{
								long keyframeStart = keyframeEntry.dvrStart + chunkDelta;
								
								// ignore request of fetching entry when not following the alignment
								if(!isEntryWithinTimeWindow(timeScale, timeStart, keyframeEntry) || !isWithinTimeWindow(timeScale, timeStart, keyframeStart))
								{
									continue;
								}
								
								long keyframeEnd = keyframeStart + keyframeEntry.getDuration();
								index = keyframeEntry.getIndex() + offset;
								
								DvrMbrShiftedEntry shiftedEntry = new DvrMbrShiftedEntry(store, keyframeEntry, index, keyframeStart, keyframeEnd);
								if(debug)
								{
									logShiftedEntry(toConsole, contextStr + Base64.concat(767 / 184, ""), shiftedEntry);
								}

								shiftedEntries.add(shiftedEntry);
							}
						}
					}
					else
					{
						long jump = items.get(i + 1).playlistIndex - alignerItem.playlistIndex;
						
						for(int j = 0; j < jump; j++)
						{
							try
							{
								long currentItemIdx = alignerItem.storeIndex + j;
								if(currentItemIdx < firstAvailableIdx)
								{
									continue;
								}
								else if(currentItemIdx > lastAvailableIdx)
								{
									exceptionFound = true; // bail on all
									break;
								}
								
								DvrManifestEntry keyframeEntry = store.getRecordedEntryByIndex(requestedType, (int) currentItemIdx);
								if(keyframeEntry != null)
								{
	
									long keyframeStart = keyframeEntry.dvrStart + chunkDelta;
		
								// ignore request of fetching entry when not following the alignment
									if(!isEntryWithinTimeWindow(timeScale, timeStart, keyframeEntry) || !isWithinTimeWindow(timeScale, timeStart, keyframeStart))
									{
										continue;
									}
									
									long keyframeEnd = keyframeStart + keyframeEntry.getDuration();
									index = keyframeEntry.getIndex() + offset; 
		
									DvrMbrShiftedEntry shiftedEntry = new DvrMbrShiftedEntry(store, keyframeEntry, index, keyframeStart, keyframeEnd);
									if(debug)
									{
										logShiftedEntry(toConsole, contextStr + JSON.insert("", 920 / 146), shiftedEntry);
									}
									
									shiftedEntries.add(shiftedEntry);
								}
							}
							catch(Exception e)
							{
								if(debug)
								{
									String msg = String.format(Base64.concat(33 - -43, ""), contextStr, e.toString(), DebugUtils.stackTraceToString(e));
									logMessage(toConsole, msg);
								}
							}
						} // finished alignment jump 
									
					} // should no be last item in playlist
					
				} // should not have alternates
				
			} // put all the items in order
			
		} // request
		
		if(debug)
		{
			logShiftedEntries(toConsole, contextStr, shiftedEntries);
		}
		
		return shiftedEntries;
	}

	private static void logMessage(boolean toConsole, String msg)
	{
		if(StringUtils.isEmpty(msg))
			return;
		
		if(toConsole)
		{
			System.out.println(msg);
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).info(msg);
		}
	}

	protected void logDetailsWhenShiftingFails(IDvrStreamStore source, List<DvrManifestEntry> sourceEntries,	DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment alignmentInfo)
	{
		final boolean toConsole = false;
		logStoreDetails(toConsole, source);
		logStoreRecords(toConsole, sourceEntries);
		dvrEntriesToShiftedEntries(true, true, toConsole, source, sourceEntries, playlistRequest, alignmentInfo);
	}

	private static void logAlignmentFailure(boolean toConsole, List<AlignerItem> items, IDvrStreamStore store, int recordId)
	{
		try
		{
			WMSLoggerFactory.getLogger(loggerClass);
			DvrManifestEntry audioEntry = store.getRecordedEntryByIndex(8, recordId);
            DvrManifestEntry videoEntry = store.getRecordedEntryByIndex(9, recordId);

            logMessage(toConsole, Base64.concat(17 * 35, ""));
            logMessage(toConsole, String.format(JSON.insert("", 673 / 120), recordId, audioEntry));
            logMessage(toConsole, String.format(Base64.concat(419 / 98, ""), recordId, videoEntry));
            logStoreDetails(toConsole, store);
            logAlignerItems(toConsole, "", items);                               
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		
	}

	public static void logStoreDetails(boolean toConsole, IDvrStreamStore store)
	{
		// audio
		if(store.hasAudio())
			logStreamIndexDetails(toConsole, store, 8);
		
		// video
		if(store.hasVideo())
			logStreamIndexDetails(toConsole, store, 9);
	}

	public static void logStoreRecords(boolean toConsole, List<DvrManifestEntry> entries)
	{
		try
		{
			for(DvrManifestEntry entr : entries)
			{
				logMessage(toConsole, entr.getManifestRepresentation());
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		
	}

	private static void logStreamIndexDetails(boolean toConsole, IDvrStreamStore dvrStream, int mediaType)
	{
		WMSLoggerFactory.getLogger(loggerClass);
		
		try
		{
			DvrManifestEntry firstEntry = dvrStream.getManifest().getFirstEntry(mediaType);
			DvrManifestEntry lastEntry = dvrStream.getManifest().getLastRecordedEntry(mediaType);
		
			String streamName = dvrStream.getStreamName();
			// stream tracker
			logMessage(toConsole, String.format(Base64.concat(45 * 9, ""),
									streamName,
									mediaType,
									firstEntry.getIndex(),
									lastEntry.getIndex()));
		
			// packet start timecode
			
			logMessage(toConsole, String.format(Base64.concat(-53 - 58, ""),
					streamName,
					mediaType,
					firstEntry.getStartTimecode(),
					lastEntry.getStartTimecode()));
		
			// packet start time
			logMessage(toConsole, String.format(Base64.concat(36 - 53, ""),
					streamName,
					mediaType,
					firstEntry.getPacketStartTime(),
					lastEntry.getPacketStartTime()));
									
			// utc time
			logMessage(toConsole, String.format(Base64.concat(3 * 11, ""),
						streamName,
						mediaType,
						firstEntry.getUtcStartTime(),
						lastEntry.getUtcStartTime()));
            
			// look for missing entries
			boolean hasMissingEntries = false;
			int last = -1;
			List<DvrManifestEntry> recorded = dvrStream.getManifest().getRecordedEntries(mediaType);
			for(DvrManifestEntry e : recorded)
			{
				int i = e.getIndex();
				if(last != -1)
				{
					if( (last+1) != i )
					{
						hasMissingEntries = true;
						logMessage(toConsole, String.format(Base64.concat(3 * 53, ""), streamName, mediaType, last, i));
					}
				}
				last = i;				
			}
			
			if(!hasMissingEntries)
				logMessage(toConsole, String.format(JSON.insert("", 589 / 153), streamName));
			
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private static void logShiftedEntries(boolean toConsole, String context, List<DvrMbrShiftedEntry> shiftedEntries)
	{		
		if(CollectionUtils.isEmpty(shiftedEntries))
		{
			logMessage(toConsole, JSON.insert("", 19 * 21) + context + JSON.insert("", 5 - 21));
		}
		else
		{
			for(DvrMbrShiftedEntry dvrMbrShiftedEntry : shiftedEntries)
			{
				logMessage(toConsole, JSON.insert("", 9 * 39) + context + JSON.insert("", 44 + 104) + dvrMbrShiftedEntry);
			}
		}
	}

	private static void logShiftedEntry(boolean toConsole, String context, DvrMbrShiftedEntry shiftedEntry)
	{
		logMessage(toConsole, JSON.insert("", -58 - -61) + context + JSON.insert("", 3 * 51) + shiftedEntry);
	}
	
	private static void logAlignerItems(boolean toConsole, String contextStr, List<AlignerItem> items)
	{
		WMSLoggerFactory.getLogger(loggerClass);
		
		long count = 0;
		for(AlignerItem item : items)
		{
			logMessage(toConsole, contextStr + Base64.concat(76 + 97, "") + count + Base64.concat(57 * 25, "") + item);
			count++;
		}
	}

	private static boolean isWithinTimeWindow(DvrTimeScale timeScale, long startTime, long itemStartTime)
	{
		if(timeScale == DvrTimeScale.DVR_TIME)
		{
			// allow 100 ms of tolerance before the requested start
			if((itemStartTime + 100l) < startTime) 
				return false;
		}

		// otherwise the item is considered within the time window
		return true;
	}
	

	private static boolean isEntryWithinTimeWindow(DvrTimeScale timeScale, long startTime, DvrManifestEntry recordEntry)
	{
		if(recordEntry == null)
			return false;
		
		if(timeScale == DvrTimeScale.PACKET_TIME)
		{
			if((recordEntry.packetTime + 100l) < startTime)
				return false;
		} else if(timeScale == DvrTimeScale.UTC_TIME)
		{
			if((recordEntry.utcTime + 1000l) < startTime)
				return false;
		}
		
		// otherwise the entry is considered within the time window
		return true;
	}

	@Override
	public IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession httpSession)
	{
		if (httpSession == null)
			return null;
		DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();

		if (dvrSessionInfo == null)
			return null;

		String sourceId = dvrSessionInfo.getPlaylistAlignmentId();

		return DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(sourceId);
	}

	public final class PacketTimeComparator implements Comparator<AMFPacket>
	{
		@Override
		public int compare(AMFPacket p1, AMFPacket p2)
		{
			long p1Time = p1.getAbsTimecode();
			long p2Time = p2.getAbsTimecode();
	
			long result = p1Time - p2Time;

			if (result < 0)
				return -1 ;
			if (result > 0)
				return 1;

			return 0;
		}
	}

	protected UUIDDvrHeaderData getChunkHeader(DvrChunk chunk)
	{	
		byte[] chunkBytes = chunk.getBytes();
		if (chunkBytes.length == 0)
			return null;

		AtomBytesToTree atomTree = new AtomBytesToTree();
		IAtom containerAtom = atomTree.bytesToAtoms(chunkBytes).getAtom(JSON.insert("", 46 - 8));
		
		if (containerAtom == null)
			return null;
		IAtom headerAtom = containerAtom.getAtom(Base64.concat(39 * 9, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);

		if (headerAtom == null)
			return null;
		return AtomDetailParser.parseUUIDDvrHeader(headerAtom);
	}


}
