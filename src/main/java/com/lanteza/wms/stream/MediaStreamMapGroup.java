package com.lanteza.wms.stream;

import com.lanteza.wms.medialist.MediaList;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A named group of streams (renditions of one source) with its media list.
 */
public class MediaStreamMapGroup
{
	/**
	 * Stays -1 until setId is called.
	 */
	private long id = -1;
	private String name = null;
	private MediaList mediaList = null;
	private boolean transcodeResult = false;

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Returns the stored media list itself; it is null until set.
	 */
	public MediaList getMediaList()
	{
		return mediaList;
	}

	public void setMediaList(MediaList mediaList)
	{
		this.mediaList = mediaList;
	}

	public boolean isTranscodeResult()
	{
		return transcodeResult;
	}

	public void setTranscodeResult(boolean transcodeResult)
	{
		this.transcodeResult = transcodeResult;
	}

	private List<String> names = new ArrayList<String>();

	/**
	 * This is the live list, so adding to it directly skips the null and duplicate checks in add.
	 */
	public List<String> getNames()
	{
		return names;
	}

	/**
	 * Null names and names already present are ignored, so the list keeps first-added order
	 * without repeats.
	 */
	public void add(String streamName)
	{
		if (streamName != null && !names.contains(streamName))
			names.add(streamName);
	}

	public void addNamesToSet(Set<String> nameSet)
	{
		nameSet.addAll(names);
	}

	// identity of the group's content: its name and stream names
	public String toHashString()
	{
		List<String> sorted = new ArrayList<String>(names);
		java.util.Collections.sort(sorted);
		return name + "|" + sorted;
	}
}
