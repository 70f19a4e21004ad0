package com.lanteza.wms.mediareader.h264;

// current samples of the three tracks of an H264Cursor
public class H264CursorPosition
{
	/**
	 * Plain snapshot from H264Cursor.getCurrentPosition; setCurrentPosition casts these samples to
	 * int.
	 */
	public long videoSample = 0;
	public long audioSample = 0;
	public long dataSample = 0;
	public boolean dataAtEnd = false;

	public H264CursorPosition(long videoSample, long audioSample, long dataSample, boolean dataAtEnd)
	{
		this.videoSample = videoSample;
		this.audioSample = audioSample;
		this.dataSample = dataSample;
		this.dataAtEnd = dataAtEnd;
	}
}
