package com.lanteza.wms.stats.database;

import com.lanteza.wms.stats.entry.StatsEntry;

import java.util.List;

import org.joda.time.DateTime;

/**
 * Entries of type T stored at four time resolutions; see read for the level and table numbering.
 */
public interface IStatsDatabase<T extends StatsEntry>
{
	public String getFilename();

	/**
	 * Read, write and delete find no database until open has succeeded.
	 */
	public boolean open();

	// level: 0 = 5 seconds, 1 = minutes, 2 = hours, 3 = days; table: 0 = min, 1 = max, 2 = average (level 0 has one table)
	// (a plain List: callers holding an IStatsDatabase<?> read into List<StatsEntry>)
	public List read(int level, int table, DateTime start, DateTime end);

	// one entry per table of the level
	public boolean write(int level, StatsEntry[] entries);

	public boolean delete(int level, DateTime dateTime);

	public void close();

	public void setDebugLogging(boolean debugLogging);

	public void dumpDebug();
}
