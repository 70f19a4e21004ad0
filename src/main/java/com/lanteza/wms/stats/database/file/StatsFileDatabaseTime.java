package com.lanteza.wms.stats.database.file;

// a row of a level and its time (seconds since 1970); -1 when not found
public class StatsFileDatabaseTime
{
	/**
	 * Both start at -1, so an object nobody filled reads as not found.
	 */
	public int row = -1;
	public long time = -1;
}
