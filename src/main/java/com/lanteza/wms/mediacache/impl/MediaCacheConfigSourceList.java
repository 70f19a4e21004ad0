/*
 * Keeps source definitions in a HashMap keyed by source key and writes each one to the log.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Map;

public class MediaCacheConfigSourceList
{
	Map<String, MediaCacheConfigSourceItem> items = new HashMap<String, MediaCacheConfigSourceItem>();
	
	public Map<String, MediaCacheConfigSourceItem> getItems()
	{
		return items;
	}
	
	/**
	 * A repeated key replaces the earlier item.
	 */
	public void putSource(String sourceKey, MediaCacheConfigSourceItem item)
	{
		items.put(sourceKey, item);
	}
	
	/**
	 * Returns null when the key is absent.
	 */
	public MediaCacheConfigSourceItem getSource(String sourceKey)
	{
		return items.get(sourceKey);
	}
	
	public boolean containsKey(String sourceKey)
	{
		return items.containsKey(sourceKey);
	}

	public void log()
	{
		// HashMap iteration order is unspecified, so the lines may come out in any order. Each
		// line wraps the key, a fixed separator and the item's text in braces.
		for(String key : items.keySet())
		{
			MediaCacheConfigSourceItem item = items.get(key);
			WMSLoggerFactory.getLogger(MediaCacheConfigSourceList.class).info("{"+key+Base64.concat(17 * 15, "")+item.toString()+"}");
		}
	}
	
}
