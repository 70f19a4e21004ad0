package com.lanteza.wms.mediacache.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Read ahead pool task: lets an item read its pending read ahead blocks from the source.
 */
public class MediaCacheReadAhead implements Runnable
{
	private IMediaCacheItem cacheItem = null;

	public MediaCacheReadAhead(IMediaCacheItem cacheItem)
	{
		this.cacheItem = cacheItem;
	}

	/**
	 * Any exception from the read ahead is logged with the media name and not rethrown, so it
	 * never reaches the thread running the task.
	 */
	public void run()
	{
		try
		{
			cacheItem.readAhead();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheReadAhead.class).error("run: " + cacheItem.getMediaName(), e);
		}
	}
}
