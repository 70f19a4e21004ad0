package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// The renditions of a Smooth Streaming live playlist (by bitrate, in order) and its audio source
public class SmoothStreamingLivePlaylist
{
	/**
	 * Keyed by bitrate string. bitrates holds the same keys in the order they were first added,
	 * and an entry's index is its position in that list.
	 */
	private Map<String, SmoothStreamingLivePlaylistEntry> entries = new HashMap<String, SmoothStreamingLivePlaylistEntry>();
	private List<String> bitrates = new ArrayList<String>();
	private String audioStreamName = null;
	private String audioBitrate = null;
	private int entryBitrateTotal = 0;
	private int entryBitrateAudio = 0;
	private int entryBitrateVideo = 0;
	private int entryType = 0;

	public boolean contains(String bitrate)
	{
		return this.entries.containsKey(bitrate);
	}

	public void put(String bitrate, SmoothStreamingLivePlaylistEntry entry)
	{
		// A bitrate already present keeps its old position; only a new bitrate is appended, so
		// indexes of existing entries never shift.
		if (!this.entries.containsKey(bitrate))
			this.bitrates.add(bitrate);
		// The index is set before storing, so every stored entry matches its slot in bitrates.
		entry.setIndex(this.bitrates.indexOf(bitrate));
		this.entries.put(bitrate, entry);
	}

	public SmoothStreamingLivePlaylistEntry get(String bitrate)
	{
		return this.entries.get(bitrate);
	}

	public SmoothStreamingLivePlaylistEntry get(int index)
	{
		// An index outside 0..size-1 returns null rather than throwing.
		return index >= 0 && index < this.bitrates.size() ? this.entries.get(this.bitrates.get(index)) : null;
	}

	public List<String> getBitrates()
	{
		// Returns the live list, not a copy; changing it breaks the pairing with entries and the
		// stored indexes.
		return this.bitrates;
	}

	public List<String> getStreamNames()
	{
		List<String> names = new ArrayList<String>();
		for (String bitrate : this.bitrates)
			names.add(this.entries.get(bitrate).getStreamName());
		return names;
	}

	// renames entries' bitrate keys (old to new), keeping their order
	public void remapBitrates(Map<String, String> translation)
	{
		Map<String, SmoothStreamingLivePlaylistEntry> newEntries = new HashMap<String, SmoothStreamingLivePlaylistEntry>();
		List<String> newBitrates = new ArrayList<String>();
		for (String bitrate : this.bitrates)
		{
			String newBitrate = translation.containsKey(bitrate) ? translation.get(bitrate) : bitrate;
			SmoothStreamingLivePlaylistEntry entry = this.entries.get(bitrate);
			entry.setBitrate(newBitrate);
			newEntries.put(newBitrate, entry);
			newBitrates.add(newBitrate);
		}
		this.entries = newEntries;
		this.bitrates = newBitrates;
	}

	public String getAudioStreamName()
	{
		return this.audioStreamName;
	}

	public void setAudioStreamName(String audioStreamName)
	{
		this.audioStreamName = audioStreamName;
	}

	public String getAudioBitrate()
	{
		return this.audioBitrate;
	}

	public void setAudioBitrate(String audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public int getEntryBitrateTotal()
	{
		return this.entryBitrateTotal;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public int getEntryBitrateAudio()
	{
		return this.entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public int getEntryBitrateVideo()
	{
		return this.entryBitrateVideo;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public int getEntryType()
	{
		return this.entryType;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}
}
