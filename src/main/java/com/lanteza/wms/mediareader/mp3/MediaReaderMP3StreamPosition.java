package com.lanteza.wms.mediareader.mp3;

import com.lanteza.wms.stream.IMediaReaderStreamPosition;

// play position in an MP3 file: file offset of a frame and its first sample
public class MediaReaderMP3StreamPosition implements IMediaReaderStreamPosition
{
	/**
	 * -1 marks a position that was never set, which isValid reports as false.
	 */
	private long filePosition = -1;
	/**
	 * Index of the first sample of the frame at filePosition.
	 */
	private long sample = 0;

	public MediaReaderMP3StreamPosition(long filePosition, long sample)
	{
		this.filePosition = filePosition;
		this.sample = sample;
	}

	public boolean isValid()
	{
		return filePosition >= 0;
	}

	public long getFilePosition()
	{
		return filePosition;
	}

	public long getSample()
	{
		return sample;
	}
}
