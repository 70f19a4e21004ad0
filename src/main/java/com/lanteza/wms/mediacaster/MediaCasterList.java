package com.lanteza.wms.mediacaster;

import java.util.HashMap;
import java.util.Map;

/**
 * The media caster definitions of a VHost, by name.
 */
public class MediaCasterList
{
	/**
	 * Keyed by definition name. A null name gets null back and never reaches the map.
	 */
	private Map<String, MediaCasterItem> mediaCasterDefs = new HashMap<String, MediaCasterItem>();

	/**
	 * Returns the live map itself, so callers that change it change this list.
	 */
	public Map<String, MediaCasterItem> getMediaCasterDefs()
	{
		return mediaCasterDefs;
	}

	public MediaCasterItem getMediaCasterDef(String name)
	{
		if (name == null)
			return null;
		return mediaCasterDefs.get(name);
	}
}
