package com.lanteza.wms.dvr.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The DVR store definitions of a VHost, by name.
 */
public class DvrStoreList
{
	/**
	 * Keyed by definition name; null names are never looked up, and the getters answer null or
	 * false for them.
	 */
	private Map<String, DvrStoreItem> dvrStoreDefs = new HashMap<String, DvrStoreItem>();

	/**
	 * Returns the backing map itself, so changes made by the caller change this list.
	 */
	public Map<String, DvrStoreItem> getDvrStoreDefs()
	{
		return dvrStoreDefs;
	}

	public DvrStoreItem getDvrStoreDef(String name)
	{
		return name == null ? null : dvrStoreDefs.get(name);
	}

	public boolean containsDvrStoreDef(String name)
	{
		return name != null && dvrStoreDefs.containsKey(name);
	}
}
