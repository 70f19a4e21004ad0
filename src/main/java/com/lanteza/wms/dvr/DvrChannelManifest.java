/*
 * Keeps an in-memory index of the recorded DVR segments of one channel, holding each
 * DvrManifestEntry in two sorted maps, one keyed by segment index and one by start timecode, and
 * answers range, count and duration queries over them. Entries arrive through addToManifest or
 * deserialize, and purge drops old ones while keeping indexWindow indices behind the new first
 * live index. Purge also moves firstIndex and minDvrStart, which split the full recorded view from
 * the live view; live queries begin at those marks and, when supportsPlaylistShorter is set, leave
 * out the newest liveTailCount segments. All changes to the maps, and most reads, run under the
 * instance lock, and results are copies built per call, apart from the view getIndexMap returns.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class DvrChannelManifest implements IDvrChannelManifest
{
	private static final Class<DvrChannelManifest> logClass = DvrChannelManifest.class;
	protected static final boolean debugManifest	= false;
	/**
	 * Purge never removes an index closer than this to the first live index, so this many older
	 * segments stay reachable after the live start moves.
	 */
	private int indexWindow = 10;				// how many ref. segments to hold
	/**
	 * Number of newest segments the live views leave out; only applied where
	 * supportsPlaylistShorter is true.
	 */
	private int liveTailCount = 2;				// how many live tail segments to remove
	/**
	 * Set to the stop timecode of the most recently added entry, whatever its position in time
	 * order.
	 */
	protected long dvrTime = 0;
	protected int type;
	protected boolean supportsPlaylistShorter = false;
	/**
	 * Lower time bound for the live views, taken from the dvrStart of the entry at firstIndex
	 * during purge; 0 until the first purge.
	 */
	private long minDvrStart = 0;
	/**
	 * First live index, set by purge; getFirstIndex lifts it to the oldest stored key when that is
	 * larger.
	 */
	private int firstIndex = 0;
	protected String contextStr = "";		// for error messages

	/**
	 * Same entries as indexMap, keyed by start timecode; the two maps are always changed together
	 * so lookups by time and by index agree.
	 */
	private final TreeMap<Long, DvrManifestEntry> timeMap;
	protected final TreeMap<Integer, DvrManifestEntry> indexMap;

	/**
	 * Stores the sizing arguments; the live-tail trimming further down is applied only where
	 * supportsPlaylistShorter is true.
	 */
	public DvrChannelManifest(int type, boolean supportsPlaylistShorter, int indexWindow, int liveTailCount)
	{
		indexMap = new TreeMap<Integer, DvrManifestEntry>();
		timeMap = new TreeMap<Long, DvrManifestEntry>();

		this.type = type;
		this.indexWindow = indexWindow;
		this.liveTailCount = liveTailCount;

		this.supportsPlaylistShorter = supportsPlaylistShorter;
		if (!this.supportsPlaylistShorter)
			liveTailCount = 0;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}

	public void addToManifest(DvrManifestEntry entry)
	{
		long startTimeCode = entry.getStartTimecode();
		putEntry(entry.getIndex(), startTimeCode, entry);
	}

	/**
	 * Both maps are written inside one lock so no reader sees an entry in one map but not the
	 * other; a later entry with the same index or start timecode replaces the earlier one in that
	 * map.
	 */
	private final void putEntry(Integer index, Long startTimecode, DvrManifestEntry entry)
	{
		synchronized (this)
		{
			indexMap.put(index, entry);
			timeMap.put(startTimecode, entry);
			dvrTime = entry.getStopTimecode();
		}
	}

	/**
	 * Returns the removed entries, oldest first; on an empty manifest firstKey throws, the error
	 * is logged and an empty list comes back.
	 */
	public synchronized List<DvrManifestEntry> purge(int endIndex)
	{
		List<DvrManifestEntry> removed = new ArrayList<DvrManifestEntry>();

		DvrManifestEntryRange range = new DvrManifestEntryRange(type);

		try
		{
			int startIndex = indexMap.firstKey();

			// The index just above endIndex becomes the new first live index, so entries up to
			// endIndex drop out of the live views.
			Integer ceilKey = TreeMapUtils.ceilingKey(indexMap, endIndex + 1);
			if (ceilKey == null)
				return removed;

			// firstIndex and minDvrStart are updated before the window check, so the live start
			// advances even when nothing ends up being removed.
			firstIndex = ceilKey.intValue();

			DvrManifestEntry manifestEntry = indexMap.get(firstIndex);
			if (manifestEntry == null)
				return removed;

			minDvrStart = manifestEntry.dvrStart;

			int iFirstIndex = firstIndex;
			// Example: keys 0 to 30, endIndex 25, indexWindow 10, and 26 returned as ceilKey;
			// purgeEndIndex is min(26 - 10, 25) = 16, so indices 0 to 16 go and 17 to 30 stay,
			// while live views start at 26.
			int purgeEndIndex = Math.min(iFirstIndex - indexWindow, endIndex);	// never pull back within window

			// Nothing is removed when the window reaches back past the oldest stored index, e.g.
			// oldest 20 with purgeEndIndex 16.
			if (purgeEndIndex < startIndex || purgeEndIndex < 0)
				return removed;

			range = new DvrManifestEntryRange(type, startIndex, purgeEndIndex);

			removed = remove(range);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.insert("", 13 * 29), JSON.insert("", 32 - 62), contextStr, type, endIndex, e.getMessage()), e);
		}

		return removed;
	}

	/**
	 * Removes every stored entry whose index lies between the range's start and end, both ends
	 * included, and returns them in index order; a null or empty range removes nothing.
	 */
	public List<DvrManifestEntry> remove(DvrManifestEntryRange range)
	{
		List<DvrManifestEntry> removed = new ArrayList<DvrManifestEntry>();

		try
		{
			if (range != null && !range.isEmpty())
			{
				synchronized(this)
				{
					// The range is copied into a separate map first, so removing from indexMap
					// during the loop does not disturb the iteration.
					SortedMap<Integer, DvrManifestEntry> entries = getIndexRange(range.getStartIndex(), range.getEndIndex());
					for (DvrManifestEntry manifestEntry : entries.values())
					{
						removed.add(manifestEntry);

						removeEntry(manifestEntry);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.concat(3 * 59, ""), JSON.insert("", 17 * 39), contextStr, e.getMessage()), e);
		}

		return removed;
	}

	/**
	 * Removes the entry from both maps under its own index and start timecode; a null entry is
	 * ignored.
	 */
	private final void removeEntry(DvrManifestEntry manifestEntry)
	{
		try
		{
			if (manifestEntry == null)
				return;

			synchronized(this)
			{
				int index = manifestEntry.getIndex();
				long startTimecode = manifestEntry.getStartTimecode();
				indexMap.remove(index);
				timeMap.remove(startTimecode);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.insert("", -44 - 25), Base64.concat(80 - 5, ""), contextStr, manifestEntry, e.getMessage()), e);
		}
	}

	@Override
	public boolean isEmpty()
	{
		return timeMap.isEmpty();
	}

	public long getDvrTime()
	{
		return dvrTime;
	}

	@Override
	public int getType()
	{
		return type;
	}
	
	public void setDvrTime(long dtime)
	{
		dvrTime = dtime;
	}

	@Override
	public int getLastRecordedIndex()
	{
		// Returns 0 for an empty manifest, which callers cannot tell apart from a real last index
		// of 0.
		if (indexMap.isEmpty())
			return 0;
		return indexMap.lastKey();
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntries()
	{
		ArrayList<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				// Only entries with index 0 or above are included, as getRecordedIndexMap starts
				// at key 0.
				entries.addAll(getRecordedIndexMap().values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.insert("", -58 - -1), Base64.concat(101 - 39, ""), contextStr, type, e.getMessage()), e);
			}
		}

		return entries;
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntriesInRange(int indexStart, int indexEnd)
	{
		ArrayList<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				entries.addAll(getIndexRange(indexStart, indexEnd).values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.insert("", -45 - 35), JSON.insert("", 21 * 37), contextStr, type, indexStart, indexEnd, e.getMessage()), e);
			}
		}

		return entries;
	}

	@Override
	public Map<Integer, DvrManifestEntry> getIndexMap()
	{
		// Read-only view over the live map rather than a copy, so it reflects later adds and
		// purges; iterating it does not take the instance lock.
		return Collections.unmodifiableMap(indexMap);
	}

	@Override
	public DvrManifestEntry getRecordedEntryByTimeKey(long timecode)
	{
		DvrManifestEntry entry = null;

		synchronized (this)
		{
			entry = timeMap.get(timecode);
		}

		return entry;
	}

	/** get the entry with timekey start time closest to the time given
	 */
	private final DvrManifestEntry findEntryNear(long timecode)
	{
		// Returns the entry starting exactly at timecode, otherwise the one with the latest start
		// before it; a later entry is never chosen even if it is closer.
		DvrManifestEntry	entry = null;
		synchronized (this)
		{
			try
			{
				entry = timeMap.get(timecode);
				if (entry == null)
				{
					// exact match not found, pick closest
					long headKey = timeMap.headMap(timecode).lastKey();
					entry = timeMap.get(headKey);
				}
			}
			catch (Exception e)
			{
				// handle timeMap empty
			}
		}

		return entry;
	}

	@Override
	public DvrManifestEntry getRecordedEntryByIndex(int index)
	{
		DvrManifestEntry entry = null;

		synchronized (this)
		{
			try
			{
				entry = indexMap.get(index);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.concat(55 * 33, ""), Base64.concat(31 * 57, ""), contextStr, type, index, e.getMessage()), e);
			}
		}

		return entry;
	}

	/**
	 * Returns the entry with the latest start before timecode, or at it when inclusive is true;
	 * null when none qualifies.
	 */
	@Override
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long timecode, boolean inclusive)
	{
		DvrManifestEntry entry = null;

		synchronized (this)
		{
			try
			{
				SortedMap<Long, DvrManifestEntry> entries = getEntriesBeforeTime(timecode, inclusive);
				if (!entries.isEmpty())
				{
					long headKey = entries.lastKey();
					entry = entries.get(headKey);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.concat(607 / 143, ""), JSON.insert("", 17 + 18), contextStr, type, timecode, e.getMessage()), e);
			}
		}

		return entry;
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntries(long timeKey)
	{
		ArrayList<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				entries.addAll(getRecordedTimeMapTail(timeKey, true).values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.insert("", 410 / 116), JSON.insert("", 47 * 5), contextStr, type, timeKey, e.getMessage()), e);
			}
		}

		return entries;
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntries(long startTimekey, long endTimeKey)
	{
		ArrayList<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				entries.addAll(getRecordedTimeSubMap(startTimekey, true, endTimeKey, false).values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.concat(568 / 160, ""), Base64.concat(58 + 19, ""), contextStr, type, startTimekey, e.getMessage()), e);
			}
		}

		return entries;
	}

	/**
	 * recorded range.
	 */
	protected SortedMap<Long, DvrManifestEntry> getRecordedTimeSubMap(long startKey, boolean startInclusive, long endKey, boolean endInclusive)
	{
		SortedMap<Long, DvrManifestEntry> sortedMap = new TreeMap<Long, DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				// subMap throws when start is greater than end, so that case returns an empty map
				// instead. Equal keys give an empty subMap, to which endInclusive may add the
				// single entry.
				if (startKey <= endKey)
				{
					sortedMap.putAll(timeMap.subMap(startKey, endKey));

					if (!startInclusive && sortedMap.containsKey(startKey))
					{
						sortedMap.remove(startKey);
					}

					if (endInclusive)
					{
						DvrManifestEntry entry = timeMap.get(endKey);
						if (entry != null)
						{
							sortedMap.put(endKey, entry);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.concat(55 * 7, ""), JSON.insert("", 227 / 35), contextStr, type, e.getMessage()), e);
			}
		}

		return sortedMap;
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(long timeKey, int limit)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				List<DvrManifestEntry> allEntries = getRecordedEntries(timeKey);
				// Example: 7 entries and limit 5 gives the first 5; a negative limit makes subList
				// throw, which is logged and leaves the empty list.
				entries = allEntries.subList(0, Math.min(allEntries.size(), limit));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.concat(33 * 63, ""), JSON.insert("", 11 + 39), contextStr, type, timeKey, limit, e.getMessage()), e);
			}
		}

		return entries;
	}

	/**
	 * Stop of the newest entry minus start of the first live entry, so entries kept only by the
	 * purge window are not counted; -1 when empty.
	 */
	@Override
	public long getRecordedDuration()
	{
		long duration = -1;

		synchronized (this)
		{
			try
			{
				DvrManifestEntry firstEntry = getFirstEntry();
				DvrManifestEntry lastEntry = getLastRecordedEntry();
				if (firstEntry != null && lastEntry != null)
					duration = lastEntry.getStopTimecode() - firstEntry.getStartTimecode();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.insert("", -40 - -52), Base64.concat(82 + 117, ""), contextStr, type, e.getMessage()), e);
			}
		}

		return duration;
	}

	/**
	 * Like getRecordedDuration but ends at getLastLiveEntry, so the live tail is excluded; -1 when
	 * that entry is absent.
	 */
	@Override
	public long getLiveDuration()
	{
		long duration = -1;

		synchronized (this)
		{
			try
			{
				DvrManifestEntry firstEntry = getFirstEntry();
				DvrManifestEntry lastEntry = getLastLiveEntry();
				if (firstEntry != null && lastEntry != null)
					duration = lastEntry.getStopTimecode() - firstEntry.getStartTimecode();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.concat(1269 / 183, ""), JSON.insert("", 17 * 51), contextStr, type, e.getMessage()), e);
			}
		}

		return duration;
	}

	/**
	 * Snaps timeKey to the nearest stored start timecode, with ties going to the later key; an
	 * empty manifest returns timeKey unchanged.
	 */
	@Override
	public long getClosestStartTime(long timeKey)
	{
		long closestKey = timeKey;

		synchronized (this)
		{
			try
			{
				if (timeMap.isEmpty())
					return timeKey;

				// When no start is at or after timeKey, tailMap is empty, firstKey throws and
				// postKey keeps the newest key.
				long postKey = timeMap.lastKey();
				try
				{
					postKey = timeMap.tailMap(timeKey).firstKey();
				}
				catch (Exception e)
				{
					// no key at or after timeKey, keep the last key
				}

				// When no start is before timeKey, preKey keeps the oldest key; past either end
				// both keys end up on the same entry.
				long preKey = timeMap.firstKey();
				try
				{
					preKey = timeMap.headMap(timeKey).lastKey();
				}
				catch (Exception e)
				{
					// no key before timeKey, keep the first key
				}

				long postDistance = Math.abs(timeKey - postKey);
				long preDistance = Math.abs(timeKey - preKey);

				// Example: starts 0, 10000, 20000 and timeKey 14000 give postDistance 6000 and
				// preDistance 4000, so 10000 is chosen; at 15000 the tie goes to 20000.
				if (postDistance == 0 || postDistance <= preDistance)
				{
					closestKey = postKey;
				}
				else
				{
					closestKey = preKey;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.insert("", 23 * 23), Base64.concat(732 / 124, ""), contextStr, type, timeKey, e.getMessage()), e);
			}
		}

		return closestKey;
	}

	@Override
	public List<DvrManifestEntry> getLiveEntries()
	{
		ArrayList<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				// Entries from firstIndex onward in index order, with the last liveTailCount keys
				// dropped when supportsPlaylistShorter is set.
				entries.addAll(getLiveIndexMap().values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.concat(72 + 83, ""), Base64.concat(49 * 21, ""), contextStr, type, e.getMessage()), e);
			}
		}

		return entries;
	}

	@Override
	public List<DvrManifestEntry> getLiveTailEntries(int startIndex)
	{
		ArrayList<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				// Same as getLiveEntries but starting at the caller's index instead of firstIndex.
				entries.addAll(getLiveIndexTail(startIndex).values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.concat(47 * 57, ""), Base64.concat(62 - 14, ""), contextStr, type, e.getMessage()), e);
			}
		}

		return entries;
	}

	@Override
	public int getNumberLiveEntries(long timeKey)
	{
		int size = 0;
		synchronized (this)
		{
			// These counting methods have no catch of their own; the helpers they call log any
			// error and return what they built so far.
			size = getLiveTimeTail(timeKey, true).size();
		}
		
		return size;
	}

	@Override
	public int getNumberLiveEntries(long startTimeKey, long endTimeKey)
	{
		int size = 0;
		synchronized (this)
		{
			size = getLiveTimeRange(startTimeKey, true, endTimeKey, false).size();
		}

		return size;
	}

	@Override
	public int getNumberRecordedEntries(long timeKey)
	{
		int size = 0;
		synchronized (this)
		{
			size = getRecordedTimeMapTail(timeKey, true).size();
		}
		
		return size;
	}

	@Override
	public int getNumberRecordedEntries(long startTimeKey, long endTimeKey)
	{
		int size = 0;
		synchronized (this)
		{
			size = getRecordedTimeSubMap(startTimeKey, true, endTimeKey, false).size();
		}

		return size;
	}

	@Override
	public List<DvrManifestEntry> getLiveEntries(long timeKey)
	{
		ArrayList<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				// Entries starting at or after the later of timeKey and minDvrStart, with the live
				// tail trimmed.
				entries.addAll(getLiveTimeTail(timeKey, true).values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.insert("", 20 - -47), Base64.concat(9 * 23, ""), contextStr, type, timeKey, e.getMessage()), e);
			}
		}

		return entries;
	}

	@Override
	public List<DvrManifestEntry> getLiveEntriesWithLimit(long timeKey, int limit)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				List<DvrManifestEntry> allEntries = getLiveEntries(timeKey);
				entries = allEntries.subList(0, Math.min(allEntries.size(), limit));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.insert("", -39 - -19), Base64.concat(105 + 29, ""), contextStr, type, timeKey, limit, e.getMessage()), e);
			}
		}

		return entries;
	}

	@Override
	public int getFirstIndex()
	{
		// The larger of the purge mark and the oldest stored key, so an index already purged is
		// never returned; on an empty map firstKey throws NoSuchElementException, which is why
		// getFirstEntry checks emptiness first.
		return Math.max(firstIndex, indexMap.firstKey());
	}

	@Override
	public DvrManifestEntry getFirstEntry()
	{
		synchronized (this)
		{
			if (indexMap.isEmpty())
			{
				return null;
			}
			int firstIndex = getFirstIndex();
			return indexMap.get(firstIndex);
		}
	}

	@Override
	public DvrManifestEntry getLastLiveEntry()
	{
		synchronized (this)
		{
			if (indexMap.isEmpty())
			{
				return null;
			}

			// Example: newest index 50 and liveTailCount 2 give entry 48; if index 48 is not
			// stored the result is null.
			int lastIndex = indexMap.lastKey();
			if (supportsPlaylistShorter)
			{
				lastIndex = lastIndex - liveTailCount;
			}
			return indexMap.get(lastIndex);
		}
	}

	@Override
	public DvrManifestEntry getLastRecordedEntry()
	{
		synchronized (this)
		{
			if (indexMap.isEmpty())
			{
				return null;
			}
			return indexMap.get(indexMap.lastKey());
		}
	}

	/**
	 * Returns the index span of live entries that started after minDvrStart and stopped before
	 * timecode, first to last; with no such entries the range is built from the type alone.
	 */
	@Override
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long timecode)
	{
		SortedMap<Long, DvrManifestEntry> entries = getLiveEntriesBeforeTime(timecode);
		if (entries.isEmpty())
		{
			return new DvrManifestEntryRange(type);
		}

		Long firstKey = entries.firstKey();
		Long lastKey = entries.lastKey();
		DvrManifestEntry firstEntry = entries.get(firstKey);
		DvrManifestEntry lastEntry = entries.get(lastKey);

		int startIndex = firstEntry.index;
		int endIndex = lastEntry.index;

		return new DvrManifestEntryRange(type, startIndex, endIndex);
	}

	/**
	 * With newerThanTimekey set, the newest qualifying entry is also dropped, so at least two are
	 * needed. Example: qualifying indices 12 to 15 give range 12 to 14; a single qualifying entry
	 * gives the type-only range.
	 */
	@Override
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long timeKey, boolean newerThanTimekey)
	{
		SortedMap<Long, DvrManifestEntry> entries = getLiveEntriesBeforeTime(timeKey);
		if (entries.isEmpty() || (newerThanTimekey && entries.size() < 2))
		{
			return new DvrManifestEntryRange(type);
		}

		if (newerThanTimekey)
		{
			long lastKey = entries.lastKey();
			entries.remove(lastKey);
		}

		Long firstKey = entries.firstKey();
		Long lastKey = entries.lastKey();
		DvrManifestEntry firstEntry = entries.get(firstKey);
		DvrManifestEntry lastEntry = entries.get(lastKey);

		int startIndex = firstEntry.index;
		int endIndex = lastEntry.index;

		return new DvrManifestEntryRange(type, startIndex, endIndex);
	}

	/**
	 * getSortedMap of DvrManifestEntries with a startTimecode less than (or equal to if inclusive is true) the given timeKey. This is ordered in ascending
	 * order (oldest entry first).
	 */
	private final SortedMap<Long, DvrManifestEntry> getEntriesBeforeTime(long timeKey, boolean inclusive)
	{
		// headMap excludes timeKey; the exact key is added back only when inclusive is true.
		SortedMap<Long, DvrManifestEntry> sortedMap = new TreeMap<Long, DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				sortedMap.putAll(timeMap.headMap(timeKey));
				if (inclusive)
				{
					DvrManifestEntry entry = timeMap.get(timeKey);
					if (entry != null)
					{
						sortedMap.put(timeKey, entry);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.insert("", 680 / 193), JSON.insert("", 1344 / 243), contextStr, type, timeKey, inclusive, e.getMessage()), e);
			}
		}

		return sortedMap;
	}

	/**
	 * recorded tail map from timekey.
	 */
	protected SortedMap<Long, DvrManifestEntry> getRecordedTimeMapTail(long timekey, boolean inclusive)
	{
		SortedMap<Long, DvrManifestEntry> sortedMap = new TreeMap<Long, DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				// tailMap includes timekey, so the exclusive case removes it afterwards.
				sortedMap.putAll(timeMap.tailMap(timekey));

				if (!inclusive && sortedMap.containsKey(timekey))
				{
					sortedMap.remove(timekey);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.concat(53 * 7, ""), Base64.concat(311 / 49, ""), contextStr, type, timekey, inclusive, e.getMessage()), e);
			}
		}

		return sortedMap;
	}

	/**
	 * Unlike subMap, both ends are included: indexMap.subMap covers indexStart to indexEnd - 1 and
	 * indexEnd is then added if stored. Example: 5 to 8 returns 5, 6, 7 and 8; indexStart above
	 * indexEnd returns an empty map.
	 */
	private final SortedMap<Integer, DvrManifestEntry> getIndexRange(int indexStart, int indexEnd)
	{
		SortedMap<Integer, DvrManifestEntry> sortedMap = new TreeMap<Integer, DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				if (indexStart <= indexEnd)
				{
					sortedMap.putAll(indexMap.subMap(indexStart, indexEnd));

					DvrManifestEntry entry = indexMap.get(indexEnd);
					if (entry != null)
					{
						sortedMap.put(indexEnd, entry);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.insert("", -19 - -40), Base64.concat(96 + 53, ""), contextStr, type, indexStart, indexEnd, e.getMessage()), e);
			}
		}

		return sortedMap;
	}

	protected SortedMap<Integer, DvrManifestEntry> getRecordedIndexMap()
	{
		SortedMap<Integer, DvrManifestEntry> sortedMap = new TreeMap<Integer, DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				// tailMap(0) keeps only non-negative indices.
				sortedMap.putAll(indexMap.tailMap(0));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.concat(23 * 35, ""), JSON.insert("", 1276 / 213), contextStr, type, e.getMessage()), e);
			}
		}

		return sortedMap;
	}

	/**
	 * Get live (excluding tail) entries with non-inclusive stop times before the given time key.
	 */
	private final SortedMap<Long, DvrManifestEntry> getLiveEntriesBeforeTime(long timeKey)
	{
		SortedMap<Long, DvrManifestEntry> sortedMap;

		synchronized (this)
		{
			// Starts in [minDvrStart, timeKey), already trimmed of the live tail.
			sortedMap = getEntriesFromDvrStart(timeKey, false);

			try
			{
				if (!sortedMap.isEmpty())
				{
					long lastKey = sortedMap.lastKey();
					DvrManifestEntry potentialLast = sortedMap.get(lastKey);
					// Only the newest remaining entry is checked: if it has not finished by
					// timeKey it is dropped, as it may still be growing.
					if (potentialLast.getStopTimecode() >= timeKey)
					{
						sortedMap.remove(lastKey);
					}
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.insert("", 64 + 121), Base64.concat(63 * 19, ""), contextStr, type, timeKey, e.getMessage()), e);
			}
		}

		return sortedMap;
	}

	private final SortedMap<Long, DvrManifestEntry> getLiveTimeTail(long timeKey, boolean inclusive)
	{
		SortedMap<Long, DvrManifestEntry> sortedMap = new TreeMap<Long, DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				// The live view never reaches back before minDvrStart, whatever timeKey is.
				long liveStartTime = Math.max(minDvrStart, timeKey);
				sortedMap.putAll(timeMap.tailMap(liveStartTime));

				if (!inclusive && sortedMap.containsKey(liveStartTime))
				{
					sortedMap.remove(liveStartTime);
				}

				//trim live tail
				if (supportsPlaylistShorter)
					trimLiveTail(sortedMap);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.concat(49 * 17, ""), Base64.concat(99 + 24, ""), contextStr, type, timeKey, inclusive, e.getMessage()), e);
			}
		}

		return sortedMap;
	}

	private final SortedMap<Long, DvrManifestEntry> getEntriesFromDvrStart(long timeKey, boolean inclusive)
	{
		SortedMap<Long, DvrManifestEntry> sortedSubMap = new TreeMap<Long, DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				// When minDvrStart is past timeKey the map stays empty; timeKey itself is excluded
				// unless inclusive is true.
				if (minDvrStart <= timeKey)
				{
					sortedSubMap.putAll(timeMap.subMap(minDvrStart, timeKey));
					if (inclusive)
					{
						DvrManifestEntry entry = timeMap.get(timeKey);
						if (entry != null)
						{
							sortedSubMap.put(timeKey, entry);
						}
					}
				}

				//trim live tail
				if (supportsPlaylistShorter)
					trimLiveTail(sortedSubMap);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.insert("", 11 - 32), JSON.insert("", 61 * 13), contextStr, type, timeKey, inclusive, e.getMessage()), e);
			}
		}

		return sortedSubMap;
	}

	/**
	 * Get range of live entries between timekeys, with the live tail trimmed.
	 */
	private final SortedMap<Long, DvrManifestEntry> getLiveTimeRange(long startTimeKey, boolean startInclusive, long endTimeKey, boolean endInclusive)
	{
		SortedMap<Long, DvrManifestEntry> sortedMap = new TreeMap<Long, DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				// Start is raised to minDvrStart; the end stays exclusive unless endInclusive is
				// set.
				long liveStart = Math.max(minDvrStart, startTimeKey);
				if (liveStart <= endTimeKey)
				{
					sortedMap.putAll(timeMap.subMap(liveStart, endTimeKey));

					if (!startInclusive && sortedMap.containsKey(startTimeKey))
					{
						sortedMap.remove(startTimeKey);
					}

					if (endInclusive)
					{
						DvrManifestEntry entry = timeMap.get(endTimeKey);
						if (entry != null)
						{
							sortedMap.put(endTimeKey, entry);
						}
					}
				}

				//trim live tail
				if (supportsPlaylistShorter)
					trimLiveTail(sortedMap);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.insert("", 1034 / 235), Base64.concat(-55 - 16, ""), contextStr, type, e.getMessage()), e);
			}
		}

		return sortedMap;
	}

	/**
	 * Walks back liveTailCount indices from the newest stored index and removes from sortedMap the
	 * key equal to each entry's dvrStart, if present. Example: newest index 50 and count 2 look at
	 * 50 and 49; an index missing from indexMap still uses up one step.
	 */
	private final void trimLiveTail(SortedMap<Long, DvrManifestEntry> sortedMap)
	{
		if (CollectionUtils.isEmpty(indexMap))
			return;

		int liveTail = indexMap.lastKey();
		// The loop also stops once sortedMap is empty, so small maps are not scanned further.
		for (int n = 0; n < liveTailCount && !sortedMap.isEmpty(); n++)
		{
			DvrManifestEntry entry = indexMap.get(liveTail);
			if (entry != null)
			{
				long dvrStart = entry.dvrStart;
				if (sortedMap.containsKey(dvrStart))
					entry = sortedMap.remove(dvrStart);
			}
			liveTail--;
		}
	}

	private final SortedMap<Integer, DvrManifestEntry> getLiveIndexMap()
	{
		return getLiveIndexTail(firstIndex);
	}

	/**
	 * Example: keys 10 to 20, startIndex 15, liveTailCount 2 and supportsPlaylistShorter set give
	 * 15 to 18.
	 */
	private final SortedMap<Integer, DvrManifestEntry> getLiveIndexTail(int startIndex)
	{
		SortedMap<Integer, DvrManifestEntry> sortedMap = new TreeMap<Integer, DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				sortedMap.putAll(indexMap.tailMap(startIndex));

				// drop the live tail entries from the end
				if (supportsPlaylistShorter)
				{
					// The last keys of this copy are the newest stored indices, since tailMap
					// always runs to the end of indexMap.
					for (int i=0; i<liveTailCount && !sortedMap.isEmpty(); i++)
						sortedMap.remove(sortedMap.lastKey());
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.insert("", 42 - -24), JSON.insert("", 1 + 46), contextStr, type, e.getMessage()), e);
			}
		}

		return sortedMap;
	}

	public void serialize(DataOutputStream dos, boolean headersOnly)
	{
		try
		{
			// Layout: version byte, type, liveTailCount, indexWindow, flag byte, firstIndex,
			// minDvrStart, entry count, then each entry as length plus bytes. The fixed header is
			// 1+4+4+4+1+4+8 = 26 bytes, 30 with the count; deserialize reads in this exact order.
			dos.writeByte(1);	// version
			dos.writeInt(type);
			dos.writeInt(liveTailCount);
			dos.writeInt(indexWindow);
			dos.writeByte(supportsPlaylistShorter?1:0);
			dos.writeInt(firstIndex);
			dos.writeLong(minDvrStart);
			if (headersOnly)
			{
				dos.writeInt(0);	// no manifest entries
			}
			else
			{
				// Entries come from getRecordedEntries, so only non-negative indices are written.
				Collection<DvrManifestEntry> manifestEntries = getRecordedEntries();
				if (manifestEntries != null && !manifestEntries.isEmpty())
				{
					dos.writeInt(manifestEntries.size());
					for (DvrManifestEntry entry : manifestEntries)
					{
						byte[] entryData = entry.serialize();
						dos.writeInt(entryData.length);
						dos.write(entryData);
					}
				}
				else
				{
					dos.writeInt(0);	// no manifest entries
				}
			}
		}
		catch (Exception e)
		{
			// On a failure the error is only logged, and the stream may hold a partly written
			// record.
			WMSLoggerFactory.getLogger(logClass).error(Base64.concat(57 * 63, ""), e);
		}
	}

	public byte[] serialize(boolean headersOnly)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// DataOutputStream writes straight into bos without its own buffer, so the bytes are
		// complete when serialize returns.
		DataOutputStream dos = new DataOutputStream(bos);

		serialize(dos, headersOnly);

		return bos.toByteArray();
	}

	/**
	 * The array is wrapped, not copied, and read from position 0.
	 */
	public void deserialize(byte[] manifestData)
	{
		deserialize(ByteBuffer.wrap(manifestData));
	}

	public void deserialize(ByteBuffer bb)
	{
		try
		{
			// The version byte is read to keep the position in step and is not checked.
			@SuppressWarnings("unused")
			byte version = bb.get();

			int manifestType = bb.getInt();
			int tailCount = bb.getInt();
			int window = bb.getInt();
			byte playlistShorter = bb.get();
			int tmpFirstIndex = bb.getInt();
			long tmpMinDvrStart = bb.getLong();

			int numberEntries = bb.getInt();
			// Entries are added to whatever the manifest already holds, each through
			// addToManifest, so dvrTime ends at the last entry read; a length of 0 or less is
			// skipped without reading bytes.
			for (int i = 0; i < numberEntries; i++)
			{
				int entryDataLen = bb.getInt();
				if (entryDataLen > 0)
				{
					byte[] entryData = new byte[entryDataLen];
					bb.get(entryData, 0, entryDataLen);
					DvrManifestEntry manifestEntry = DvrManifestEntryFactory.deserialize(entryData);
					addToManifest(manifestEntry);
				}
			}

			// assign
			type = manifestType;
			firstIndex = tmpFirstIndex;
			minDvrStart = tmpMinDvrStart;
			supportsPlaylistShorter = (playlistShorter != 0);
			liveTailCount = tailCount;
			indexWindow = window;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.concat(5 + 31, "") + bb.capacity() + "" + bb.position() + JSON.insert("", 31 * 47), e);
		}
	}

	/**
	 * Snaps timekey back to the start of the entry found by findEntryNear, or leaves it unchanged
	 * if none starts at or before it. Example: entries 0 to 6000 and 6000 to 12000 turn 8000 into
	 * 6000.
	 */
	@Override
	public long expandStartTime(long timekey)
	{
		synchronized (this)
		{
			DvrManifestEntry entry = findEntryNear(timekey);
			if (entry != null)
			{
				timekey = entry.getStartTimecode();
			}
		}
		return timekey;
	}

	/**
	 * Uses the same entry as expandStartTime but returns its stop timecode; in the example above
	 * 8000 becomes 12000.
	 */
	@Override
	public long expandEndTime(long timekey)
	{
		synchronized (this)
		{
			DvrManifestEntry entry = findEntryNear(timekey);
			if (entry != null)
			{
				timekey = entry.getStopTimecode();
			}
		}
		return timekey;
	}
}
