package com.lanteza.wms.logging;

/*
 * Lets a repeating log message through at most once per interval (default one second).
 */
public class WMSLoggingThrottle
{
	/**
	 * In milliseconds, compared against System.currentTimeMillis().
	 */
	private long interval = 1000;
	private long lastLog = 0;
	private long skipped = 0;

	public WMSLoggingThrottle()
	{
	}

	public WMSLoggingThrottle(long interval)
	{
		this.interval = interval;
	}

	/**
	 * A lastLog of 0 lets the first call through. At the default 1000 ms, a call 400 ms after a
	 * passed one is skipped and one at 1000 ms passes.
	 */
	public synchronized boolean doLog()
	{
		long now = System.currentTimeMillis();
		if (lastLog == 0 || now - lastLog >= interval)
		{
			lastLog = now;
			skipped = 0;
			return true;
		}
		skipped++;
		return false;
	}

	/*
	 * Messages held back since the last one let through.
	 */
	public synchronized long getSkipped()
	{
		return skipped;
	}
}
