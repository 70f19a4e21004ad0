package com.lanteza.wms.bootstrap;

/**
 * What the machine offers for tuning: processor cores and the Java heap (megabytes).
 */
public class BootstrapSystemTuningInfo
{
	private static BootstrapSystemTuningInfo instance = null;

	private int cores = 1;
	private long heapMemory = 0;

	/**
	 * Read once, on the first call, then kept for the life of the JVM. Heap is whole megabytes,
	 * truncated: 2047.9 MB gives 2047.
	 */
	public static synchronized BootstrapSystemTuningInfo getSystemTuningInfo()
	{
		if (instance == null)
		{
			instance = new BootstrapSystemTuningInfo();
			instance.cores = Runtime.getRuntime().availableProcessors();
			instance.heapMemory = Runtime.getRuntime().maxMemory() / (1024 * 1024);
		}
		return instance;
	}

	public int getCores()
	{
		return cores;
	}

	public long getHeapMemory()
	{
		return heapMemory;
	}
}
