package com.lanteza.util;

import java.util.TreeMap;

/*
 * TreeMap helpers.
 */
public class TreeMapUtils
{
	/*
	 * A copy of the part of map from fromKey to toKey (each end in or out as asked).
	 */
	public static <K, V> TreeMap<K, V> subMapCopy(TreeMap<K, V> map, K fromKey, boolean fromInclusive, K toKey, boolean toInclusive)
	{
		// With natural ordering, a reversed range gives an empty map instead of the
		// IllegalArgumentException that subMap throws. With a comparator this check is skipped.
		if (map.comparator() == null && ((Comparable<K>)fromKey).compareTo(toKey) > 0)
			return new TreeMap<K, V>();
		// The copy is detached, so later edits to either map do not reach the other.
		return new TreeMap<K, V>(map.subMap(fromKey, fromInclusive, toKey, toInclusive));
	}

	/*
	 * The least key greater than or equal to key, or null.
	 */
	public static <K, V> K ceilingKey(TreeMap<K, V> map, K key)
	{
		// A null map gives null instead of throwing.
		return map == null ? null : map.ceilingKey(key);
	}
}
