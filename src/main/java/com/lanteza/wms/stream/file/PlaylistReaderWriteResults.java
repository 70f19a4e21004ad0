package com.lanteza.wms.stream.file;

/**
 * Counts of one media reader write pass.
 */
public class PlaylistReaderWriteResults
{
	private int audioPackets = 0;
	private int videoPackets = 0;
	private int dataPackets = 0;
	/**
	 * -1 means no timecode recorded yet; setLastTC fills it from the first value it receives.
	 */
	private long firstTC = -1;
	private long lastTC = -1;
	private int totalSize = 0;
	private boolean hitEnd = false;

	public int getAudioPackets()
	{
		return audioPackets;
	}

	public void setAudioPackets(int audioPackets)
	{
		this.audioPackets = audioPackets;
	}

	public int getVideoPackets()
	{
		return videoPackets;
	}

	public void setVideoPackets(int videoPackets)
	{
		this.videoPackets = videoPackets;
	}

	public int getDataPackets()
	{
		return dataPackets;
	}

	public void setDataPackets(int dataPackets)
	{
		this.dataPackets = dataPackets;
	}

	public long getFirstTC()
	{
		return firstTC;
	}

	public void setFirstTC(long firstTC)
	{
		this.firstTC = firstTC;
	}

	public long getLastTC()
	{
		return lastTC;
	}

	public void setLastTC(long lastTC)
	{
		// The first call also sets the start: setLastTC(500) then setLastTC(900) leaves firstTC
		// 500 and lastTC 900. A later setFirstTC overrides that.
		if (firstTC < 0)
			firstTC = lastTC;
		this.lastTC = lastTC;
	}

	public int getTotalSize()
	{
		return totalSize;
	}

	public void setTotalSize(int totalSize)
	{
		this.totalSize = totalSize;
	}

	public boolean isHitEnd()
	{
		return hitEnd;
	}

	public void setHitEnd(boolean hitEnd)
	{
		this.hitEnd = hitEnd;
	}

	public void incAudioPackets()
	{
		audioPackets++;
	}

	public void incVideoPackets()
	{
		videoPackets++;
	}

	public void incDataPackets()
	{
		dataPackets++;
	}
}
