package com.lanteza.wms.mediacache.impl;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * The stores listed in the media cache configuration, in order.
 */
public class MediaCacheConfigStoreList
{
	/**
	 * Package-visible and kept in insertion order.
	 */
	List<MediaCacheConfigStoreItem> items = new ArrayList<MediaCacheConfigStoreItem>();

	/**
	 * Returns the live list, so changes through it change this object.
	 */
	public List<MediaCacheConfigStoreItem> getItems()
	{
		return items;
	}

	public void addItem(MediaCacheConfigStoreItem item)
	{
		items.add(item);
	}

	public void log()
	{
		// Logs one line per item, wrapped in braces.
		for(MediaCacheConfigStoreItem item : items)
			WMSLoggerFactory.getLogger(MediaCacheConfigStoreList.class).info("{" + item.toString() + "}");
	}
}
