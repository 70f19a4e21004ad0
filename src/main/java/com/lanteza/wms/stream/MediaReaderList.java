package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

/**
 * The VHost's media reader types by name.
 */
public class MediaReaderList
{
	/**
	 * Live map; changes through the getter affect lookups.
	 */
	private Map<String, MediaReaderItem> mediaReaderDefs = new HashMap<String, MediaReaderItem>();

	public Map<String, MediaReaderItem> getMediaReaderDefs()
	{
		return mediaReaderDefs;
	}

	public MediaReaderItem getMediaReaderDef(String name)
	{
		// A null name gives null without a lookup.
		return name == null ? null : mediaReaderDefs.get(name);
	}
}
