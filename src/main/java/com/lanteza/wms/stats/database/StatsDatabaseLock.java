/*
 * Shared per-filename state for StatsDatabase: a count of current references and the one open file
 * database. StatsDatabase synchronizes on this object for reads, writes and deletes.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.stats.database.file.IStatsFileDatabase;

import java.util.concurrent.atomic.AtomicInteger;

public class StatsDatabaseLock
{
	private volatile AtomicInteger refCount = new AtomicInteger(0);
	private IStatsFileDatabase db = null;

	public IStatsFileDatabase getDb()
	{
		return db;
	}

	public void setDb(IStatsFileDatabase db)
	{
		this.db = db;
	}

	public int getRefCount()
	{
		return refCount.get();
	}

	public void incrementRefcount()
	{
		refCount.incrementAndGet();
	}

	public int decrementRefCount()
	{
		return refCount.decrementAndGet();
	}
}
