package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

/**
 * The VHost's media writer types by name.
 */
public class MediaWriterList
{
	private Map<String, MediaWriterItem> mediaWriterDefs = new HashMap<String, MediaWriterItem>();

	/**
	 * This is the live map; adding to it registers writer types.
	 */
	public Map<String, MediaWriterItem> getMediaWriterDefs()
	{
		return mediaWriterDefs;
	}

	/**
	 * A null name returns null without a map lookup.
	 */
	public MediaWriterItem getMediaWriterDef(String name)
	{
		return name == null ? null : mediaWriterDefs.get(name);
	}
}
