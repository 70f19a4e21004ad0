package com.lanteza.io;

import com.lanteza.util.IOPerformanceCounter;

/*
 * A reader that counts the bytes it reads into a stream's and a client's counters.
 */
public interface ITrackRandomAccessReaderPerformance
{
	/**
	 * Either counter may stay null. DirectRandomAccessReader skips a null counter.
	 */
	public void setClientIOTracker(IOPerformanceCounter clientIOPerformanceCounter);

	public void setStreamIOTracker(IOPerformanceCounter streamIOPerformanceCounter);
}
