package com.lanteza.wms.mediacache.model;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

/**
 * One media file in the cache, with its source, store item, lock and block reads.
 */
public interface IMediaCacheItem
{
	public boolean init(String mediaName, IMediaCacheStoreItem mediaCacheStoreItem);

	public String getMediaName();

	public IMediaCacheSource getMediaCacheSource();

	public void setMediaCacheSource(IMediaCacheSource mediaCacheSource);

	public WMSReadWriteLock getSyncLock();

	public int lock();

	public int unlock();

	public boolean exists();

	public long length();

	public void setLength(long length);

	public long lastModified();

	public void setLastModified(long lastModified);

	public void setMaxTimeToLive(long maxTimeToLive);

	public void setMinTimeToLive(long minTimeToLive);

	public IMediaCacheStoreItem getStoreItem();

	/**
	 * The flag says whether a store item may be created when none exists.
	 */
	public IMediaCacheStoreItem getStoreItem(boolean create);

	public MediaCacheItemInfo getInfo();

	public MediaCacheReadResult read(MediaCacheReadContext readContext, long offset, long len);

	public long read(MediaCacheReadContext readContext, long position, byte[] buffer, long offset, long len);

	public void saveBlock(MediaCacheBlockPtr blockPtr);

	public void readAhead();

	public void close();
}
