package com.lanteza.wms.stats.database.file;

/**
 * A file database made of levels addressed by index.
 */
public interface IStatsFileDatabase
{
	public IStatsFileDatabaseLevel getLevel(int levelIndex);

	public void close();
}
