package com.lanteza.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/*
 * Time formatting for logs and captions.
 */
public class TimeUtils
{
	/*
	 * HH:MM:SS (with the hours left out when zero and showHours is false).
	 */
	public static String formatSeconds(long seconds, boolean showHours)
	{
		// Hours are not wrapped at 24. For example, 90000 s gives "25:00:00" and 3725 s gives
		// "01:02:05".
		long h = seconds / 3600;
		long m = (seconds / 60) % 60;
		long s = seconds % 60;
		if (!showHours && h == 0)
			return String.format("%02d:%02d", m, s);
		return String.format("%02d:%02d:%02d", h, m, s);
	}

	/*
	 * HH:MM:SS.mmm
	 */
	public static String formatMilliseconds(long milliSeconds)
	{
		// The sign is taken off first, because % and / on a negative value would give negative
		// fields. For example, -1500 gives "-00:00:01.500".
		String sign = milliSeconds < 0 ? "-" : "";
		milliSeconds = Math.abs(milliSeconds);
		return sign + formatSeconds(milliSeconds / 1000, true) + String.format(".%03d", milliSeconds % 1000);
	}

	/*
	 * ISO 8601 UTC time with milliseconds.
	 */
	public static String formatUtcTime(long milliSeconds)
	{
		// A new SimpleDateFormat is made on each call, because the class is not thread-safe.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(milliSeconds));
	}
}
