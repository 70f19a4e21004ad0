package com.lanteza.wms.dvr;

import java.util.List;

/**
 * The manifest of one DVR store: its entries by channel type (8 audio, 9 video, 18 data, 0 onMetadata,
 * 999 codec, 998 time map).
 */
public interface IDvrManifest
{
	public void initialize();
	public void setContextStr(String contextStr);
	public void add(DvrManifestEntry entry);
	public void addToManifest(List<DvrManifestEntry> entries);
	public void importManifest(IDvrManifest manifest, boolean replace);
	/**
	 * DvrStreamStoreBase uses the result without a null check, so a channel must exist for every
	 * type.
	 */
	public DvrChannelManifest getManifestChannel(int type);
	public IDvrTimeMap getTimeMap();
	public long getDvrTime(int type);

	public List<DvrManifestEntry> getRecordedEntries(int type);
	public List<DvrManifestEntry> getRecordedEntries(int type, long timeKey);
	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime, long endTime);
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long timeKey, int limit);
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index);
	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long timeKey);
	public DvrManifestEntry getFirstEntry(int type);
	public DvrManifestEntry getLastRecordedEntry(int type);
	public List<DvrManifestEntry> getLiveEntries(int type, long timeKey);
	public int getNumberLiveEntries(int type, long timeKey);
	public int getNumberRecordedEntries(int type, long startTime, long endTime);
	public long getClosestStartTime(int type, long timeKey);
	public long expandStartTime(int type, long timeKey);
	public long expandEndTime(int type, long timeKey);
	public DvrManifestCodecEntry getCodecEntryForTime(long time);
	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long time);

	/**
	 * startTime is the window start; DvrStreamStoreBase passes dvrTime minus the window in ms.
	 */
	public DvrManifestEntryRangeGroup getEntriesToPurge(long startTime);
	/**
	 * Returns the removed entries. The store drops their cached chunks and artifacts.
	 */
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup rangeGroup);

	public byte[] serialize(boolean headersOnly);
	public void deserialize(byte[] data);
}
