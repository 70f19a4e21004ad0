package com.lanteza.wms.dvr;

/**
 * Removes entries that fall out of the DVR window.
 */
public interface IDvrPurgeController
{
	public long getCurrentTime();
	/**
	 * DvrStreamStoreBase keeps its own lastPurgeTime for purges it starts after storing chunks.
	 */
	public long getLastPurgeTime();
	public void purge(long currentTime);
}
