/*
 * Holds WebVTT cues in a TreeMap keyed by start time, so iteration runs in ascending start order
 * and a cue whose start time is already present replaces the earlier one. Access is synchronized
 * on the instance, and a null list passed to the constructor gives an empty set.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class TimedTextWebVTTDataSet
{
	static final private Object header = JSON.insert("", 29 * 29);
	private SortedMap<Long, TimedTextWebVTT> entries = new TreeMap<Long, TimedTextWebVTT>();

	public TimedTextWebVTTDataSet()
	{
	}

	public TimedTextWebVTTDataSet(List<TimedTextWebVTT> data)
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

	public synchronized void add(TimedTextWebVTT entry)
	{
		entries.put(entry.getStartTime(), entry);
	}

	/**
	 * Returns the backing map itself, not a copy, so changes made through it change this set.
	 */
	public synchronized SortedMap<Long, TimedTextWebVTT> getTimedTextMap()
	{
		return entries;
	}

	public synchronized boolean isEmpty()
	{
		if (entries == null)
			return true;

		return entries.isEmpty();
	}

	@Override
	public String toString()
	{
		return String.format(Base64.concat(-32 - -15, ""), header, entries);
	}
}
