package com.lanteza.wms.stream.file;

/**
 * Limits for one media reader write pass: highest timecode to write, frame filters, chunk size.
 */
public class PlaylistWriteControl
{
	private long maxTC = 0;
	/**
	 * 7 sets all three frame-type bits, so every video frame passes by default.
	 */
	private int videoFilter = 7;
	private boolean audioFilter = true;
	private boolean skipAudio = false;
	private int chunkSize = 128;
	private boolean writeGeneratedKeyFrameSendSeekFrame = false;

	public long getMaxTC()
	{
		return maxTC;
	}

	public void setMaxTC(long maxTC)
	{
		this.maxTC = maxTC;
	}

	public int getVideoFilter()
	{
		return videoFilter;
	}

	public void setVideoFilter(int videoFilter)
	{
		this.videoFilter = videoFilter;
	}

	public boolean isAudioFilter()
	{
		return audioFilter;
	}

	public void setAudioFilter(boolean audioFilter)
	{
		this.audioFilter = audioFilter;
	}

	public boolean isSkipAudio()
	{
		return skipAudio;
	}

	public void setSkipAudio(boolean skipAudio)
	{
		this.skipAudio = skipAudio;
	}

	public int getChunkSize()
	{
		return chunkSize;
	}

	public void setChunkSize(int chunkSize)
	{
		this.chunkSize = chunkSize;
	}

	public boolean isWriteGeneratedKeyFrameSendSeekFrame()
	{
		return writeGeneratedKeyFrameSendSeekFrame;
	}

	public void setWriteGeneratedKeyFrameSendSeekFrame(boolean writeGeneratedKeyFrameSendSeekFrame)
	{
		this.writeGeneratedKeyFrameSendSeekFrame = writeGeneratedKeyFrameSendSeekFrame;
	}

	// first byte of a video tag: frame type in its upper bits; filter bits: 1 key, 2 inter, 4 disposable frame
	public boolean testVideoFrame(int firstByte)
	{
		// For example, 0x27 gives frame type 2, which is tested against filter bit 2. 0x37 gives
		// type 3, which is tested against bit 4.
		int frameType = (firstByte & 0x30) >> 4;
		// Type 0 has no filter bit, so such frames always pass.
		if (frameType <= 0)
			return true;
		return (videoFilter & (1 << (frameType - 1))) != 0;
	}

	/**
	 * chunkSize keeps its current value. Every other field returns to its initial value.
	 */
	public void reset()
	{
		maxTC = 0;
		videoFilter = 7;
		audioFilter = true;
		skipAudio = false;
		writeGeneratedKeyFrameSendSeekFrame = false;
	}
}
