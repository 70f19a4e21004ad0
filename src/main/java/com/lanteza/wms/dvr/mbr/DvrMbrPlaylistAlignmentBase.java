/*
 * Maps a position in one stream of a multi-bitrate DVR recording onto a position that is actually
 * recorded, either in the same stream's store or in a neighbouring bitrate's store. The
 * constructor pairs bitrates with stores and registers as a recording listener on each store. It
 * also loads gap sizes, debug flags and the time scale from the application's DVR properties.
 * Per-stream alignment entries are added through add and kept both by stream name and by bitrate.
 * Index and time lookups try the requested stream's own entry first, then nearest lower bitrates,
 * then higher ones. Recalculation is triggered before or during lookups and on time resets, and
 * subclasses implement recalculateAlignment.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChannelManifest;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

abstract public class DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{
	private static final Class<DvrMbrPlaylistAlignmentBase> logClass = DvrMbrPlaylistAlignmentBase.class;
	
	/**
	 * Defaults used when the DVR properties lack the matching key; getMinimumGapSize picks one of
	 * these two by timeScale.
	 */
	protected int minimumPacketTimeGapSize = 100;
	protected int minimumUtcTimeGapSize = 750;
	
	/**
	 * Lookups for the requested stream go through this map; neighbour searches go through
	 * sortedMap, so add must keep both in step.
	 */
	protected final HashMap<String, DvrPlaylistAlignmentEntry> streamMap = new HashMap<String, DvrPlaylistAlignmentEntry>();
	
	/**
	 * Ascending bitrate order here defines "before" and "after" for the neighbour searches and the
	 * order of debug dumps.
	 */
	protected final TreeMap<Long, DvrPlaylistAlignmentEntry> sortedMap = new TreeMap<Long, DvrPlaylistAlignmentEntry>();
	/**
	 * Filled once by the constructor and used for the bitrate set queries, independently of the
	 * entries in sortedMap.
	 */
	protected TreeMap<Long, IDvrStreamStore> orderedStores = new TreeMap<Long, IDvrStreamStore>();
	
	// 9 = video channel, switched to 8 (audio channel) when any store has no video
	protected int alignmentType = 9;
	protected IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
	
	protected String id;

	protected boolean doDebug = false;
	protected boolean doAlignmentResolutionDebug = false;
	
	protected WMSProperties properties = new WMSProperties();
	
	/**
	 * Bitrate keys and stores are paired by position, so streamStores needs at least as many
	 * elements as bitrateKeys. A repeated key keeps only the last store paired with it.
	 */
	public DvrMbrPlaylistAlignmentBase(List<Long> bitrateKeys, List<IDvrStreamStore> streamStores)
	{
		int idx = 0;
		for (Long key : bitrateKeys)
		{
			orderedStores.put(key, streamStores.get(idx++));
		}

		// The id is derived from the stores in ascending bitrate order, not in argument order.
		id = DvrMbrAlignmentManager.getInstance().determineId(orderedStores.values());
		
		for (IDvrStreamStore streamStore : streamStores)
		{
			// Registered on every store in streamStores, including any beyond the count of bitrate
			// keys.
			streamStore.getDvrManager().addDvrRecordingListener(this);
		}
		
		IApplicationInstance appInstance = null;
		for (IDvrStreamStore streamStore : streamStores)
		{
			// Properties come from the first store that returns a non-null application instance.
			if (appInstance == null) {
				appInstance = streamStore.getAppInstance();
			}
			
			if (!streamStore.hasVideo())
			{
				// One store without video is enough to switch every lookup to channel 8.
				alignmentType = 8;
			}
		}
		
		if (appInstance != null)
		{
			WMSProperties dvrProperties = appInstance.getDvrProperties();
			properties.putAll(dvrProperties);
		}
		
		minimumPacketTimeGapSize = properties.getPropertyInt(Base64.concat(54 + 110, ""), minimumPacketTimeGapSize);
		minimumUtcTimeGapSize = properties.getPropertyInt(Base64.concat(573 / 106, ""), minimumUtcTimeGapSize);

		// Read before doDebug is loaded, so its fallback is the field's initial false, not the
		// configured debug flag.
		doAlignmentResolutionDebug = properties.getPropertyBoolean(Base64.concat(5 * 47, ""), doDebug);
		doDebug = properties.getPropertyBoolean(Base64.concat(1018 / 154, ""), doDebug);
		
		// When this flag is set, UTC time is forced; otherwise DvrMbrUtils chooses the scale from
		// the stores.
		if (properties.getPropertyBoolean(Base64.concat(-21 + 56, ""), false))
		{
			timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		} else {
			timeScale = DvrMbrUtils.chooseAlignmentTimeScale(streamStores);
		}
	}

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public synchronized void add(DvrPlaylistAlignmentEntry alignmentEntry)
	{
		// The same entry is stored under its stream name and its bitrate, so name lookups and
		// bitrate-ordered scans see the same object.
		streamMap.put(alignmentEntry.getStreamName(), alignmentEntry);
		sortedMap.put(alignmentEntry.getBitRate(), alignmentEntry);
	}
	
	@Override
	public synchronized DvrPlaylistAlignmentEntry get(String streamName)
	{
		return streamMap.get(streamName);
	}
	
	@Override
	public synchronized int size()
	{
		return streamMap.size();
	}
	
	/**
	 * Returns entries with a lower bitrate than the stream's entry, in ascending order. If the
	 * stream has no entry in sortedMap, every entry is returned.
	 */
	public synchronized List<DvrPlaylistAlignmentEntry> getAlignmentsBefore(IDvrStreamStore stream)
	{
		List<DvrPlaylistAlignmentEntry> perStreamAlignments = new ArrayList<DvrPlaylistAlignmentEntry>();
		for (DvrPlaylistAlignmentEntry pae : sortedMap.values())
		{
			if (pae.getStreamName().equals(stream.getStreamName()))
			{
				break;
			}
			perStreamAlignments.add(pae);
		}
			
		return perStreamAlignments;
	}
	
	/**
	 * @return List of DvrPlaylistAlignmentEntry entries that follow this stream's entry in bitrate order.
	 */
	public synchronized List<DvrPlaylistAlignmentEntry> getAlignmentsAfter(IDvrStreamStore stream)
	{
		boolean foundStream = false;
		List<DvrPlaylistAlignmentEntry> perStreamAlignments = new ArrayList<DvrPlaylistAlignmentEntry>();
		for (DvrPlaylistAlignmentEntry pae : sortedMap.values())
		{
			if (pae.getStreamName().equals(stream.getStreamName()))
			{
				foundStream = true;
				continue;
			}

			if (foundStream) {
				perStreamAlignments.add(pae);
			}
		}

		return perStreamAlignments;
	}
	
	@Override
	public long getPlaylistIndexByStoreIndex(IDvrStreamStore prefStore, long storeIndex)
	{
		// The dump holds the lock so sortedMap cannot change while it is iterated.
		if (doDebug)
		{
			synchronized(this)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.concat(-38 - 60, ""), prefStore.getStreamName(), storeIndex));
				for (DvrPlaylistAlignmentEntry pae : sortedMap.values())
				{
					logStoreManifest(pae.getStore());
					WMSLoggerFactory.getLogger(logClass).info(Base64.concat(60 - 37, "") + pae);
				}
			}
		}
		
		DvrPlaylistAlignmentEntry perStreamProperties = get(prefStore.getStreamName());
		// Returns -1 when the stream has no alignment entry.
		return perStreamProperties == null ? -1 : perStreamProperties.getPlaylistIndex(storeIndex);
	}
	
	@Override
	public DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore originalStore, long originalStoreIndex)
	{
		// Without an entry for the stream, the result keeps the original index with a null
		// adjusted store and zero delta.
		long adjustedStoreDelta = 0;
		long adjustedStoreIndex = originalStoreIndex;
		IDvrStreamStore adjustedStore = null;
		
		if (doDebug)
		{
			synchronized(this)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.concat(1167 / 176, ""), originalStore.getStreamName(), originalStoreIndex));
				for (DvrPlaylistAlignmentEntry pae : sortedMap.values())
				{
					logStoreManifest(pae.getStore());
					WMSLoggerFactory.getLogger(logClass).info(JSON.insert("", 1017 / 201) + pae);
				}
			}
		}
		
		// May recalculate before the stream's entry is read, so the lookup below sees fresh
		// offsets.
		recalculateOnMissingIndex(originalStoreIndex);
		DvrPlaylistAlignmentEntry perStreamProperties = get(originalStore.getStreamName());
		if (perStreamProperties != null) 
		{
			// An alternative means this stream cannot serve the index itself, so a neighbouring
			// bitrate is searched instead.
			boolean needsPerStreamAlignment = perStreamProperties.hasAlternative(originalStoreIndex);
			
			if (!needsPerStreamAlignment)
			{
				adjustedStoreIndex = perStreamProperties.getStoreIndex(originalStoreIndex);
				adjustedStoreDelta = perStreamProperties.getStoreDelta(originalStoreIndex);
				adjustedStore = originalStore;

				// A mapped index missing from the store's manifest marks the alignment as stale. A
				// non-forced recalculation runs, and the request falls through to the neighbour
				// search with the result reset.
				if (adjustedStoreIndex >= 0 && adjustedStore.getRecordedEntryByIndex(alignmentType, (int) adjustedStoreIndex) == null)
				{
					if (doDebug)
					{
						WMSLoggerFactory.getLogger(logClass).info(String.format(
								Base64.concat(29 * 19, ""), 
								originalStoreIndex, originalStore.getStreamName(), adjustedStoreIndex));
					}
					needsPerStreamAlignment = true;
					recalculateAlignment(false);
					adjustedStoreIndex = -1;
					adjustedStoreDelta = 0;
					adjustedStore = null;
				}
			}
		
			if (needsPerStreamAlignment)
			{
				// Searches lower bitrates nearest first, then higher bitrates. For example, with
				// entries at 500k, 1M, 2M and 4M and a request on 2M, the order is 1M, 500k, 4M.
				DvrPlaylistAlignmentEntry altMapping = findEntryByIndex(originalStore, originalStoreIndex);
				if (altMapping != null)
				{
					adjustedStore = altMapping.getStore();
					adjustedStoreIndex = altMapping.getStoreIndex(originalStoreIndex);
					adjustedStoreDelta = altMapping.getStoreDelta(originalStoreIndex);
					
					DvrManifestEntry adjustedEntry = adjustedStore.getRecordedEntryByIndex(alignmentType, (int) adjustedStoreIndex);
					
					if (doDebug)
					{
						WMSLoggerFactory.getLogger(logClass).info(String.format(
								Base64.concat(78 + 92, ""), 
								originalStoreIndex, adjustedStore, adjustedStoreIndex, adjustedStoreDelta, adjustedEntry));
					}
					
					// A neighbour whose mapped index is absent from its own manifest gives a null
					// store and index -1 rather than a dangling reference.
					if (adjustedEntry == null)
					{
						adjustedStore = null;
						adjustedStoreIndex = -1;
						adjustedStoreDelta = 0;
					}
				} else {
					if (doDebug)
					{
						WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.insert("", 655 / 107), originalStore, originalStoreIndex));
					}
				}
			}
		}
		
		// The result carries both the original request and the resolved store, index and delta, so
		// callers can tell whether another store was chosen.
		DvrMbrAlignedEntry mbrEntry = new DvrMbrAlignedEntry(originalStore, originalStoreIndex, adjustedStore, adjustedStoreIndex, adjustedStoreDelta);
		if (doAlignmentResolutionDebug || doDebug)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.insert("", 444 / 115), originalStore.getStreamName(), originalStoreIndex, mbrEntry));
		}

		return mbrEntry;
	}

	@Override
	public DvrMbrAlignedEntry getAlignedEntryByTime(IDvrStreamStore originalStore, long originalUtcTimeCode)
	{
		long adjustedTimeCode = originalUtcTimeCode;
		int adjustedStoreIndex = -1;
		IDvrStreamStore adjustedStore = null;

		if (doDebug)
		{
			synchronized(this)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.concat(96 + 86, ""), originalStore.getStreamName(), originalUtcTimeCode));
				for (DvrPlaylistAlignmentEntry pae : sortedMap.values())
				{
					logStoreManifest(pae.getStore());
					WMSLoggerFactory.getLogger(logClass).info(JSON.insert("", 101 + 32) + pae);
				}
			}
		}
		
		// May run a full or partial recalculation before any offsets are read.
		recalculateHighwater();

		DvrPlaylistAlignmentEntry perStreamProperties = get(originalStore.getStreamName());
		if (perStreamProperties != null) 
		{
			boolean needsPerStreamAlignment = perStreamProperties.hasAlternativeByTime(originalUtcTimeCode);
			if (!needsPerStreamAlignment)
			{
				adjustedTimeCode = perStreamProperties.getStoreAdjustedTime(originalUtcTimeCode);
				DvrManifestEntry adjustedEntry = originalStore.getRecordedEntryByTime(alignmentType, adjustedTimeCode);
				if (adjustedEntry == null)
				{
					// Allows a near miss to snap to a recorded start. With an adjusted time of
					// 10000, a closest start of 10320 (difference 320) is accepted, while 10600
					// (difference 600) is not.
					long closestTime = originalStore.getClosestStartTime(alignmentType, adjustedTimeCode);
					
					if (Math.abs(closestTime - adjustedTimeCode) < 500) 
					{
						adjustedEntry = originalStore.getRecordedEntryByTime(alignmentType, closestTime);
					}
				}

				if (adjustedEntry != null)
				{
					adjustedStoreIndex = adjustedEntry.getIndex(); 
					adjustedStore = originalStore;
				}
				else
				{
					if (doDebug)
					{
						WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.insert("", 34 - 1), 
								originalUtcTimeCode, originalStore.getStreamName(), adjustedTimeCode));
					}
					// As with the index lookup, a miss triggers a non-forced recalculation and
					// then the neighbour search.
					needsPerStreamAlignment = true;
					recalculateAlignment(false);
					adjustedStore = null;
				}
			}

			if (needsPerStreamAlignment)
			{
				DvrPlaylistAlignmentEntry altMapping = findEntryByTime(originalStore, originalUtcTimeCode);
				if (altMapping != null)
				{
					adjustedTimeCode = altMapping.getStoreAdjustedTime(originalUtcTimeCode);
					adjustedStore = altMapping.getStore();

					DvrManifestEntry adjustedEntry = adjustedStore.getRecordedEntryByTime(alignmentType, adjustedTimeCode);
					if (adjustedEntry == null)
					{
						adjustedStore = null;
						adjustedStoreIndex = -1;	
					} else {
						adjustedStoreIndex = adjustedEntry.getIndex();	
					}
					
					if (doDebug)
					{
						WMSLoggerFactory.getLogger(logClass).info(String.format(
								JSON.insert("", 47 * 49), 
								originalUtcTimeCode, adjustedStore, adjustedTimeCode, adjustedEntry));
					}
					
				} else {
					if (doDebug)
					{
						WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.concat(306 / 96, ""), originalStore, originalUtcTimeCode));
					}
				}
			}
		}

		// The delta is the original time minus the adjusted time; for example, 60000 requested and
		// 59800 resolved gives 200. If no stream entry exists, the delta stays 0.
		DvrMbrAlignedEntry mbrEntry = new DvrMbrAlignedEntry(originalStore, originalUtcTimeCode, adjustedStore, adjustedStoreIndex, originalUtcTimeCode-adjustedTimeCode);
		if (doAlignmentResolutionDebug || doDebug)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.concat(-49 - -60, ""), originalStore.getStreamName(), originalUtcTimeCode, mbrEntry));
		}

		return mbrEntry;
	}
	
    /**
     * Always reads channel 9 rather than alignmentType, and logs only when doDebug is set.
     */
    private final void logStoreManifest(IDvrStreamStore store)
    {
    	if (doDebug)
    	{
	    	DvrChannelManifest channelManifest = store.getManifest().getManifestChannel(9);
	    	DvrManifestEntry firstEntry = channelManifest.getFirstEntry();
	    	DvrManifestEntry lastEntry =  channelManifest.getLastRecordedEntry();
	    	
	    	WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.concat(1262 / 234, ""), 
	    			store.getStreamName(), firstEntry.getIndex(), lastEntry.getIndex(), firstEntry, lastEntry));
    	}
    }    
	
    /**
     * Works on a snapshot taken under the lock, so the loop and recalculation run without holding
     * it. Nothing happens with fewer than two entries.
     */
    private final void recalculateOnMissingIndex(long originalStoreIndex)
	{
		boolean needsPerStreamAlignment = false;
		boolean suppressNotify = false;

		DvrPlaylistAlignmentEntry[] aes = null;
		synchronized(this)
		{
			aes = sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);
		}
		
		if (aes.length > 1)
		{
			for (DvrPlaylistAlignmentEntry ae : aes)
			{
				// Only indexes past an entry's last playlist index are checked. A non-forced
				// recalculation is requested if that entry does not also hold the index.
				if (originalStoreIndex > ae.getLastPlaylistIndex())
				{
					if (!ae.hasEntry(originalStoreIndex))
					{
						needsPerStreamAlignment = true;
						break;
					}
				}
			}
		}
		
		if (needsPerStreamAlignment)
		{
			recalculateAlignment(suppressNotify);
		}
	}    

	@Override
	public void recalculateHighwater()
	{
		// A full rebuild takes precedence; the drift check runs only when no rebuild is needed.
		if (needsFullRebuild())
		{
			recalculateAlignment(true);
		} else if (needsRecalculated()) {
			recalculateAlignment(false);
		} 
	}
	
	/**
	 * forceRebuild is true only when needsFullRebuild reported a lost anchor or an empty single
	 * entry.
	 */
	abstract public void recalculateAlignment(boolean forceRebuild); 
	
	/**
	 * Returns true when an entry ended on a gap and some entry checked so far moved more than 500
	 * since the last alignment. It also returns true when any two entries' deltas differ by more
	 * than 100; for example, deltas 40 and 180 give a drift of 140. With zero or one entry it
	 * returns false.
	 */
	public boolean needsRecalculated()
	{
		boolean needsRecalculated = false;
		boolean endedOnVideoGap = false;
		boolean containsVideoGaps = false;
		
		DvrPlaylistAlignmentEntry[] aes = null;				
		synchronized(this)
		{
			aes = sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);
			if (aes.length <= 1)
			{
				return false;
			}
		}			

		for (int p = 0; p < aes.length; p++)
		{
			DvrPlaylistAlignmentEntry ae = aes[p];
			
			// Both flags accumulate across iterations, so a gap end and a large delta can come
			// from different entries.
			if (ae.endedOnGap())
			{
				endedOnVideoGap = true;
			}

			long p_delta = ae.getDeltaSinceLastAlignment(alignmentType);
			if (Math.abs(p_delta) > 500)
			{
				containsVideoGaps = true;
			}
			
			if (endedOnVideoGap && containsVideoGaps)
			{
				return true;
			}
					
			for (int c = p + 1; c < aes.length; c++)
			{
				DvrPlaylistAlignmentEntry ce = aes[c];
				long c_delta = ce.getDeltaSinceLastAlignment(alignmentType);

				long drift = Math.abs(p_delta - c_delta);
				
				if (drift > 100)
				{
					needsRecalculated = true;
					break;
				}
			}
			
			if (needsRecalculated)
			{
				break;
			}
		}
		
		return needsRecalculated;
	}

	/**
	 * Zero entries never need a rebuild. A single entry needs one only when its store items are
	 * empty. Otherwise a rebuild is needed when any entry's last alignment anchor index is no
	 * longer in its store's manifest channel.
	 */
	public boolean needsFullRebuild()
	{
		DvrPlaylistAlignmentEntry[] aes = null;
		synchronized(this)
		{
			aes = sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);
			if (aes.length < 1)
			{
				return false;
			} else if (aes.length == 1)
			{
				if (aes[0].getStoreItems().isEmpty())
				{
					return true;
				} else {
					return false;
				}
			}
		}
		
		for (int p = 0; p < aes.length; p++)
		{
			DvrPlaylistAlignmentEntry ae = aes[p];
			
			long p_anchor = ae.getLastAlignmentStoreIndex();
			try
			{
				DvrManifestEntry p_entry = ae.getStore().getManifest().getManifestChannel(alignmentType).getRecordedEntryByIndex((int) p_anchor);
				if (p_entry == null)
				{
					return true;	
				}
			} catch (Exception ignore) {
				// entries whose manifest cannot be read are skipped
			}
		}

		return false;
	}

	/**
	 * Lower bitrates are reversed so the nearest lower one is tried first; higher bitrates are
	 * tried only if none of the lower ones holds the index.
	 */
	private final DvrPlaylistAlignmentEntry findEntryByIndex(IDvrStreamStore store, long originalStoreIndex)
	{
		DvrPlaylistAlignmentEntry perStreamProperties = null;
		List<DvrPlaylistAlignmentEntry> perStreamAlignmentList = getAlignmentsBefore(store);
		if (!perStreamAlignmentList.isEmpty())
		{
			Collections.reverse(perStreamAlignmentList);
			perStreamProperties = firstEntryWithIndex(originalStoreIndex, perStreamAlignmentList);
		}
		if (perStreamProperties == null)
		{
			perStreamAlignmentList = getAlignmentsAfter(store);
			if (!perStreamAlignmentList.isEmpty())
			{
				perStreamProperties = firstEntryWithIndex(originalStoreIndex, perStreamAlignmentList);
			}
		}
		return perStreamProperties;
	}
	
	/**
	 * Same search order as findEntryByIndex, but matching by time through hasEntryByTime.
	 */
	private final DvrPlaylistAlignmentEntry findEntryByTime(IDvrStreamStore store, long originalUtcTimeCode)
	{
		DvrPlaylistAlignmentEntry perStreamProperties = null;
		List<DvrPlaylistAlignmentEntry> perStreamAlignmentList = getAlignmentsBefore(store);
		if (!perStreamAlignmentList.isEmpty())
		{
			Collections.reverse(perStreamAlignmentList);
			perStreamProperties = firstEntryWithTime(originalUtcTimeCode, perStreamAlignmentList);
		}
		if (perStreamProperties == null)
		{
			perStreamAlignmentList = getAlignmentsAfter(store);
			if (!perStreamAlignmentList.isEmpty())
			{
				perStreamProperties = firstEntryWithTime(originalUtcTimeCode, perStreamAlignmentList);
			}
		}
		return perStreamProperties;
	}

	/**
	 * Returns the first entry in list order that holds the time, or null if none does.
	 */
	private final DvrPlaylistAlignmentEntry firstEntryWithTime(long originalUtcTimeCode, List<DvrPlaylistAlignmentEntry> perStreamAlignmentList)
	{
		DvrPlaylistAlignmentEntry perStreamProperties = null;
		for (DvrPlaylistAlignmentEntry alt : perStreamAlignmentList)
		{
			if (alt.hasEntryByTime(originalUtcTimeCode))
			{
				perStreamProperties = alt;
				break;
			}
		}
		return perStreamProperties;
	}

	/**
	 * Returns the first entry in list order that holds the index, or null if none does.
	 */
	private final DvrPlaylistAlignmentEntry firstEntryWithIndex(long originalStoreIndex, List<DvrPlaylistAlignmentEntry> perStreamAlignmentList)
	{
		DvrPlaylistAlignmentEntry perStreamProperties = null;
		for (DvrPlaylistAlignmentEntry alt : perStreamAlignmentList)
		{
			if (alt.hasEntry(originalStoreIndex))
			{
				perStreamProperties = alt;
				break;
			}
		}
		return perStreamProperties;
	}

	/**
	 * Returns the alignment ID
	 */
	@Override
	public String getId()
	{
		return id;
	}

	/**
	 * Returns the configured/alignment media type
	 */
	@Override
	public int getAlignmentType()
	{
		return alignmentType;
	}

	/**
	 * Returns the bitrates referenced by this alignment
	 */
	@Override
	public synchronized Set<Long> getBitRates()
	{
		// Returns the live key view of orderedStores, so the lock covers only obtaining it, not
		// later iteration.
		return orderedStores.keySet();
	}

	/**
	 * Returns a copy of the bitrates referenced by this alignment that are lower than the supplied bitrate
	 */
	@Override
	public synchronized Set<Long> getLowerBitRates(Long bitrate)
	{
		// headMap excludes the given bitrate, so only strictly lower ones are copied.
		Set<Long> lowerBitrates = orderedStores.headMap(bitrate).keySet();
		TreeSet<Long> treeset = new TreeSet<Long>();
		treeset.addAll(lowerBitrates);
		return treeset;
	}

	/**
	 * Returns a copy of the bitrates referenced by this alignment that are higher than the supplied bitrate
	 */
	@Override
	public synchronized Set<Long> getHigherBitRates(Long bitrate)
	{
		// tailMap includes the given bitrate, so it is removed from the copy. For keys 500, 1000
		// and 2000 with 1000 supplied, the result is 2000.
		Set<Long> higherBitrates = orderedStores.tailMap(bitrate).keySet();
		TreeSet<Long> treeset = new TreeSet<Long>();
		treeset.addAll(higherBitrates);
		treeset.remove(bitrate);
		return treeset;
	}
	
	/**
	 * Returns the alignable store for the supplied bitrate
	 */
	@Override
	public synchronized IDvrStreamStore getStore(Long bitrate)
	{
		return orderedStores.get(bitrate);
	}

	/**
	 * Returns the DvrPlaylistAlignmentEntry for the supplied bitrate
	 */
	@Override
	public synchronized DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitrate)
	{
		return sortedMap.get(bitrate);
	}

	/**
	 * In what time scale is this alignment operating
	 */
	@Override
	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return timeScale;
	}
	
	/**
	 * Sets the time scale of the alignment
	 */
	public void setTimeScale(IDvrConstants.DvrTimeScale scale)
	{
		this.timeScale = scale;
	}
	
	/**
	 * Smallest gap size that the MBR alignment is configured to use depending on whether we resolve gaps on UTC time or packet time
	 */
	@Override
	public int getMinimumGapSize()
	{
		// UTC mode uses the larger default of 750, and packet time uses 100, unless properties
		// override them.
		if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
		{
			return minimumUtcTimeGapSize;
		} else
		{
			return minimumPacketTimeGapSize;
		}
	}
	
	// IDvrRecordingListener
	@Override
	public void recordingReset(IDvrStreamStore streamStore) {}
	/**
	 * Recording lifecycle events are ignored here; only timeReset affects alignment.
	 */
	@Override
	public void recordingStarted(IDvrStreamStore streamStore) {}
	@Override
	public void recordingPaused(IDvrStreamStore streamStore) {}
	@Override
	public void recordingResumed(IDvrStreamStore streamStore) {}
	@Override
	public void recordingStopped(IDvrStreamStore streamStore) {}
		
    @Override
    public void timeReset(IDvrStreamStore streamStore, long reason, long timeIncrement, TimeMapRecord baseTime)
    {
		// A time base change can invalidate stored offsets, so the same rebuild-or-recalculate
		// check as before time lookups runs.
		recalculateHighwater();
    }
}
