package com.lanteza.wms.mediacache.model;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Byte counts of a media cache or source: reads served from the cache or the source, and why.
 */
public class MediaCachePerformanceCounter
{
	/**
	 * Each counter adds bytes atomically, so many reader threads can count without a lock. A read
	 * is counted once under readCache or readSource and again under its hit or miss reason. The
	 * two amounts can differ.
	 */
	private AtomicLong readCache = new AtomicLong();
	private AtomicLong readSource = new AtomicLong();
	private AtomicLong hitStore = new AtomicLong();
	private AtomicLong hitPendingWrites = new AtomicLong();
	private AtomicLong missNotInCache = new AtomicLong();
	private AtomicLong missWriteFull = new AtomicLong();
	private AtomicLong missStoreFull = new AtomicLong();

	public void incReadCache(long bytes)
	{
		readCache.addAndGet(bytes);
	}

	/**
	 * Getters return the running total and never reset it.
	 */
	public long getReadCache()
	{
		return readCache.get();
	}

	public void incReadSource(long bytes)
	{
		readSource.addAndGet(bytes);
	}

	public long getReadSource()
	{
		return readSource.get();
	}

	public void incHitStore(long bytes)
	{
		hitStore.addAndGet(bytes);
	}

	public long getHitStore()
	{
		return hitStore.get();
	}

	public void incHitPendingWrites(long bytes)
	{
		hitPendingWrites.addAndGet(bytes);
	}

	public long getHitPendingWrites()
	{
		return hitPendingWrites.get();
	}

	public void incMissNotInCache(long bytes)
	{
		missNotInCache.addAndGet(bytes);
	}

	public long getMissNotInCache()
	{
		return missNotInCache.get();
	}

	public void incMissWriteFull(long bytes)
	{
		missWriteFull.addAndGet(bytes);
	}

	public long getMissWriteFull()
	{
		return missWriteFull.get();
	}

	public void incMissStoreFull(long bytes)
	{
		missStoreFull.addAndGet(bytes);
	}

	public long getMissStoreFull()
	{
		return missStoreFull.get();
	}
}
