package com.lanteza.wms.stream.file;

import java.net.URL;

/**
 * One item of a file playlist: stream name, extension, location and play range; start/stop timecodes once known.
 */
public class PlaylistNode
{
	private String name = null;
	private String streamExt = null;
	private String queryStr = null;
	private URL url = null;
	private double playStart = 0;
	/**
	 * -1 means no play length; the player treats 0 as play one frame at the start point and
	 * positive values as a length.
	 */
	private double playLen = -1;
	/**
	 * The player only tests whether this is above 1, so the default of 1 means no play reset.
	 */
	private int playReset = 1;
	/**
	 * Set after the first not-found notice so a node whose file fails to open reports it only
	 * once.
	 */
	private boolean sentStreamNotFound = false;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public URL getURL()
	{
		return url;
	}

	public void setURL(URL url)
	{
		this.url = url;
	}

	public double getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(double playStart)
	{
		this.playStart = playStart;
	}

	public double getPlayLen()
	{
		return playLen;
	}

	public void setPlayLen(double playLen)
	{
		this.playLen = playLen;
	}

	public int getPlayReset()
	{
		return playReset;
	}

	public void setPlayReset(int playReset)
	{
		this.playReset = playReset;
	}

	public boolean isSentStreamNotFound()
	{
		return sentStreamNotFound;
	}

	public void setSentStreamNotFound(boolean sentStreamNotFound)
	{
		this.sentStreamNotFound = sentStreamNotFound;
	}

	/**
	 * -1 means not yet known; any value of zero or more counts as valid. The player fills these
	 * lazily and caches them.
	 */
	private long startTC = -1;
	private long stopTC = -1;

	public long getStartTC()
	{
		// A start timecode that is not yet known reads as 0, so a real start of 0 and an unknown
		// start look alike here; isStartTCValid tells them apart.
		return startTC < 0 ? 0 : startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public boolean isStartTCValid()
	{
		return startTC >= 0;
	}

	public long getStopTC()
	{
		return stopTC;
	}

	public void setStopTC(long stopTC)
	{
		this.stopTC = stopTC;
	}

	public boolean isStopTCValid()
	{
		return stopTC >= 0;
	}

	// known play length in milliseconds (0 until start and stop are known)
	public long getDuration()
	{
		// Example: start 2000 and stop 7000 give 5000; an unknown start or stop gives 0.
		return (isStartTCValid() && isStopTCValid()) ? stopTC - getStartTC() : 0;
	}
}
