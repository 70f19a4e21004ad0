package com.lanteza.wms.mediacache.model;

/**
 * Snapshot of a cache item's state for the cache's views and garbage collection.
 */
public class MediaCacheItemInfo
{
	/**
	 * Setters store values as given, with no range check; false and zero are the values before
	 * anything is set.
	 */
	private boolean active = false;
	private boolean inStore = false;
	private long length = 0;
	/**
	 * Used with the time-to-live values below when the item's age is judged.
	 */
	private long lastRelease = 0;
	private int readerSize = 0;
	/**
	 * Writes still queued for this item; kept as a long while read-ahead uses an int.
	 */
	private long pendingWriteCount = 0;
	private int pendingReadAheadCount = 0;
	private long minTimeToLive = 0;
	private long maxTimeToLive = 0;

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public boolean isInStore()
	{
		return inStore;
	}

	public void setInStore(boolean inStore)
	{
		this.inStore = inStore;
	}

	public long getLength()
	{
		return length;
	}

	public void setLength(long length)
	{
		this.length = length;
	}

	public long getLastRelease()
	{
		return lastRelease;
	}

	public void setLastRelease(long lastRelease)
	{
		this.lastRelease = lastRelease;
	}

	public int getReaderSize()
	{
		return readerSize;
	}

	public void setReaderSize(int readerSize)
	{
		this.readerSize = readerSize;
	}

	public long getPendingWriteCount()
	{
		return pendingWriteCount;
	}

	public void setPendingWriteCount(long pendingWriteCount)
	{
		this.pendingWriteCount = pendingWriteCount;
	}

	public int getPendingReadAheadCount()
	{
		return pendingReadAheadCount;
	}

	public void setPendingReadAheadCount(int pendingReadAheadCount)
	{
		this.pendingReadAheadCount = pendingReadAheadCount;
	}

	public long getMinTimeToLive()
	{
		return minTimeToLive;
	}

	public void setMinTimeToLive(long minTimeToLive)
	{
		this.minTimeToLive = minTimeToLive;
	}

	public long getMaxTimeToLive()
	{
		return maxTimeToLive;
	}

	public void setMaxTimeToLive(long maxTimeToLive)
	{
		this.maxTimeToLive = maxTimeToLive;
	}
}
