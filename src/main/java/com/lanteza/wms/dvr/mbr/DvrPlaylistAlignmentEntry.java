package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Holds the alignment between a bit rate's store and the playlist.
 * 
 *
 */
public class DvrPlaylistAlignmentEntry {
	
	public class AlignerItem {
		public long playlistIndex;
		public long storeIndex;
		public long dvrStart;
		public long delta;
		public DvrMbrAlternateEntry altEntry;
		
		public AlignerItem(long playlistIndex, long storeIndex, long dvrStart, long delta, DvrMbrAlternateEntry altEntry) {
			this.playlistIndex = playlistIndex;
			this.storeIndex = storeIndex;
			this.dvrStart = dvrStart;
			this.delta = delta;
			this.altEntry = altEntry;
		}
		
		@Override
		public String toString() {
			if(altEntry == null) {
				return String.format(JSON.insert("", 47 * 49), playlistIndex, storeIndex, dvrStart, delta);
			}
			else {
				return String.format(Base64.concat(35 * 51, ""), playlistIndex, dvrStart, delta, altEntry);
			}
		}
	}
	
	
	private String streamName;
	
	private IDvrStreamStore store;
	private long bitRate;
	
	/*
	 *  basic mapping to time from playlist
  	 */
	private final TreeMap<Long, AlignerItem> playlistItems = new TreeMap<Long, AlignerItem> ();
	private final TreeMap<Long, Long> playlistIndexByTime = new TreeMap<Long, Long> ();
	/*
	 * allows re-mapping of playlist index by store index and such
	 */
	private final TreeMap<Long, Long> playlistIndexByStoreIndex = new TreeMap<Long, Long> ();
	
	private IDvrMbrPlaylistAlignment playlistAlignment;
	
	/*
	 * Cached end time and last store index of the last alignment
	 */
	private long lastAlignmentTime = 0;
	private int lastAlignmentStoreIndex = 0;
	
	/*
	 * next playlist index and time for continuation of spans
	 */
	private long nextPlaylistIndex = 0;
	private long nextPlaylistDvrTime = 0;
		
	/*
	 * 	last span and whether the alignment ended on a gap
	 */
	private DvrChunkSpan lastChunkSpan = null;
	private boolean lastWasGap = false;
	
	/**
	 * public constructor for match of a bitRate to a store
	 */
	public DvrPlaylistAlignmentEntry(IDvrMbrPlaylistAlignment alignment, IDvrStreamStore ds, long bitRate) {
		this.playlistAlignment = alignment;
		this.store = ds;
		this.streamName = ds.getStreamName();
		this.bitRate = bitRate;
	}
	
	public String getStreamName() {
		return streamName;
	}
	
	
	/**
	 * get items in store based on measured data: dvr start time, store start time, delta,alternates for gaps,  etc
	 */
	synchronized public List<AlignerItem> getStoreItems() {
		List<AlignerItem> data = new ArrayList<AlignerItem>();
		data.addAll(playlistItems.values());
		return data;
	}
	
	public Long getBitRate() {
		return bitRate;
	}
	
	public IDvrStreamStore getStore() {
		return store;
	}
	
	public void setLastAlignmentTime(long time) {
		lastAlignmentTime = time;
	}
	
	/**
	 * Add a span between playlist timescale start, store index time codes for given bit rate
	 */
	synchronized public void addSpan(long playlistIndex, long storeIndex, long dvrStart, long delta) {
		playlistItems.put(playlistIndex, new AlignerItem(playlistIndex, storeIndex, dvrStart, delta, null));
		playlistIndexByTime.put(dvrStart, playlistIndex);
		playlistIndexByStoreIndex.put(Math.abs(storeIndex), playlistIndex);
	}
	
	/**
	 * 	add a span with gaps for alternates 
	 */
	synchronized public void addGaps(long playlistIndex, DvrMbrAlternateEntry altEntry, long storeIndex, long dvrStart, long delta) {
		playlistItems.put(playlistIndex, new AlignerItem(playlistIndex, storeIndex, dvrStart, delta, altEntry));
		playlistIndexByTime.put(dvrStart, playlistIndex);
	}
	
	/**
	 * Removes an item by its playlist index, dvr start time and, when not negative, its store index.
	 */
	synchronized public void removeItem(AlignerItem item) {
		long playlistIndex = item.playlistIndex;
		long dvrStart = item.dvrStart;
		long storeIndex = item.storeIndex;
		
		playlistItems.remove(playlistIndex);
		playlistIndexByTime.remove(dvrStart);
		
		if(storeIndex >= 0) {
			playlistIndexByStoreIndex.remove(storeIndex);
		}
	}

	/**
	 * remove trailing alternates starting at last entry;
	 * the next playlist index and time are set to those of the last removed alternate
	 */
	synchronized public void removeAlternatesOnEnd() {
		
		while(!playlistItems.isEmpty()) {
			Long idx = playlistItems.lastKey();
			AlignerItem item = playlistItems.get(idx);
			if(item == null)
				break;
			else if(item.altEntry != null) {
				nextPlaylistDvrTime = item.dvrStart;
				nextPlaylistIndex = item.playlistIndex;
				removeItem(item);
			}
			else {
				break;
			}
		}
	}
	
	/**
	 * does this store have the playlist index ONLY when not an alternate
	 * 
	 * @param playlistIndex
	 * @return true if the entry is not an alternate
	 */
	public boolean hasEntry(long playlistIndex) {
		boolean validTime = false;
		AlignerItem item = CollectionUtils.floorValue(playlistItems, playlistIndex);
		if(item != null) {
			validTime = item.altEntry == null;
		}
		return validTime;
	}
	
	public boolean hasAlternative(long playlistIndex) {
		boolean validTime = false;
		AlignerItem item = playlistItems.get(playlistIndex);
		if(item != null) {
			validTime = item.altEntry != null;
		}
		return validTime;
	}
	
	public boolean hasEntryByTime(long dvrTime) {
		boolean validTime = false;

		Long tIdx = CollectionUtils.floorKey(playlistIndexByTime, dvrTime);
		if(tIdx == null)
			return validTime;
		Long idx = playlistIndexByTime.get(tIdx);
		if(idx == null)
			return validTime;
		
		AlignerItem item = playlistItems.get(idx);
		if(item != null) {
			validTime = item.altEntry == null;
		}
		return validTime;
	}
	
	public boolean hasAlternativeByTime(long dvrTime) {
		boolean validTime = false;

		Long tIdx = CollectionUtils.floorKey(playlistIndexByTime, dvrTime);
		if(tIdx == null)
			return validTime;
		Long idx = playlistIndexByTime.get(tIdx);
		if(idx == null)
			return validTime;
		
		AlignerItem item = playlistItems.get(idx);
		if(item != null) {
			validTime = item.altEntry != null;
		}
		return validTime;
	}
	
	/**
  	 * get the underlying store index based on the playlist index
	 */
	public long getStoreIndex(long playlistIndex) {
		Long idx = CollectionUtils.floorKey(playlistItems, playlistIndex);
		if(idx == null) {
			return playlistIndex;
		}
		
		AlignerItem item = playlistItems.get(idx);
		return playlistIndex - (idx - item.storeIndex);
	}
	
	/**
  	 * get the playlist index based on the underlying store index, or -1 if not found
	 */
	public long getPlaylistIndex(long storeIndex) {
		Long tIdx = CollectionUtils.floorKey(playlistIndexByStoreIndex, storeIndex);
		if(tIdx == null)
			return -1;
		
		Long idx = playlistIndexByStoreIndex.get(tIdx);
		if(idx == null)
			return -1;
		
		long delta = storeIndex - tIdx;
		return idx + delta;		
	}
	
	/**
  	 * get the right store item time based on the playlist time
  	 * 
  	 * uses the closest item at or before the time, otherwise returns dvrTime unchanged
	 */
	public long getStoreAdjustedTime(long dvrTime) {
		Long tIdx = CollectionUtils.floorKey(playlistIndexByTime, dvrTime);
		if(tIdx == null)
			return dvrTime;
		Long idx = playlistIndexByTime.get(tIdx);
		if(idx == null)
			return dvrTime;
		
		AlignerItem item = playlistItems.get(idx);
		return dvrTime - item.delta;		
	}
	
	public long getStoreDelta(long playlistIndex) {
		AlignerItem item = CollectionUtils.floorValue(playlistItems, playlistIndex);
		if(item == null)
			return 0;
		
		return item.delta;		
	}
	
	
	public long getDeltaSinceLastAlignment(int storeIndex) {
		return 	store.getManifest().getDvrTime(storeIndex) - lastAlignmentTime;
	}
	
	
	/**
	 * used to mark the end of the alignment: next playlist index and time, last span and
	 * whether the alignment ended on a gap; caches the stop time and index of the last recorded store entry
	 */
	public void markLastAlignment(long nextIndex, long nextTime, DvrChunkSpan lastSpan, boolean lastIsGap) {
		lastWasGap = lastIsGap;
		nextPlaylistIndex = nextIndex;
		nextPlaylistDvrTime = nextTime;
		
		DvrManifestEntry lastItem = store.getManifest().getLastRecordedEntry(playlistAlignment.getAlignmentType());
		if(lastItem != null) {
			lastAlignmentTime = lastItem.getStopTimecode();
			lastAlignmentStoreIndex = lastItem.getIndex();
		}
		if(lastSpan != null)
			lastChunkSpan = lastSpan;
	}
	
	public boolean endedOnGap() {
		return lastWasGap;
	}
	
	public DvrChunkSpan getLastSpan() {
		return lastChunkSpan;
	}
	
	public long getLastPlaylistIndex() {
		if(playlistItems.isEmpty())
			return -1;
		
		return playlistItems.lastKey();
	}
	
	public int getLastAlignmentStoreIndex() {
		return lastAlignmentStoreIndex;
	}
	
	public long getNextPlaylistIndex() {
		return nextPlaylistIndex;
	}
	
	public long getNextPlaylistDvrTime() {
		return nextPlaylistDvrTime;
	}
	
	public IDvrConstants.DvrTimeScale getTimeScale() {
		return playlistAlignment.getTimeScale();
	}
	
	@Override
	public String toString() {
		String msg = JSON.insert("", 337 / 56)+bitRate+Base64.concat(5 * 47, "")+streamName+JSON.insert("", 54 - -22);
		if(playlistItems != null && !playlistItems.isEmpty()) {
			for(Long idx : playlistItems.keySet()) {
				AlignerItem item = playlistItems.get(idx);
				msg += String.format(JSON.insert("", 119 - 26), idx, item);
			}
		}
		return msg;
	}
	
}
