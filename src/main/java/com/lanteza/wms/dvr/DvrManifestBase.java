package com.lanteza.wms.dvr;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A DVR manifest kept as one channel manifest per entry type.
 */
public abstract class DvrManifestBase implements IDvrManifest
{
	/**
	 * The channel types every manifest starts with. 999 holds codec entries, 0 holds onMetadata
	 * entries and 998 is the time map; only 8, 9 and 18 are built as media channels.
	 */
	public static final int[] CHANNEL_TYPES = {8, 9, 18, 0, 999, 998};

	/**
	 * A TreeMap keeps channels in ascending type order, so serialize writes them as 0, 8, 9, 18,
	 * 998, 999 whatever order they were added in.
	 */
	protected final Map<Integer, DvrChannelManifest> channels = new TreeMap<Integer, DvrChannelManifest>();
	protected String contextStr = "";
	protected boolean refreshDisabled = false;
	protected int indexWindow = 10;
	protected int liveTailCount = 2;

	public DvrManifestBase()
	{
		// This runs the overridable createChannel before any subclass field initializers, so a
		// subclass override sees its own fields unset here. Channels get this class's defaults: an
		// index window of 10 and a live tail of 2.
		initialize();
	}

	@Override
	public synchronized void initialize()
	{
		channels.clear();
		for (int type : CHANNEL_TYPES)
			channels.put(type, createChannel(type));
	}

	protected DvrChannelManifest createChannel(int type)
	{
		// Type 998 always gets a DvrTimeMap, which getTimeMap relies on. Only 8, 9 and 18 are
		// flagged as media; any other type gets a plain non-media channel.
		DvrChannelManifest ch = type == 998 ? new DvrTimeMap() : new DvrChannelManifest(type, type == 8 || type == 9 || type == 18, indexWindow, liveTailCount);
		// New channels take the current context string, so channels created later by
		// getManifestChannel log with the same context.
		ch.setContextStr(contextStr);
		return ch;
	}

	@Override
	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
		for (DvrChannelManifest ch : channels.values())
			ch.setContextStr(contextStr);
	}

	/**
	 * While disabled the manifest is being refreshed from storage and should not be rebuilt by others.
	 */
	public void disableManifestRefresh(boolean disable)
	{
		this.refreshDisabled = disable;
	}

	public boolean isManifestRefreshDisabled()
	{
		return refreshDisabled;
	}

	/**
	 * Creates the channel on first use for any type, so callers never get null back. An unknown
	 * type adds a channel, and that channel is then written by serialize.
	 */
	@Override
	public synchronized DvrChannelManifest getManifestChannel(int type)
	{
		DvrChannelManifest ch = channels.get(type);
		if (ch == null)
			channels.put(type, ch = createChannel(type));
		return ch;
	}

	@Override
	public IDvrTimeMap getTimeMap()
	{
		// The cast holds because createChannel always builds channel 998 as a DvrTimeMap.
		return (IDvrTimeMap)getManifestChannel(998);
	}

	@Override
	public long getDvrTime(int type)
	{
		return getManifestChannel(type).getDvrTime();
	}

	@Override
	public void add(DvrManifestEntry entry)
	{
		// Null entries are skipped. Each entry goes to the channel named by its own type.
		if (entry != null)
			getManifestChannel(entry.getType()).addToManifest(entry);
	}

	@Override
	public void addToManifest(List<DvrManifestEntry> entries)
	{
		if (entries == null)
			return;
		for (DvrManifestEntry entry : entries)
			add(entry);
	}

	@Override
	public void importManifest(IDvrManifest manifest, boolean replace)
	{
		if (manifest == null)
			return;
		// Without replace, the imported entries are added on top of what this manifest already
		// holds.
		if (replace)
			initialize();
		// Only the CHANNEL_TYPES channels are copied, so channels of other types in the source are
		// left out.
		for (int type : CHANNEL_TYPES)
			addToManifest(manifest.getRecordedEntries(type));
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntries(int type)
	{
		return getManifestChannel(type).getRecordedEntries();
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntries(int type, long timeKey)
	{
		return getManifestChannel(type).getRecordedEntries(timeKey);
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime, long endTime)
	{
		return getManifestChannel(type).getRecordedEntries(startTime, endTime);
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long timeKey, int limit)
	{
		return getManifestChannel(type).getRecordedEntriesWithLimit(timeKey, limit);
	}

	@Override
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index)
	{
		return getManifestChannel(type).getRecordedEntryByIndex(index);
	}

	@Override
	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long timeKey)
	{
		return getManifestChannel(type).getRecordedEntryByTimeKey(timeKey);
	}

	@Override
	public DvrManifestEntry getFirstEntry(int type)
	{
		return getManifestChannel(type).getFirstEntry();
	}

	@Override
	public DvrManifestEntry getLastRecordedEntry(int type)
	{
		return getManifestChannel(type).getLastRecordedEntry();
	}

	@Override
	public List<DvrManifestEntry> getLiveEntries(int type, long timeKey)
	{
		return getManifestChannel(type).getLiveEntries(timeKey);
	}

	@Override
	public int getNumberLiveEntries(int type, long timeKey)
	{
		return getManifestChannel(type).getNumberLiveEntries(timeKey);
	}

	@Override
	public int getNumberRecordedEntries(int type, long startTime, long endTime)
	{
		return getManifestChannel(type).getNumberRecordedEntries(startTime, endTime);
	}

	@Override
	public long getClosestStartTime(int type, long timeKey)
	{
		return getManifestChannel(type).getClosestStartTime(timeKey);
	}

	@Override
	public long expandStartTime(int type, long timeKey)
	{
		return getManifestChannel(type).expandStartTime(timeKey);
	}

	@Override
	public long expandEndTime(int type, long timeKey)
	{
		return getManifestChannel(type).expandEndTime(timeKey);
	}

	/**
	 * The entry of the given channel in force at the time: the last one starting at or before it, else the first.
	 */
	protected DvrManifestEntry getEntryInForce(int type, long time)
	{
		DvrChannelManifest ch = getManifestChannel(type);
		// With no entry starting at or before the time (for example, a time before the first
		// entry), this falls back to the first entry. The result is null only when the channel is
		// empty.
		DvrManifestEntry entry = ch.getRecordedEntryStartingBeforeTime(time, true);
		return entry != null ? entry : ch.getFirstEntry();
	}

	@Override
	public DvrManifestCodecEntry getCodecEntryForTime(long time)
	{
		// The cast assumes channel 999 holds only codec entries.
		return (DvrManifestCodecEntry)getEntryInForce(999, time);
	}

	@Override
	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long time)
	{
		return (DvrManifestOnMetadataEntry)getEntryInForce(0, time);
	}

	/**
	 * For each media channel (audio, video, data) the entries that end at or before the given DVR time; for the
	 * state channels (onMetadata, codec, time map) the entries before the one in force at that time.
	 */
	@Override
	public DvrManifestEntryRangeGroup getEntriesToPurge(long startTime)
	{
		DvrManifestEntryRangeGroup group = new DvrManifestEntryRangeGroup();
		for (int type : CHANNEL_TYPES)
		{
			boolean media = type == 8 || type == 9 || type == 18;
			int first = -1;
			int last = -1;
			int previous = -1;
			for (DvrManifestEntry entry : getRecordedEntries(type))
			{
				// The loop assumes entries are in time order and stops at the first one that is
				// too late. A media entry qualifies only once it has ended (stop <= startTime); a
				// state entry qualifies once it has started.
				if (media ? entry.getStopTimecode() > startTime : entry.getStartTimecode() > startTime)
					break;
				if (media)
				{
					if (first < 0)
						first = entry.getIndex();
					last = entry.getIndex();
				}
				else
				{
					// A state entry is purged only after a later qualifying entry is seen, so the
					// entry in force is kept. Example: starts 0, 100, 200 with startTime 150
					// purges the entry at 0 and keeps the one at 100.
					if (previous >= 0)
					{
						if (first < 0)
							first = previous;
						last = previous;
					}
					previous = entry.getIndex();
				}
			}
			// The range is first..last by index, which assumes indexes rise along with time. A
			// channel with nothing to purge adds no range.
			if (first >= 0)
				group.addRange(new DvrManifestEntryRange(type, first, last));
		}
		return group;
	}

	@Override
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup rangeGroup)
	{
		// A null group gives an empty list, never null.
		List<DvrManifestEntry> removed = new ArrayList<DvrManifestEntry>();
		if (rangeGroup == null)
			return removed;
		for (DvrManifestEntryRange range : rangeGroup.ranges)
			removed.addAll(getManifestChannel(range.getType()).remove(range));
		return removed;
	}

	@Override
	public synchronized byte[] serialize(boolean headersOnly)
	{
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			// Layout: an int channel count, then for each channel an int length followed by that
			// channel's bytes.
			dos.writeInt(channels.size());
			for (DvrChannelManifest ch : channels.values())
			{
				byte[] data = ch.serialize(headersOnly);
				dos.writeInt(data.length);
				dos.write(data);
			}
			dos.flush();
			return bos.toByteArray();
		}
		catch (Exception e)
		{
			// Any failure returns an empty array instead of throwing, so callers must treat an
			// empty result as failure.
			return new byte[0];
		}
	}

	@Override
	public synchronized void deserialize(byte[] data)
	{
		// Reads the layout written by serialize. Channels that are not in the data are kept, not
		// cleared. Short or malformed data makes ByteBuffer throw BufferUnderflowException.
		ByteBuffer bb = ByteBuffer.wrap(data);
		int count = bb.getInt();
		for (int i = 0; i < count; i++)
		{
			byte[] chData = new byte[bb.getInt()];
			bb.get(chData);
			// The channel type is the int that follows the first byte of each channel block.
			int type = ByteBuffer.wrap(chData, 1, 4).getInt();
			// The channel class is chosen by type, so block 998 is rebuilt as a DvrTimeMap.
			DvrChannelManifest ch = createChannel(type);
			ch.deserialize(chData);
			channels.put(type, ch);
		}
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append('[');
		for (DvrChannelManifest ch : channels.values())
			sb.append(ch.getType()).append(':').append(ch.getRecordedEntries().size()).append(' ');
		return sb.append(']').toString();
	}
}
