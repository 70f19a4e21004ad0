package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragmentList;

import java.util.Date;

/**
 * One DASH chunk: its output fragments plus a timecode and duration in timescale units. The
 * timescale stays 0 until setTimescale is called, so callers must not divide by it before then.
 * creationDate is fixed when the object is built.
 */
public class MPEGDashDashChunk
{
	private long timecode = 0;
	private long duration = 0;
	private long chunkIndex = 0;
	private int chunkType = 0;
	private boolean fillSuccessful = false;
	private PacketFragmentList fragments = new PacketFragmentList();
	private long timescale = 0;
	private Date creationDate = new Date();

	public MPEGDashDashChunk(int chunkType, long chunkIndex)
	{
		this.chunkType = chunkType;
		this.chunkIndex = chunkIndex;
	}

	public long getTimecode()
	{
		return this.timecode;
	}

	public long getDuration()
	{
		return this.duration;
	}

	public long getChunkIndex()
	{
		return this.chunkIndex;
	}

	public int getChunkType()
	{
		return this.chunkType;
	}

	public void setFillSuccessful(boolean fillSuccessful)
	{
		this.fillSuccessful = fillSuccessful;
	}

	public PacketFragmentList getFragments()
	{
		return this.fragments;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public long getTimescale()
	{
		return this.timescale;
	}


	public Date getCreationDate()
	{
		return this.creationDate;
	}

	public boolean isFillSuccessful()
	{
		return this.fillSuccessful;
	}
}

