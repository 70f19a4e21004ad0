/*
 * Supplies a clock that can be shifted to a chosen current time, and truncates times to 5-second,
 * minute, hour or day steps; every no-argument helper goes through getNow, so one setCurrentTime
 * call shifts them all.
 */
package com.lanteza.wms.stats.utils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class StatsUtilsDateTime
{
	static int offsetMillis = 0;

	public static void setCurrentTime(DateTime currentTime)
	{
		DateTime systemTime = DateTime.now(DateTimeZone.UTC);
		// The gap is kept in an int, so it must lie within about plus or minus 24.8 days (2^31
		// ms); a larger gap wraps when cast.
		offsetMillis = (int) (currentTime.getMillis() - systemTime.getMillis());
	}

	public static DateTime getNow()
	{
		return DateTime.now(DateTimeZone.UTC).plusMillis(offsetMillis);
	}

	public static DateTime getNow(DateTimeZone tz)
	{
		return DateTime.now(tz).plusMillis(offsetMillis);
	}

	public static DateTime getNormalizedToSeconds()
	{
		return getNormalizedToSeconds(getNow());
	}

	public static DateTime getNormalizedToSeconds(DateTime dt)
	{
		return new DateTime(dt.getYear(), dt.getMonthOfYear(), dt.getDayOfMonth(), dt.getHourOfDay(), dt.getMinuteOfHour(), normalizeSeconds(dt), dt.getZone());
	}

	public static DateTime getNormalizedToMinutes()
	{
		return getNormalizedToMinutes(getNow());
	}

	public static DateTime getNormalizedToMinutes(DateTime dt)
	{
		return new DateTime(dt.getYear(), dt.getMonthOfYear(), dt.getDayOfMonth(), dt.getHourOfDay(), dt.getMinuteOfHour(), 0, dt.getZone());
	}

	public static DateTime getNormalizedToHours()
	{
		return getNormalizedToHours(getNow());
	}

	public static DateTime getNormalizedToHours(DateTime dt)
	{
		return new DateTime(dt.getYear(), dt.getMonthOfYear(), dt.getDayOfMonth(), dt.getHourOfDay(), 0, 0, dt.getZone());
	}

	public static DateTime getNormalizedToDays()
	{
		return getNormalizedToDays(getNow());
	}

	public static DateTime getNormalizedToDays(DateTime dt)
	{
		return new DateTime(dt.getYear(), dt.getMonthOfYear(), dt.getDayOfMonth(), 0, 0, 0, dt.getZone());
	}

	public static int normalizeSeconds(DateTime dt)
	{
		// Rounds down to a multiple of 5: 37 gives 35, 4 gives 0.
		int ret = dt.getSecondOfMinute();

		if (ret != 0)
			ret = (ret / 5) * 5;

		return ret;
	}

	public static int compare(DateTime dateTime1, DateTime dateTime2)
	{
		// Returns the first nonzero field difference, not -1/0/1: with equal years, March against
		// May gives -2. Milliseconds and zone are ignored, and each time's fields are read in its
		// own zone.
		int ret = dateTime1.getYear() - dateTime2.getYear();

		if (ret == 0)
			ret += dateTime1.getMonthOfYear() - dateTime2.getMonthOfYear();

		if (ret == 0)
			ret += dateTime1.getDayOfMonth() - dateTime2.getDayOfMonth();

		if (ret == 0)
			ret += dateTime1.getHourOfDay() - dateTime2.getHourOfDay();

		if (ret == 0)
			ret += dateTime1.getMinuteOfHour() - dateTime2.getMinuteOfHour();

		if (ret == 0)
			ret += dateTime1.getSecondOfMinute() - dateTime2.getSecondOfMinute();

		return ret;
	}

	public static int getHoursOffsetFromUTC()
	{
		DateTimeZone tz = DateTimeZone.getDefault();
		// Integer division truncates: a +5:30 zone gives 19,800,000 ms, so 5. This uses the real
		// clock, not the shifted one.
		return tz.getOffset(DateTime.now()) / 1000 / 60 / 60;
	}
}
