package com.lanteza.wms.dvr;

import java.util.List;
import java.util.Map;

/**
 * The entries of one channel (audio, video, data, codec, metadata, time map) of a DVR manifest.
 */
public interface IDvrChannelManifest
{
	/**
	 * getType returns one of the channel codes listed in IDvrManifest.
	 */
	public boolean isEmpty();
	public int getType();
	public int getLastRecordedIndex();
	public List<DvrManifestEntry> getRecordedEntries();
	/**
	 * This range takes indices; the other range and lookup methods take time keys.
	 */
	public List<DvrManifestEntry> getRecordedEntriesInRange(int indexStart, int indexEnd);
	public Map<Integer, DvrManifestEntry> getIndexMap();
	public DvrManifestEntry getRecordedEntryByTimeKey(long timecode);
	public DvrManifestEntry getRecordedEntryByIndex(int index);
	/**
	 * DvrStreamStoreBase calls this with inclusive true as its fallback when no entry has the
	 * exact time key.
	 */
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long timecode, boolean inclusive);
	public List<DvrManifestEntry> getRecordedEntries(long timeKey);
	public List<DvrManifestEntry> getRecordedEntries(long startTimekey, long endTimeKey);
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(long timeKey, int limit);
	public long getRecordedDuration();
	public long getLiveDuration();
	public long getClosestStartTime(long timeKey);
	public List<DvrManifestEntry> getLiveEntries();
	public List<DvrManifestEntry> getLiveTailEntries(int startIndex);
	public int getNumberLiveEntries(long timeKey);
	public int getNumberLiveEntries(long startTimeKey, long endTimeKey);
	public int getNumberRecordedEntries(long timeKey);
	public int getNumberRecordedEntries(long startTimeKey, long endTimeKey);
	public List<DvrManifestEntry> getLiveEntries(long timeKey);
	public List<DvrManifestEntry> getLiveEntriesWithLimit(long timeKey, int limit);
	public int getFirstIndex();
	public DvrManifestEntry getFirstEntry();
	public DvrManifestEntry getLastLiveEntry();
	public DvrManifestEntry getLastRecordedEntry();
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long timecode);
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long timeKey, boolean newerThanTimekey);
	public long expandStartTime(long timekey);
	public long expandEndTime(long timekey);
}
