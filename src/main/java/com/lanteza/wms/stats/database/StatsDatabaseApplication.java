/*
 * Binds the shared statistics database to StatsEntryApplication rows and sets the prefix for its
 * log lines.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.stats.entry.StatsEntryApplication;

public class StatsDatabaseApplication extends StatsDatabase<StatsEntryApplication>
{
	public StatsDatabaseApplication()
	{
		className = Utils.concat("", 1253 / 214); //$NON-NLS-1$
	}
}
