package com.lanteza.wms.stats;

import com.lanteza.wms.server.IServer;
import com.lanteza.wms.stats.database.IStatsDatabaseManager;

/**
 * Starts and stops statistics collection for one server and gives access to its stats database
 * manager.
 */
public interface IStatsManager
{
	public void startManager(IServer server);

	public void stopManager();

	public boolean isEnabled();

	public void setDebugLogging(boolean value);

	public IStatsDatabaseManager getStatsDatabaseManager();
}
