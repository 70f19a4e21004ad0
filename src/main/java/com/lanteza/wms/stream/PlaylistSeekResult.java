package com.lanteza.wms.stream;

/**
 * Result of a media reader seek: the reached positions and timecodes.
 */
public class PlaylistSeekResult
{
	private long searchTimecode = 0;
	private long resultTimecode = 0;
	/**
	 * Stays -1 until setResultVideoTimecode is called.
	 */
	private long resultVideoTimecode = -1;
	private IMediaReaderStreamPosition streamPos = null;
	private IMediaReaderStreamPosition videoStreamPos = null;
	private int frameType = 0;
	private int resultCount = 0;

	public PlaylistSeekResult()
	{
	}

	/**
	 * The result timecode starts at the search timecode, so it still reads as that value if
	 * setResults is never called.
	 */
	public PlaylistSeekResult(long searchTimecode)
	{
		this.searchTimecode = searchTimecode;
		this.resultTimecode = searchTimecode;
	}

	/**
	 * Leaves the video timecode and video position untouched; they are set separately.
	 */
	public void setResults(IMediaReaderStreamPosition streamPos, long resultTimecode, int frameType, int resultCount)
	{
		this.streamPos = streamPos;
		this.resultTimecode = resultTimecode;
		this.frameType = frameType;
		this.resultCount = resultCount;
	}

	public long getSearchTimecode()
	{
		return searchTimecode;
	}

	public void setSearchTimecode(long searchTimecode)
	{
		this.searchTimecode = searchTimecode;
	}

	public long getResultTimecode()
	{
		return resultTimecode;
	}

	public void setResultTimecode(long resultTimecode)
	{
		this.resultTimecode = resultTimecode;
	}

	public long getResultVideoTimecode()
	{
		return resultVideoTimecode;
	}

	public void setResultVideoTimecode(long resultVideoTimecode)
	{
		this.resultVideoTimecode = resultVideoTimecode;
	}

	public IMediaReaderStreamPosition getStreamPos()
	{
		return streamPos;
	}

	public IMediaReaderStreamPosition getVideoStreamPos()
	{
		return videoStreamPos;
	}

	public void setVideoStreamPos(IMediaReaderStreamPosition videoStreamPos)
	{
		this.videoStreamPos = videoStreamPos;
	}

	public int getFrameType()
	{
		return frameType;
	}

	public int getResultCount()
	{
		return resultCount;
	}
}
