package com.lanteza.wms.stats.database;

/**
 * Hands out the stats database of an application, a virtual host, the server or the machine.
 */
public interface IStatsDatabaseManager
{
	/**
	 * Reports whether stats storage can be used.
	 */
	public boolean isStorageAvailable();

	// plain IStatsDatabase: callers take it as the IStatsDatabase of their entry type
	public IStatsDatabase applicationGetDatabase(String vhostName, String applicationName);

	public IStatsDatabase vhostGetDatabase(String vhostName);

	public IStatsDatabase serverGetDatabase();

	public IStatsDatabase machineGetDatabase();

	public void setDebugLogging(boolean debugLogging);
}
