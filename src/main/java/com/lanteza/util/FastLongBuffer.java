package com.lanteza.util;

/*
 * Table of long fields read on demand from a reader (or held in memory).
 */
public class FastLongBuffer extends FastBufferBase implements IFastLongBuffer
{
	public long get(int entry, int field)
	{
		return value(entry, field);
	}

	/*
	 * Loads the first window so that lookups start from a filled buffer.
	 */
	public void generateIndex()
	{
		// An empty table has no entry 0, so nothing is loaded.
		if (getEntryCount() > 0)
			value(0, 0);
	}
}
