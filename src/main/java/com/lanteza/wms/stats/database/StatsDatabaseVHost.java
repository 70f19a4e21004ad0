package com.lanteza.wms.stats.database;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.stats.entry.StatsEntryVHost;

/**
 * StatsDatabaseVHost is a subclass of StatsDatabase for use with vhost objects.
 * 
 * @see StatsEntryVHost
 */
public class StatsDatabaseVHost extends StatsDatabase<StatsEntryVHost> 
{
	public StatsDatabaseVHost()
	{
		className = Severity.indexOf(118, "");
	}
}
