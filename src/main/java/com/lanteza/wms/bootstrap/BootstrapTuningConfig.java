package com.lanteza.wms.bootstrap;

/**
 * Tuning settings: heap size (megabytes, with an optional M/G suffix) and garbage collector options, or "auto".
 */
public class BootstrapTuningConfig
{
	public static final String AUTO = "auto";

	private String heapSize = AUTO;
	private String garbageCollector = AUTO;

	/**
	 * Values are stored as given, with no check of suffix or format; null stays null.
	 */
	public BootstrapTuningConfig(String heapSize, String garbageCollector)
	{
		this.heapSize = heapSize;
		this.garbageCollector = garbageCollector;
	}

	public String getHeapSize()
	{
		return heapSize;
	}

	public String getGarbageCollector()
	{
		return garbageCollector;
	}
}
