package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.PacketFragmentList;

// The bytes of one Smooth Streaming fragment read from a file, and whether reading it succeeded
public class SmoothStreamerFileFragmentList
{
	public PacketFragmentList fragmentList = null;
	/**
	 * Starts true. When it is false, onISMVData may answer with the application's incomplete-chunk
	 * response code instead of serving the bytes.
	 */
	public boolean fillSuccessful = true;

	/**
	 * Wraps an already filled fragment list. fillSuccessful keeps its default of true until the
	 * reader clears it.
	 */
	public SmoothStreamerFileFragmentList(PacketFragmentList fragmentList)
	{
		this.fragmentList = fragmentList;
	}
}
