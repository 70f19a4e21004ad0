package com.lanteza.wms.mediacache.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Writer pool task: saves a block read from the source into the item's store file.
 */
public class MediaCacheWriter implements Runnable
{
	private IMediaCacheItem cacheItem = null;
	private MediaCacheBlockPtr blockPtr = null;

	public MediaCacheWriter(IMediaCacheItem cacheItem, MediaCacheBlockPtr blockPtr)
	{
		this.cacheItem = cacheItem;
		this.blockPtr = blockPtr;
	}

	/**
	 * Exceptions from saveBlock are logged with the media name and not rethrown, so the pool
	 * thread goes on.
	 */
	public void run()
	{
		try
		{
			cacheItem.saveBlock(blockPtr);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheWriter.class).error("run: " + cacheItem.getMediaName(), e);
		}
	}
}
