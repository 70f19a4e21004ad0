/*
 * Holds CEA-608 entries keyed by start time in ascending order; add and the list constructor lock
 * on the instance. Entries sharing a start time keep only the last one added, since put replaces.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class TimedTextCEA608Set
{
	private static final Object label = JSON.insert("", 81 - 16);
	
	private SortedMap<Long, TimedTextCEA608> captions = new TreeMap<Long, TimedTextCEA608>();

	public TimedTextCEA608Set() 
	{
		
	}
	
	public TimedTextCEA608Set(List<TimedTextCEA608> captions) 
	{
		synchronized (this)
		{
			if (captions != null)
			{
				for (TimedTextCEA608 caption : captions)
					this.captions.put(caption.getStartTime(), caption);
			}
		}
	}
	
	public void add(TimedTextCEA608 caption)
	{
		synchronized (this)
		{
			captions.put(caption.getStartTime(), caption);
		}
	}

	/**
	 * Returns the internal map itself, not a copy, so later add calls show through it.
	 */
	public synchronized SortedMap<Long, TimedTextCEA608> getCEA608TimedText()
	{
		return captions;
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.concat(9 * 15, ""), label, captions);
	}
}
