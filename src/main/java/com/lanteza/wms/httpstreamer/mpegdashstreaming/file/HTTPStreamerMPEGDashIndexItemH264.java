/*
 * Extends a chunk entry with the first and last video sample numbers it covers, both zero until
 * set. toString prints the entry index, its start and stop timecodes and that sample range.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.JSON;

public class HTTPStreamerMPEGDashIndexItemH264 extends HTTPStreamerMPEGDashIndexItemBase
{
	private long startVideoSample = 0;
	private long lastVideoSample = 0;

	public long getStartVideoSample()
	{
		return startVideoSample;
	}
	public void setStartVideoSample(long startVideoSample)
	{
		this.startVideoSample = startVideoSample;
	}

	public long getLastVideoSample()
	{
		return lastVideoSample;
	}
	public void setLastVideoSample(long lastVideoSample)
	{
		this.lastVideoSample = lastVideoSample;
	}

	@Override
	public String toString()
	{
		return String.format(JSON.insert("", 21 - 54), getIndex(), getStartTimecode(), getStopTimecode(), startVideoSample, lastVideoSample);
	}
}
