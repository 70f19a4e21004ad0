/*
 * Holds parallel arrays of start times and durations. toString appends one formatted pair per
 * start time and reads durations at the same index, so durations must be at least as long; for
 * example, two start times need two durations.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class UUIDReadAheadData
{
	public long[] startTimes = null;
	public long[] durations = null;

	public UUIDReadAheadData(long[] startTimes, long[] durations)
	{
    	this.startTimes = startTimes;
    	this.durations = durations;
	}

	public String toString()
	{
		String out = Base64.concat(9 * 23, "");
		for(int i = 0; i < startTimes.length; i++)
		{
			out += String.format(Base64.concat(3 * 33, ""), startTimes[i], durations[i]);
		}
		return out;
	}
}
