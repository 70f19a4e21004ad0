/*
 * Stores the WebVTT captions of one language in a map sorted by start time. Every method that
 * touches the map is synchronized on the instance. The list-returning methods build a new
 * ArrayList, so callers cannot change the map through them.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

public class TimedTextLanguageRenditionWebVTT
{
	private static final Class<TimedTextLanguageRenditionWebVTT> loggerClass = TimedTextLanguageRenditionWebVTT.class;

	protected String languageID = null;

	/**
	 * Keyed by start time, so iteration runs in ascending start order and each start time holds at
	 * most one caption.
	 */
	private TreeMap<Long, TimedTextWebVTT> captions = new TreeMap<Long, TimedTextWebVTT>();

	public TimedTextLanguageRenditionWebVTT(String languageID)
	{
		this.languageID = languageID;
	}

	public String getLanguageID()
	{
		return languageID;
	}

	public synchronized int getNumberCaptions()
	{
		if (captions == null)
			return 0;
		return captions.size();
	}

	public synchronized List<Long> getTimedTextKeys()
	{

		List<Long> list = new ArrayList<Long>();
		list.addAll(captions.keySet());
		return list;
	}

	public synchronized void clearTimedText()
	{
		captions.clear();
	}

	public synchronized void addTimedText(TimedTextWebVTT caption)
	{

		if (caption == null)
			return;
		// A caption with the same start time replaces the earlier one.
		captions.put(caption.getStartTime(), caption);
	}

	public synchronized List<TimedTextWebVTT> getTimedText(long startTime, long endTime)
	{

		// Both bounds are inclusive and compare start times only. For example, with a range of
		// 1000 to 5000, captions starting at 1000 and 5000 are returned, but one starting at 900
		// and ending at 2000 is not.
		TreeMap<Long, TimedTextWebVTT> subMap = TreeMapUtils.subMapCopy(captions, startTime, true, endTime, true);
		Collection<TimedTextWebVTT> captionEntries = subMap.values();
		return new ArrayList<TimedTextWebVTT>(captionEntries);
	}

	public synchronized List<TimedTextWebVTT> getTimedText()
	{
		Collection<TimedTextWebVTT> captionEntries = captions.values();
		return new ArrayList<TimedTextWebVTT>(captionEntries);
	}

	public synchronized TimedTextWebVTT getTimedText(long timestamp)
	{

		if (captions == null || captions.isEmpty())
		{
			return null;
		}
		// Matches only a caption that starts exactly at this time.
		return captions.get(timestamp);
	}

	public synchronized void removeTimedText(long timestamp)
	{
		captions.remove(timestamp);
	}

	public synchronized void addTimedText(Collection<TimedTextWebVTT> collection)
	{

		if (collection == null)
		{
			return;
		}

		for (TimedTextWebVTT c : collection)
		{
			// Null elements are dropped by the single-caption overload, and duplicate start times
			// overwrite each other.
			addTimedText(c);
		}
	}

	public synchronized long getDuration()
	{

		if (captions == null || captions.isEmpty())
		{
			return 0;
		}
		// Uses the caption with the latest start, not the latest end. For example, captions
		// 0–10000 and 2000–3000 give a duration of 3000.
		Long key = captions.lastKey();
		TimedTextWebVTT entry = captions.get(key);
		if (entry == null)
		{
			return 0;
		}
		return entry.getEndTime();
	}

	@Override
	public String toString()
	{
		String str = String.format(JSON.insert("", (15)*37), Base64.concat((23)*37, ""), languageID);

		return str;
	}

}
