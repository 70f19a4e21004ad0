package com.lanteza.wms.bootstrap;

/**
 * Heap size (megabytes) and garbage collector options worked out from the tuning settings and the machine.
 */
public class BootstrapTuningResult
{
	public static final String GC_DEFAULT = "-XX:+UseG1GC";

	private long heapSize = 0;
	private String gcStr = GC_DEFAULT;

	/**
	 * Heap defaults to the machine heap from info. A blank, AUTO or unparsable setting keeps that
	 * default. The value is uppercased first so a lowercase suffix works: "2g" gives 2048, "512m"
	 * gives 512, and a bare "768" is taken as megabytes.
	 */
	public static BootstrapTuningResult calculateTuning(BootstrapSystemTuningInfo info, BootstrapTuningConfig config)
	{
		BootstrapTuningResult result = new BootstrapTuningResult();
		result.heapSize = info.getHeapMemory();
		String heapStr = config.getHeapSize() == null ? BootstrapTuningConfig.AUTO : config.getHeapSize().trim().toUpperCase();
		if (!heapStr.equalsIgnoreCase(BootstrapTuningConfig.AUTO) && heapStr.length() > 0)
		{
			try
			{
				long mult = 1;
				if (heapStr.endsWith("G"))
					mult = 1024;
				if (heapStr.endsWith("G") || heapStr.endsWith("M"))
					heapStr = heapStr.substring(0, heapStr.length() - 1);
				result.heapSize = Long.parseLong(heapStr.trim()) * mult;
			}
			catch (NumberFormatException e)
			{
			}
		}
		// Only a non-blank collector setting other than AUTO replaces the G1 default.
		String gc = config.getGarbageCollector();
		if (gc != null && gc.trim().length() > 0 && !gc.trim().equalsIgnoreCase(BootstrapTuningConfig.AUTO))
			result.gcStr = gc.trim();
		return result;
	}

	public long getHeapSize()
	{
		return heapSize;
	}

	public String getGCStr()
	{
		return gcStr;
	}
}
