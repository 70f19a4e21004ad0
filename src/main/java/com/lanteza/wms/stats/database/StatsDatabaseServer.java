package com.lanteza.wms.stats.database;

import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.stats.entry.StatsEntryServer;

/**
 * StatsDatabaseServer is a subclass of StatsDatabase for use with server objects.
 * 
 * @see StatsEntryServer
 */
public class StatsDatabaseServer extends StatsDatabase<StatsEntryServer> 
{
	public StatsDatabaseServer()
	{
		className = Utils.concat("", 4);	
	}
}
