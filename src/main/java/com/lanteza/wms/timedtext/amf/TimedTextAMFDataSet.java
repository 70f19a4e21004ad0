/*
 * Collects AMF captions in a TreeMap keyed by start time, so iteration runs in ascending time
 * order. When two captions share a start time, the one added later replaces the earlier one.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.util.JSON;

import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class TimedTextAMFDataSet
{
	private static final Object label = JSON.insert("", 39 - -30);
	private SortedMap<Long, TimedTextAMF> timedTextMap = new TreeMap<>();

	public TimedTextAMFDataSet()
	{

	}

	/**
	 * A null list leaves the set empty. Duplicate start times in the list keep the entry that
	 * appears last.
	 */
	public TimedTextAMFDataSet(List<TimedTextAMF> timedtext)
	{
		synchronized (this)
		{
			if (timedtext != null)
			{
				Iterator<TimedTextAMF> it = timedtext.iterator();
				TimedTextAMF amf;
				while (it.hasNext())
				{
					amf = it.next();
					timedTextMap.put(amf.getStartTime(), amf);
				}
			}
		}
	}

	public synchronized void add(TimedTextAMF amf)
	{
		timedTextMap.put(amf.getStartTime(), amf);
	}

	/**
	 * Returns the map itself, not a copy, so changes the caller makes show up in this set without
	 * taking its lock.
	 */
	public synchronized SortedMap<Long, TimedTextAMF> getTimedTextMap()
	{
		return timedTextMap;
	}

	public synchronized boolean isEmpty()
	{
		if (timedTextMap == null)
			return true;

		return timedTextMap.isEmpty();
	}

	@Override
	public String toString()
	{
		return String.format(JSON.insert("", 51 * 41), label, timedTextMap);
	}
}
