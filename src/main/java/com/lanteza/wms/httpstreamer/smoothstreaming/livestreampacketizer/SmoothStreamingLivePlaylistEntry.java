package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

// One rendition of a Smooth Streaming live playlist
public class SmoothStreamingLivePlaylistEntry
{
	/**
	 * Set by SmoothStreamingLivePlaylist.put to the bitrate's position in that playlist; stays 0
	 * until the entry is put.
	 */
	private int index = 0;
	/**
	 * The key this entry is stored under in its playlist; remapBitrates rewrites it.
	 * playlistBitrate and bitrateNum are separate values, and nothing here keeps them in step.
	 */
	private String bitrate = null;
	private String playlistBitrate = null;
	private String streamName = null;
	private String streamExt = null;
	private int bitrateNum = 0;
	private int entryBitrateTotal = 0;
	private int entryBitrateAudio = 0;
	private int entryBitrateVideo = 0;
	private int entryType = 0;

	public int getIndex()
	{
		return this.index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public String getBitrate()
	{
		return this.bitrate;
	}

	public void setBitrate(String bitrate)
	{
		this.bitrate = bitrate;
	}

	public String getPlaylistBitrate()
	{
		return this.playlistBitrate;
	}

	public void setPlaylistBitrate(String playlistBitrate)
	{
		this.playlistBitrate = playlistBitrate;
	}

	public String getStreamName()
	{
		return this.streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamExt()
	{
		return this.streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public int getBitrateNum()
	{
		return this.bitrateNum;
	}

	public void setBitrateNum(int bitrateNum)
	{
		this.bitrateNum = bitrateNum;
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
