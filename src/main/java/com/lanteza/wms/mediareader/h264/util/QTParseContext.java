package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;

// settings and shared state of one MP4 parse
public class QTParseContext
{
	private int clientId = -1;
	/**
	 * Sample tables larger than this many bytes are read on demand through the index reader
	 * instead of being loaded whole.
	 */
	private int indexBufferSize = 65536;
	private boolean parseAudioTrack = true;
	private boolean parseVideoTrack = true;
	private IRandomAccessReader indexFilePtr = null;
	private int indexRefCount = 0;
	private int trackIndex = 0;
	private byte[] atomBuffer = null;

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public int getIndexBufferSize()
	{
		return indexBufferSize;
	}

	public void setIndexBufferSize(int indexBufferSize)
	{
		this.indexBufferSize = indexBufferSize;
	}

	public boolean isParseAudioTrack()
	{
		return parseAudioTrack;
	}

	public void setParseAudioTrack(boolean parseAudioTrack)
	{
		this.parseAudioTrack = parseAudioTrack;
	}

	public boolean isParseVideoTrack()
	{
		return parseVideoTrack;
	}

	public void setParseVideoTrack(boolean parseVideoTrack)
	{
		this.parseVideoTrack = parseVideoTrack;
	}

	// reader the large sample tables are read from on demand
	public IRandomAccessReader getIndexFilePtr()
	{
		return indexFilePtr;
	}

	public void setIndexFilePtr(IRandomAccessReader indexFilePtr)
	{
		this.indexFilePtr = indexFilePtr;
	}

	// tables that keep reading from the index reader (it must stay open if > 0)
	public int getIndexRefCount()
	{
		return indexRefCount;
	}

	public void incIndexRefCount()
	{
		indexRefCount++;
	}

	/**
	 * Numbers tracks from 0 in the order their headers are parsed.
	 */
	public int getAndIncTrackIndex()
	{
		return trackIndex++;
	}

	// a work buffer of at least size bytes
	public byte[] getAtomBuffer(int size)
	{
		// The buffer is reused and grown only when too small. The next caller overwrites it, and
		// it may be longer than size.
		if (atomBuffer == null || atomBuffer.length < size)
			atomBuffer = new byte[size];
		return atomBuffer;
	}
}
