package com.lanteza.util;

import java.security.Provider;
import java.security.Security;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/*
 * System helpers: OS flags, default time zone and locale, ${name} expansion, NTP time.
 */
public class SystemUtils
{
	/**
	 * Values come from commons-lang and are fixed once this class loads.
	 */
	public static final boolean IS_OS_WINDOWS = org.apache.commons.lang.SystemUtils.IS_OS_WINDOWS;
	public static final boolean IS_OS_LINUX = org.apache.commons.lang.SystemUtils.IS_OS_LINUX;
	public static final boolean IS_OS_MAC_OSX = org.apache.commons.lang.SystemUtils.IS_OS_MAC_OSX;

	/**
	 * Captured once when the class loads; later changes to the JVM defaults do not show here, but
	 * these public fields can be reassigned.
	 */
	public static TimeZone defaultTimeZone = TimeZone.getDefault();
	public static Locale defaultLocale = Locale.getDefault();
	public static TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");

	// seconds from 1900-01-01 (NTP epoch) to 1970-01-01
	private static final long NTP_EPOCH_OFFSET = 2208988800L;

	public static String expandEnvironmentVariables(String str)
	{
		return expandEnvironmentVariables(str, null);
	}

	/*
	 * Replaces each ${name} in str by the map's value for name, else the system property, else the
	 * environment variable; unknown names are left as they are.
	 */
	public static String expandEnvironmentVariables(String str, Map<String, ?> vars)
	{
		// Without "${" the same string is returned unchanged, and null stays null.
		if (str == null || str.indexOf("${") < 0)
			return str;
		StringBuilder ret = new StringBuilder();
		int pos = 0;
		while (true)
		{
			int start = str.indexOf("${", pos);
			// A "${" with no closing brace after it ends the scan, and the rest is copied
			// verbatim. For example, "a${b" stays "a${b".
			int end = start < 0 ? -1 : str.indexOf('}', start + 2);
			if (end < 0)
			{
				ret.append(str.substring(pos));
				break;
			}
			String name = str.substring(start + 2, end);
			// A name the map lacks or maps to null falls through to the system property, then to
			// the environment variable. For example, with {x=1}, "a${x}b" becomes "a1b".
			Object value = vars == null ? null : vars.get(name);
			if (value == null)
				value = System.getProperty(name);
			if (value == null)
				value = System.getenv(name);
			ret.append(str, pos, start);
			// An unresolved reference is copied back as written, braces included.
			ret.append(value == null ? str.substring(start, end + 1) : value.toString());
			pos = end + 1;
		}
		return ret.toString();
	}

	/*
	 * Milliseconds since 1970 to a 64 bit NTP timestamp (32 bit seconds since 1900, 32 bit fraction).
	 */
	public static long toNTPTime(long timeMs)
	{
		// Example: 1500 ms gives 1 + 2208988800 seconds and the fraction below.
		long secs = timeMs / 1000 + NTP_EPOCH_OFFSET;
		// The remaining milliseconds are scaled to units of 2^-32 s. For example, 500 ms gives
		// (500 << 32) / 1000 = 0x80000000, which is half a second.
		long fraction = ((timeMs % 1000) << 32) / 1000;
		return (secs << 32) | fraction;
	}

	/*
	 * Adds the BouncyCastle provider when it is on the class path.
	 */
	public static void addBouncyCastleSecurityProvider()
	{
		// The check by name keeps repeated calls from adding the provider twice.
		if (Security.getProvider("BC") != null)
			return;
		try
		{
			// Loaded by reflection, so there is no compile-time dependency. If the class is absent
			// or fails, the provider list is left as it was. addProvider puts it last in
			// preference order.
			Security.addProvider((Provider)Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider").getDeclaredConstructor().newInstance());
		}
		catch (Exception e)
		{
		}
	}
}
