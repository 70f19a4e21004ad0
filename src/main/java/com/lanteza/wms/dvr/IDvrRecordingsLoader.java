package com.lanteza.wms.dvr;

import java.util.SortedSet;

/**
 * Loads the archived recordings of a stream from its DVR storage.
 */
public interface IDvrRecordingsLoader
{
	public void init(IDvrStreamManager dvrMgr);
	public void loadArchivedRecordings();
	/**
	 * Versions come as a SortedSet, so first() and last() are the lowest and highest.
	 */
	public boolean shouldLoadStream(String streamId, SortedSet<Integer> versions);
	public boolean shouldLoadStreamVersion(String streamName, Integer streamVersion, SortedSet<Integer> versions);
}
