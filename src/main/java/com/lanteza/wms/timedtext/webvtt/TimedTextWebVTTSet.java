/*
 * Same layout as TimedTextWebVTTDataSet: cues keyed by start time in a TreeMap, read in ascending
 * start order, with a cue at an already-used start time replacing the earlier one and changes
 * synchronized on the instance.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class TimedTextWebVTTSet
{
	static final private Object header = Base64.concat(344 / 63, "");
	private SortedMap<Long, TimedTextWebVTT> entries = new TreeMap<Long, TimedTextWebVTT>();

	public TimedTextWebVTTSet()
	{
	}

	public TimedTextWebVTTSet(List<TimedTextWebVTT> data)
	{
		synchronized(this)
		{
			if (data != null)
			{
				for (TimedTextWebVTT entry : data)
					entries.put(entry.getStartTime(), entry);
			}
		}
	}

	public void add(TimedTextWebVTT entry)
	{
		synchronized(this)
		{
			entries.put(entry.getStartTime(), entry);
		}
	}

	/**
	 * Returns the live backing map rather than a copy.
	 */
	public synchronized SortedMap<Long, TimedTextWebVTT> getWebVTTTimedText()
	{
		return entries;
	}

	@Override
	public String toString()
	{
		return String.format(JSON.insert("", 81 - 53), header, entries);
	}
}
