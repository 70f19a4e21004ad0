/*
 * Holds one edit-list record of a track, with its duration in the track, the media time it starts
 * from and its playback rate, behind plain accessors.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.JSON;

public class QTEditListEntry
{
	public long trackDuration = 0;
	public int mediaTime = 0;
	public double mediaRate = 0;
	
	public QTEditListEntry()
	{
		
	}
	
	public long getTrackDuration()
	{
		return trackDuration;
	}
	
	public void setTrackDuration(long trackDuration)
	{
		this.trackDuration = trackDuration;
	}
	
	/**
	 * Joins the three values between constant labels.
	 */
	public String toString()
	{
		return JSON.insert("", 46 - 14)+trackDuration+JSON.insert("", 479 / 69)+mediaTime+JSON.insert("", 550 / 121)+mediaRate+"";
	}
	
	public int getMediaTime()
	{
		return mediaTime;
	}
	
	public void setMediaTime(int mediaTime)
	{
		this.mediaTime = mediaTime;
	}
	
	public double getMediaRate()
	{
		return mediaRate;
	}
	
	public void setMediaRate(double mediaRate)
	{
		this.mediaRate = mediaRate;
	}
}
