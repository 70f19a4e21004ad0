package com.lanteza.wms.stream.livedvr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The VHost's DVR recorder types by name.
 */
public class DvrRecorderList
{
	private Map<String, DvrRecorderItem> dvrRecorderDefs = new HashMap<String, DvrRecorderItem>();

	/**
	 * Returns the live map, so changes made through it change this list.
	 */
	public Map<String, DvrRecorderItem> getDvrRecorderDefs()
	{
		return dvrRecorderDefs;
	}

	public List<String> getDvrRecorderNames()
	{
		// Returns a copy of the names in no set order. Changing the copy does not touch the map.
		return new ArrayList<String>(dvrRecorderDefs.keySet());
	}

	public DvrRecorderItem getDvrRecorderDef(String name)
	{
		// A null name gives null without a map lookup.
		return name == null ? null : dvrRecorderDefs.get(name);
	}

	public boolean containsDvrRecorderDef(String name)
	{
		return name != null && dvrRecorderDefs.containsKey(name);
	}
}
