package com.lanteza.wms.mediacache.model;

import com.lanteza.wms.application.WMSProperties;

/**
 * A place media is read from; it decides which URLs it handles and makes the cache items for them.
 */
public interface IMediaCacheSource
{
	public boolean canHandle(String url);

	public String getName();

	public MediaCache getMediaCache();

	public void setMediaCache(MediaCache mediaCache);

	public IMediaCacheItem newCacheItem(String mediaName);

	/**
	 * Rebuilds an item from its stored store item, length and last-modified value.
	 */
	public IMediaCacheItem loadCacheItem(String mediaName, IMediaCacheStoreItem cacheStoreItem, long length, long lastModifiedStart);

	public WMSProperties getProperties();

	public MediaCachePerformanceCounter getPerformanceCount();

	public String getSourcePath();

	public String getReaderClass();

	public int getDefaultBlockSize();

	public boolean isReadAhead();

	public int getReadAheadThreshold();

	public long getMaxTimeToLive();

	public long getMinTimeToLive();
}
