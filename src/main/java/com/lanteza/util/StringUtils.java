package com.lanteza.util;

import java.util.Collection;
import java.util.Map;

/*
 * String helpers: the commons-lang ones, plus number, time span and list formatting.
 */
public class StringUtils extends org.apache.commons.lang.StringUtils
{
	public static String valueOf(Object obj)
	{
		return obj == null ? "null" : obj.toString();
	}

	/*
	 * value as hex, zero padded on the left to at least len digits.
	 */
	public static String intToHexStr(int value, int len)
	{
		// Values longer than len are not cut. A negative value gives 8 digits of two's complement.
		return leftPad(Integer.toHexString(value), len, '0');
	}

	/*
	 * value as decimal, zero padded on the left to at least len digits.
	 */
	public static String intToStr(int value, int len)
	{
		return leftPad(Integer.toString(value), len, '0');
	}

	public static String toStringList(Collection<?> list)
	{
		if (list == null)
			return "null";
		StringBuilder ret = new StringBuilder();
		for (Object item : list)
		{
			if (ret.length() > 0)
				ret.append(',');
			ret.append(item);
		}
		return ret.toString();
	}

	public static String toStringList(Map<?, ?> map)
	{
		if (map == null)
			return "null";
		StringBuilder ret = new StringBuilder();
		for (Map.Entry<?, ?> entry : map.entrySet())
		{
			if (ret.length() > 0)
				ret.append(',');
			ret.append(entry.getKey()).append('=').append(entry.getValue());
		}
		return ret.toString();
	}

	/*
	 * A span of milliseconds in words: days, hours, minutes, seconds.
	 */
	public static String stampToString(long stamp)
	{
		long secs = stamp / 1000;
		long days = secs / 86400;
		long hours = (secs / 3600) % 24;
		long minutes = (secs / 60) % 60;
		long seconds = secs % 60;
		StringBuilder ret = new StringBuilder();
		if (days > 0)
			ret.append(days).append(days == 1 ? " day " : " days ");
		if (days > 0 || hours > 0)
			ret.append(hours).append(hours == 1 ? " hour " : " hours ");
		if (days > 0 || hours > 0 || minutes > 0)
			ret.append(minutes).append(minutes == 1 ? " minute " : " minutes ");
		ret.append(seconds).append(seconds == 1 ? " second" : " seconds");
		return ret.toString();
	}

	/*
	 * A span of milliseconds as HH:MM:SS (hours not wrapped).
	 */
	public static String stampToStringNoUnits(long stamp)
	{
		long secs = stamp / 1000;
		// For example, 90061000 gives "25:01:01".
		return String.format("%02d:%02d:%02d", secs / 3600, (secs / 60) % 60, secs % 60);
	}

	/*
	 * Parses [[HH:]MM:]SS[.mmm] (or with ',' before the milliseconds) to milliseconds.
	 */
	public static long stringToMilliseconds(String str)
	{
		str = str.trim().replace(',', '.');
		String[] parts = str.split(":");
		double secs = 0;
		// Each ':' part is one more base 60 place. For example, "01:02:03,5" gives 3723500. An
		// empty part throws NumberFormatException.
		for (String part : parts)
			secs = secs * 60 + Double.parseDouble(part.trim());
		return Math.round(secs * 1000);
	}
}
