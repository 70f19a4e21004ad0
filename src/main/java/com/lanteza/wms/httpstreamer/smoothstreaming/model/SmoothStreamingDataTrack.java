package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.ArrayList;
import java.util.List;

// Description of a Smooth Streaming data track for the manifest
public class SmoothStreamingDataTrack
{
	/**
	 * Fields are null until set; the manifest values are kept as strings.
	 */
	private String type = null;
	private String subType = null;
	private String name = null;
	private String language = null;
	private List<SmoothStreamingDataTrackQualityLevel> qualityLevels = new ArrayList<SmoothStreamingDataTrackQualityLevel>();

	public String getType()
	{
		return this.type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getSubType()
	{
		return this.subType;
	}

	public void setSubType(String subType)
	{
		this.subType = subType;
	}

	public String getName()
	{
		return this.name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getLanguage()
	{
		return this.language;
	}

	public void setLanguage(String language)
	{
		this.language = language;
	}

	/**
	 * Returns the live list; quality levels are added to it directly.
	 */
	public List<SmoothStreamingDataTrackQualityLevel> getQualityLevels()
	{
		return this.qualityLevels;
	}
}
