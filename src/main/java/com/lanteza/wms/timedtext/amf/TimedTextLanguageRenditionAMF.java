/*
 * Stores the captions of one language rendition by start time and gives them sample numbers for
 * track-style access. Sample numbers come from a lazily built index: the captions in ascending
 * start-time order get 0, 1, 2 and so on. Every change to the captions discards the index, and the
 * next sample lookup rebuilds it. All access to the captions and the index is synchronized on the
 * instance.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.timedtext.model.SampleTimeBiMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class TimedTextLanguageRenditionAMF
{
	private final static Class<TimedTextLanguageRenditionAMF> loggerClass = TimedTextLanguageRenditionAMF.class;
	protected String languageID = null;
	/**
	 * A null index means stale or never built; the lookup methods call indexTimeToSample before
	 * using it.
	 */
	SampleTimeBiMap<Long, Long> sampleTimeMap = null;
	private TreeMap<Long, TimedTextAMF> captions = new TreeMap<>();
	/**
	 * Defaults to 99 until setTrackIndex is called.
	 */
	protected int trackIndex = 99;

	public TimedTextLanguageRenditionAMF(String languageID)
	{
		this.languageID = languageID;
	}

	public String getLanguageID()
	{
		return languageID;
	}

	public int getTrackIndex()
	{
		return trackIndex;
	}

	public void setTrackIndex(int trackIndex)
	{
		this.trackIndex = trackIndex;
	}

	public synchronized int getNumberCaptions()
	{
		if (captions == null)
			return 0;
		return captions.size();
	}

	public synchronized List<Long> getTimedTextKeys()
	{
		List<Long> captionKeys = new ArrayList<>();
		captionKeys.addAll(captions.keySet());
		return captionKeys;
	}

	public synchronized void clearTimedText()
	{
		captions.clear();
		sampleTimeMap = null;
	}

	public synchronized void addTimedText(TimedTextAMF amf)
	{
		if (amf != null)
		{
			long timeCode = amf.getStartTime();
			captions.put(timeCode, amf);
			// The captions have changed, so the index is dropped; leaving it would map sample
			// numbers to the wrong start times.
			sampleTimeMap = null;
		}
	}

	public synchronized List<TimedTextAMF> getTimedText(long startTime, long endTime)
	{
		// Both bounds are inclusive. For example, with keys 1000, 3000 and 5000 and a range of
		// 1000 to 3000, the first two captions are returned, as a new list.
		SortedMap<Long, TimedTextAMF> m = TreeMapUtils.subMapCopy(captions, startTime, true, endTime, true);
		return new ArrayList<>(m.values());
	}

	public synchronized List<TimedTextAMF> getTimedText()
	{
		return new ArrayList<>(captions.values());
	}

	public synchronized TimedTextAMF getTimedText(long key)
	{
		if (captions == null || captions.isEmpty())
			return null;
		return captions.get(key);
	}

	public synchronized void removeTimedText(long key)
	{
		captions.remove(key);
		sampleTimeMap = null;
	}

	public synchronized void addTimedText(Collection<TimedTextAMF> amfcaptions)
	{
		if (amfcaptions == null)
			return;
		for (TimedTextAMF amf : amfcaptions)
		{
			addTimedText(amf);
		}
	}

	/**
	 * Returns -1 when no index can be built (there are no captions) or when no sample matches.
	 */
	public synchronized long timecodeToSample(long timecode)
	{
		long sample = -1L;

		if (sampleTimeMap == null)
			indexTimeToSample();

		if (sampleTimeMap != null)
		{
			Long sampleValue = null;
			// Uses the value at the greatest key of the head map as the sample number.
			SortedMap<Long, Long> m = sampleTimeMap.headMapByTime(timecode);
			if (m.size() > 0)
				sampleValue = m.get(m.lastKey());
			// When the head map yields nothing but the last indexed time is later than the
			// timecode, sample 0 is used. For example, with an empty head map and a last time of
			// 5000, timecode 500 gives 0, while timecode 6000 gives -1.
			if (sampleValue == null)
			{
				Long lastTimeCode = sampleTimeMap.lastTime();
				if (lastTimeCode != null && lastTimeCode > timecode)
					sampleValue = 0L;
			}
			if (sampleValue != null)
				sample = sampleValue;
		}
		return sample;
	}

	public synchronized void indexTimeToSample()
	{
		// With no captions the index stays null, so the callers return their defaults: -1 for
		// positions, 0 for size.
		if (captions == null || captions.isEmpty())
			return;

		long captionIndex = 0L;
		sampleTimeMap = new SampleTimeBiMap<>();
		// For start times 1000, 3000 and 5000 this stores (0,1000), (1,3000) and (2,5000).
		for (TimedTextAMF caption : captions.values())
		{
			sampleTimeMap.put(captionIndex, caption.getStartTime());
			captionIndex++;
		}
	}

	public synchronized long sampleToTimecode(long sample)
	{
		long timecode = -1L;
		if (sampleTimeMap == null)
			indexTimeToSample();
		if (sampleTimeMap != null)
		{
			Long lTimecode = sampleTimeMap.getTime(sample);
			if (lTimecode != null)
				timecode = lTimecode;
		}
		return timecode;
	}

	public synchronized long sampleToSize(long sample)
	{
		long sampleSize = 0L;
		if (sampleTimeMap == null)
			indexTimeToSample();
		if (sampleTimeMap != null && captions != null)
		{
			// A sample that is not in the index gives -1, which matches no caption key, so the
			// size stays 0.
			long timecode = sampleToTimecode(sample);
			TimedTextAMF caption = captions.get(timecode);
			if (caption != null)
				sampleSize = caption.getSampleSize();
		}
		return sampleSize;
	}

	public synchronized long getDuration()
	{
		if (captions == null || captions.isEmpty())
			return 0L;
		// Uses the end time of the caption with the latest start, which is not always the largest
		// end time among the captions.
		Long key = captions.lastKey();
		TimedTextAMF amf = captions.get(key);
		if (amf == null)
			return 0L;

		return amf.getEndTime();
	}

	@Override
	public String toString()
	{
		return String.format(Base64.concat(5 - -56, ""), Base64.concat(39 - 21, ""), languageID, trackIndex);
	}
}
