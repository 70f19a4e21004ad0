package com.lanteza.util;

import java.util.Collection;
import java.util.Map;
import java.util.SortedMap;

/*
 * Null safe collection helpers and floor lookups in sorted maps.
 */
public class CollectionUtils
{
	public static boolean isEmpty(Collection<?> collection)
	{
		return collection == null || collection.isEmpty();
	}

	public static boolean isEmpty(Map<?, ?> map)
	{
		return map == null || map.isEmpty();
	}

	public static int size(Collection<?> collection)
	{
		return collection == null ? 0 : collection.size();
	}

	public static int size(Map<?, ?> map)
	{
		return map == null ? 0 : map.size();
	}

	/*
	 * The greatest key less than or equal to key, or null.
	 */
	public static <K, V> K floorKey(SortedMap<K, V> map, K key)
	{
		if (map == null || key == null)
			return null;
		// An exact match is checked first because headMap excludes the key itself.
		if (map.containsKey(key))
			return key;
		SortedMap<K, V> head = map.headMap(key);
		// lastKey of the head map is the greatest key strictly below key.
		return head.isEmpty() ? null : head.lastKey();
	}

	/*
	 * The value of the greatest key less than or equal to key, or null.
	 */
	public static <K, V> V floorValue(SortedMap<K, V> map, K key)
	{
		K floor = floorKey(map, key);
		// A null value stored under the floor key looks the same as having no floor.
		return floor == null ? null : map.get(floor);
	}
}
