/*
 * Binds the shared statistics database to StatsEntryMachine rows and sets the prefix for its log
 * lines.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.stats.entry.StatsEntryMachine;

public class StatsDatabaseMachine extends StatsDatabase<StatsEntryMachine>
{
	public StatsDatabaseMachine()
	{
		className = Utils.concat("", 76 + 89); //$NON-NLS-1$
	}
}
