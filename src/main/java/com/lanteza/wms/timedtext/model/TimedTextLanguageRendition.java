/*
 * Collects the caption entries of one language in a map ordered by start time, so range and full
 * queries return cues in time order. Map reads and writes are synchronized on the rendition
 * itself, and list results are new lists whose entries are shared with the map. lastTimedText
 * remembers the most recently added entry, which need not be the one with the latest start.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

public class TimedTextLanguageRendition
{
	private static final Class<TimedTextLanguageRendition> ownerClass = TimedTextLanguageRendition.class;
		
	protected String languageID = null;

	/**
	 * Keyed by start time, so adding an entry whose start equals an existing one replaces it.
	 */
	private TreeMap<Long, TimedTextEntry> timedTextByStart = new TreeMap<Long, TimedTextEntry>();
	protected WMSProperties properties = new WMSProperties();
	
	private TimedTextEntry lastTimedText = null;
	
	public TimedTextLanguageRendition(String languageID) 
	{
		this.languageID = languageID;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getLanguageID()
	{
		return languageID;
	}

	public void setLanguageID(String languageID)
	{
		this.languageID = languageID;
	}

	public synchronized void clearTimedText()
	{
		timedTextByStart.clear();
		// clearTimedText is the only method that resets lastTimedText; removeTimedText does not
		// touch it.
		lastTimedText = null;
	}

	public synchronized void addTimedText(TimedTextEntry timedText)
	{
		if (timedText != null)
		{
			timedTextByStart.put(timedText.getStartTime(),timedText);
			lastTimedText = timedText;
		}
	}
	
	public synchronized TimedTextEntry removeTimedText(long startTime)  
	{
		return timedTextByStart.remove(startTime);
	}
	
	/**
	 * Adds in iteration order, so among entries sharing a start time the later one wins, and the
	 * last non-null item becomes lastTimedText.
	 */
	public synchronized void addTimedText(Collection<TimedTextEntry> timedTextColl)
	{
		if (timedTextColl == null)
			return;
		
		for (TimedTextEntry timedTextEntry : timedTextColl) 
		{
			addTimedText(timedTextEntry);
		}
	}
	
	/**
	 * Read without synchronization, unlike the map accessors.
	 */
	public TimedTextEntry getLastTimedText()
	{
		return lastTimedText;
	}
	

	public synchronized int getNumberCaptions()
	{
		if (timedTextByStart == null)
			return 0;
		return timedTextByStart.size();
	}

	public synchronized List<Long> getTimedTextKeys()
	{
		List<Long> keys = new ArrayList<Long>();
		keys.addAll(timedTextByStart.keySet());
		return keys;
	}	

	/**
	 * Copies the entries keyed between the two times through TreeMapUtils, passing true for both
	 * bound flags; any exception yields an empty list rather than propagating.
	 */
	public synchronized List<TimedTextEntry> getTimedText(long startTime, long endTime)
	{
		try
		{
			TreeMap<Long, TimedTextEntry> mapCopy = TreeMapUtils.subMapCopy(timedTextByStart, startTime, true, endTime, true);
			List<TimedTextEntry> values = new ArrayList<TimedTextEntry>(mapCopy.values());
			return values;
		}
		catch (Exception e) 
		{ 
			return new ArrayList<TimedTextEntry>(); 
		}
	}	

	public synchronized List<TimedTextEntry> getTimedText()
	{
		List<TimedTextEntry> values = new ArrayList<TimedTextEntry>(timedTextByStart.values());
		return values;
	}	

	public synchronized TimedTextEntry getTimedText(long startTime)
	{
		if (timedTextByStart != null && !timedTextByStart.isEmpty())
		{
			return timedTextByStart.get(startTime);
		}
		return null;
	}	
	
	@Override
	public String toString() 
	{
		return String.format(
		JSON.insert("", 22 - -54),
		Base64.concat(59 * 55, ""),
		languageID,
		StringUtils.toStringList(properties)
		);
	}
}
