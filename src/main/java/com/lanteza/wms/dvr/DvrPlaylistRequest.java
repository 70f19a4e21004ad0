/*
 * Describes a playlist request as a time scale plus start and end values. An end below 0 marks a
 * live request with no fixed end. isLiveRequest is the negation of hasSpecifiedEnd, and toString
 * prints the end only when one is set.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;

public class DvrPlaylistRequest
{
	/**
	 * With the no-argument constructor, the request starts as DVR_TIME with start 0 and a live
	 * end.
	 */
	private IDvrConstants.DvrTimeScale	timeScale 	= IDvrConstants.DvrTimeScale.DVR_TIME;
	private long			playlistStart		= 0;
	
	/** defaulted to -1 which is live request */
	private long			playlistEnd			= -1;

	public DvrPlaylistRequest()
	{
		
	}
	
	public DvrPlaylistRequest(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}


	public void setPlaylistStart(long playlistStart)
	{
		this.playlistStart = playlistStart;
	}


	public long getPlaylistStart()
	{
		return this.playlistStart;
	}


	public void setPlaylistEnd(long playlistEnd)
	{
		this.playlistEnd = playlistEnd;
	}


	public long getPlaylistEnd()
	{
		return this.playlistEnd;
	}

	public void setTimeScale(IDvrConstants.DvrTimeScale ts)
	{
		this.timeScale = ts;
	}

	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return this.timeScale;
	}

	public final boolean isLiveRequest()
	{
		return !hasSpecifiedEnd();
	}

	/**
	 * Any end of 0 or more counts as specified, so -1 gives false and a live request while 0 gives
	 * true.
	 */
	public boolean hasSpecifiedEnd()
	{
		return this.playlistEnd > -1;
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.concat(386 / 58, ""), 
						isLiveRequest()?Base64.concat(-25 - -48, ""):Base64.concat(918 / 253, ""),
						timeScale,
						playlistStart,
						hasSpecifiedEnd()?""+playlistEnd:Base64.concat(116 + 46, ""));
	}
}
