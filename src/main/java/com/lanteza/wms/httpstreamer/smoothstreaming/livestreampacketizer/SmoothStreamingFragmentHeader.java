package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragment;

// The header bytes (moof) of a Smooth Streaming fragment
public class SmoothStreamingFragmentHeader
{
	/**
	 * Stays null until set, so readers must check it before use.
	 */
	private PacketFragment headerData = null;

	public PacketFragment getHeaderData()
	{
		return this.headerData;
	}

	public void setHeaderData(PacketFragment headerData)
	{
		this.headerData = headerData;
	}
}
