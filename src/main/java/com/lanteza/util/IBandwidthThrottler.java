package com.lanteza.util;

/*
 * Hands out how many bytes may be sent/written now.
 */
public interface IBandwidthThrottler
{
	/*
	 * Returns the bytes (at most requested, maybe 0) that may be used now and takes them from the allowance.
	 */
	public long getByteAllocation(long requested);
}
