/*
 * Holds the set of cache stores and chooses where new data goes; add, clear and getNextStore lock
 * the list, and getStores returns a copy.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class MediaCacheStores 
{
	private List<MediaCacheStore> stores = new ArrayList<MediaCacheStore>();
	
	public MediaCacheStores()
	{
		
	}
	
	public void add(MediaCacheStore store)
	{
		synchronized(stores)
		{
			stores.add(store);
		}
	}
	
	public void clear()
	{
		synchronized(stores)
		{
			stores.clear();
		}
	}
	
	public List<MediaCacheStore> getStores()
	{
		List<MediaCacheStore> result = new ArrayList<MediaCacheStore>();
		synchronized(stores)
		{
			result.addAll(stores);
		}
		return result;
	}
	
	public void shutdown()
	{
		for(MediaCacheStore store : stores)
		{
			try
			{
				store.shutdown();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheStores.class).error(Base64.concat(19 * 63, ""), e);
			}
		}
	}
	
	/**
	 * Picks the store that would be least full after adding neededSpace; only stores below 100
	 * percent qualify, ties keep the earlier store, and null means none fits. Example: stores at
	 * 40 and 70 percent pick the first.
	 */
	public MediaCacheStore getNextStore(long neededSpace)
	{
		MediaCacheStore nextStore = null;
		
		synchronized(stores)
		{
			int percent = 100;

			for(MediaCacheStore store : stores)
			{
				if (store.getPercentFull(neededSpace) < percent)
				{
					nextStore = store;
					percent = store.getPercentFull(neededSpace);
				}
			}
			
		}
		return nextStore;
	}

}
