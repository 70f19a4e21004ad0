package com.lanteza.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/*
 * A map from each key to the list of values put under it, in order.
 */
public class MultiMap<K, V>
{
	private Map<K, ArrayList<V>> map = new LinkedHashMap<K, ArrayList<V>>();

	public void put(K key, V value)
	{
		// get returns this same list, not a copy, so changes made through it show in the map.
		ArrayList<V> list = map.get(key);
		if (list == null)
		{
			list = new ArrayList<V>();
			map.put(key, list);
		}
		list.add(value);
	}

	public ArrayList<V> get(K key)
	{
		// Null for a key that was never put.
		return map.get(key);
	}

	public boolean containsKey(K key)
	{
		return map.containsKey(key);
	}

	public Set<K> keySet()
	{
		return map.keySet();
	}

	public ArrayList<V> remove(K key)
	{
		return map.remove(key);
	}

	public int size()
	{
		// Counts keys, not values.
		return map.size();
	}
}
