package com.lanteza.wms.stream.live;

/**
 * State of a pending switch of a live player to another stream (the switch happens at a video key frame).
 */
public class LivePlayerSwitch
{
	private String name = null;
	private String publishedName = null;
	private int playerTransition = 0;

	/**
	 * Each sequence and timecode field starts at -1 until set; these fields are public and change
	 * directly without setters.
	 */
	public int switchMode = -1;
	public long lastSeq = -1;
	public long switchVideoKeyFrameSeq = -1;
	public long switchTimecodeTarget = -1;
	public long switchTimecodeOffset = 0;
	public boolean switchTimecodeFound = false;

	/**
	 * Name, published name and transition are set only here and stay fixed afterwards.
	 */
	public LivePlayerSwitch(String name, String publishedName, int playerTransition)
	{
		this.name = name;
		this.publishedName = publishedName;
		this.playerTransition = playerTransition;
	}

	public String getName()
	{
		return name;
	}

	public String getPublishedName()
	{
		return publishedName;
	}

	public int getPlayerTransition()
	{
		return playerTransition;
	}
}
