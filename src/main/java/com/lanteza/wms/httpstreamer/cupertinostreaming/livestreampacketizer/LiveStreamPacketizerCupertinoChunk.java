package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import java.util.ArrayList;
import java.util.List;

// One HLS media chunk: the MPEG-TS blocks, its timing, counts and encryption settings
public class LiveStreamPacketizerCupertinoChunk
{
	private int chunkIndex = 0;
	/**
	 * -1 means no time based index is set; getChunkIndexForPlaylist then falls back to chunkIndex.
	 */
	private long chunkIndexByTime = -1;
	private long startTimecode = -1;
	private long duration = 0;
	/**
	 * 0 means unset. The chunker treats any value of 0 or less as STREAMMODE_TS and writes the
	 * mode it used back here.
	 */
	private int streamMode = 0;
	private boolean fillSuccessful = true;
	private boolean cacheable = true;
	private boolean newCodecInfo = false;
	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;
	private long dataSize = 0;
	/**
	 * -1 means no timecode yet. A negative timecode never stays as the first one, because the next
	 * call overwrites it.
	 */
	private long firstAudioTimecode = -1;
	private long lastAudioTimecode = -1;
	private long firstVideoTimecode = -1;
	private long lastVideoTimecode = -1;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private List<LiveStreamingCupertinoBlock> blockList = new ArrayList<LiveStreamingCupertinoBlock>();

	/**
	 * 0 is the same value as CupertinoEncInfo.ENCMETHOD_NONE.
	 */
	private int encMethod = 0;
	private byte[] encIVBytes = null;
	private String encKeyFormat = null;
	private String encKeyFormatVersion = null;
	private String encPlayReadyHeader = null;
	private String encUrl = null;
	private byte[] encRepeaterBytes = null;

	public LiveStreamPacketizerCupertinoChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	/**
	 * Blocks stay in the order they are added. The chunker adds the header first, then ID3 data,
	 * then media.
	 */
	public void addBlock(byte[] buffer, int offset, int len)
	{
		this.blockList.add(new LiveStreamingCupertinoBlock(buffer, offset, len));
	}

	/**
	 * Returns the live list, not a copy, so changes by the caller change this chunk.
	 */
	public List<LiveStreamingCupertinoBlock> getBlockList()
	{
		return this.blockList;
	}

	public int getBlockCount()
	{
		return this.blockList.size();
	}

	/**
	 * Counts the bytes actually held, headers included, summed over the blocks on each call. This
	 * differs from getDataSize, which counts only the source media lengths passed to incDataSize;
	 * the chunker passes 0 for headers.
	 */
	public int getSize()
	{
		int size = 0;
		for (LiveStreamingCupertinoBlock block : this.blockList)
			size += block.getLen();
		return size;
	}

	public void incDataSize(long len)
	{
		this.dataSize += len;
	}

	public long getDataSize()
	{
		return this.dataSize;
	}

	public void newAudioTimecode(long timecode)
	{
		if (this.firstAudioTimecode < 0)
			this.firstAudioTimecode = timecode;
		this.lastAudioTimecode = timecode;
	}

	public void newVideoTimecode(long timecode)
	{
		if (this.firstVideoTimecode < 0)
			this.firstVideoTimecode = timecode;
		this.lastVideoTimecode = timecode;
	}

	public int getChunkIndex()
	{
		return this.chunkIndex;
	}

	public long getChunkIndexByTime()
	{
		return this.chunkIndexByTime;
	}

	public void setChunkIndexByTime(long chunkIndexByTime)
	{
		this.chunkIndexByTime = chunkIndexByTime;
	}

	// the index a playlist names: the time based index when one is set
	public long getChunkIndexForPlaylist()
	{
		return this.chunkIndexByTime >= 0 ? this.chunkIndexByTime : this.chunkIndex;
	}

	public long getStartTimecode()
	{
		return this.startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getDuration()
	{
		return this.duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public int getStreamMode()
	{
		return this.streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public boolean isFillSuccessful()
	{
		return this.fillSuccessful;
	}

	public void setFillSuccessful(boolean fillSuccessful)
	{
		this.fillSuccessful = fillSuccessful;
	}

	public boolean isCacheable()
	{
		return this.cacheable;
	}

	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}

	public boolean isNewCodecInfo()
	{
		return this.newCodecInfo;
	}

	public void setNewCodecInfo(boolean newCodecInfo)
	{
		this.newCodecInfo = newCodecInfo;
	}

	public void incAudioCount()
	{
		this.audioCount++;
	}

	/**
	 * Replaces the running count that incAudioCount builds.
	 */
	public void setAudioCount(int audioCount)
	{
		this.audioCount = audioCount;
	}

	public int getAudioCount()
	{
		return this.audioCount;
	}

	public void incVideoCount()
	{
		this.videoCount++;
	}

	public int getVideoCount()
	{
		return this.videoCount;
	}

	public void incVideoKeyCount()
	{
		this.videoKeyCount++;
	}

	public int getVideoKeyCount()
	{
		return this.videoKeyCount;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return this.codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return this.codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public int getEncMethod()
	{
		return this.encMethod;
	}

	public void setEncMethod(int encMethod)
	{
		this.encMethod = encMethod;
	}

	public byte[] getEncIVBytes()
	{
		return this.encIVBytes;
	}

	public void setEncIVBytes(byte[] encIVBytes)
	{
		this.encIVBytes = encIVBytes;
	}

	public String getEncKeyFormat()
	{
		return this.encKeyFormat;
	}

	public void setEncKeyFormat(String encKeyFormat)
	{
		this.encKeyFormat = encKeyFormat;
	}

	public String getEncKeyFormatVersion()
	{
		return this.encKeyFormatVersion;
	}

	public void setEncKeyFormatVersion(String encKeyFormatVersion)
	{
		this.encKeyFormatVersion = encKeyFormatVersion;
	}

	public String getEncPlayReadyHeader()
	{
		return this.encPlayReadyHeader;
	}

	public void setEncPlayReadyHeader(String encPlayReadyHeader)
	{
		this.encPlayReadyHeader = encPlayReadyHeader;
	}

	public String getEncUrl()
	{
		return this.encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return this.encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}
}
