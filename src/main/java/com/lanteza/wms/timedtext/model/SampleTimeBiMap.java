package com.lanteza.wms.timedtext.model;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Sample numbers and their times, looked up either way.
 */
public class SampleTimeBiMap<K, V extends Comparable<V>>
{
	private final Map<K, V> timeBySample = new HashMap<K, V>();
	private final TreeMap<V, K> sampleByTime = new TreeMap<V, K>();

	/**
	 * Replacing a sample's time removes its old time entry, so the two maps stay in step. Two
	 * samples with the same time keep only the later one in the time map, so size counts samples,
	 * not times.
	 */
	public synchronized void put(K sample, V time)
	{
		V old = timeBySample.put(sample, time);
		if (old != null)
			sampleByTime.remove(old);
		sampleByTime.put(time, sample);
	}

	public synchronized V getTime(K sample)
	{
		return timeBySample.get(sample);
	}

	public synchronized K getSample(V time)
	{
		return sampleByTime.get(time);
	}

	/**
	 * Times up to and including the given time, with their samples.
	 */
	public synchronized SortedMap<V, K> headMapByTime(V time)
	{
		// Returns a copy, so callers can iterate it without holding this lock.
		return new TreeMap<V, K>(sampleByTime.headMap(time, true));
	}

	public synchronized V lastTime()
	{
		return sampleByTime.isEmpty() ? null : sampleByTime.lastKey();
	}

	public synchronized int size()
	{
		return timeBySample.size();
	}
}
