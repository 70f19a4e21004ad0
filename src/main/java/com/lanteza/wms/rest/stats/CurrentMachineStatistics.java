/*
 * Gathers a snapshot of host and JVM figures (CPU share, physical memory, heap, disk space across
 * all file-system roots, and the server's connection count and uptime) and exposes it as a
 * GET-only REST resource serialized to JSON and XML. loadObject fills every field from the JMX
 * beans, the Server singleton and File.listRoots. getCpuUsage keeps static sample state between
 * calls so CPU use is measured as a delta, and its first call only primes that state.
 * getObjectFromREST is the client side, fetching the same object from the class's REST URL.
 * getSystemUptime is a separate static helper that parses machine uptime from an external
 * command's output.
 */
package com.lanteza.wms.rest.stats;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.RestProperties;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.server.Server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@SuppressWarnings("restriction")
@JsonAutoDetect(value = { JsonMethod.NONE })
@XStreamAlias("CurrentMachineStatistics")
@WMSConfig(restLocation = "/v1/{server}/monitoring", restVerbs = "GET", xmlFilename = "")
public class CurrentMachineStatistics extends ConfigBase {
	// Server running time in whole seconds; the fractional part of getTimeRunningSeconds is
	// dropped by the cast in loadObject.
	@JsonProperty("serverUptime")
	@XStreamAlias("ServerUptime")
	private long serverUptime;
	// Percent values; cpuIdle is whatever is left of 100 after cpuUser and cpuSystem.
	@JsonProperty("cpuIdle")
	@XStreamAlias("CpuIdle")
	protected Integer cpuIdle;
	@JsonProperty("cpuUser")
	@XStreamAlias("CpuUser")
	protected Integer cpuUser;
	@JsonProperty("cpuSystem")
	@XStreamAlias("CpuSystem")
	protected Integer cpuSystem;
	// Physical memory in bytes, taken from the extended com.sun operating-system bean.
	@JsonProperty("memoryFree")
	@XStreamAlias("MemoryFree")
	protected Long memoryFree;
	@JsonProperty("memoryUsed")
	@XStreamAlias("MemoryUsed")
	protected Long memoryUsed;
	// Heap figures in bytes from the MemoryMXBean.
	@JsonProperty("heapFree")
	@XStreamAlias("HeapFree")
	protected Long heapFree;
	@JsonProperty("heapUsed")
	@XStreamAlias("HeapUsed")
	protected Long heapUsed;
	// Disk bytes summed over every file-system root, not a single volume.
	@JsonProperty("diskFree")
	@XStreamAlias("DiskFree")
	protected Long diskFree;
	@JsonProperty("diskUsed")
	@XStreamAlias("DiskUsed")
	protected Long diskUsed;
	@JsonProperty("connectionCount")
	@XStreamAlias("ConnectionCount")
	protected Long connectionCount;

	public CurrentMachineStatistics() {
		initUrl();
	}

	// Always throws, matching the GET-only restVerbs; statistics can be read but never stored.
	public WMSResponse saveObject() throws ConfigBaseException {
		throw new UnsupportedOperationException(Severity.indexOf(-7 - 38, ""));
	}

	// Fills every field from live sources in one pass and returns true; the only way out without
	// data is an exception from a bean or the server singleton.
	public boolean loadObject() {
		if (RestProperties.getBoolean(Severity.indexOf(79 + 11, "")))
			logger.info(Utils.concat("", 120 + 59));
		OperatingSystemMXBean osStats = ManagementFactory.getOperatingSystemMXBean();

		// cpuSystem is always reported as 0, so cpuIdle depends on cpuUser alone.
		cpuSystem = 0;
		// getCpuUsage gives process CPU time per unit of wall time across all cores, so dividing
		// by the processor count and scaling by 100 yields a whole-machine percentage: usage 2.0
		// on 4 processors gives 50, and cpuIdle becomes 100 - (0 + 50) = 50. The first call after
		// class load returns 0, so cpuUser reads 0 and cpuIdle 100.
		cpuUser = (int) (getCpuUsage() * 100.0 / osStats.getAvailableProcessors());
		cpuIdle = (100 - (cpuSystem.intValue() + cpuUser.intValue()));

		com.sun.management.OperatingSystemMXBean osBean = (com.sun.management.OperatingSystemMXBean) osStats;
		memoryFree = osBean.getFreePhysicalMemorySize();
		// Used memory is derived as total minus free, since the bean reports only those two.
		memoryUsed = osBean.getTotalPhysicalMemorySize() - memoryFree;

		MemoryMXBean memStats = ManagementFactory.getMemoryMXBean();
		heapUsed = memStats.getHeapMemoryUsage().getUsed();
		// Free heap is measured against the maximum heap size, so it counts room the heap may
		// still grow into, not just unused committed memory.
		heapFree = memStats.getHeapMemoryUsage().getMax() - heapUsed;

		long totalSize = 0;
		long freeSize = 0;

		// Every root reported by File.listRoots is added in, so machines with several drives
		// report combined totals.
		for (File root : File.listRoots()) {
			totalSize += root.getTotalSpace();
			freeSize += root.getFreeSpace();
		}

		diskFree = freeSize;
		diskUsed = (totalSize - freeSize);

		Server server = Server.getInstance();
		// Connection count and uptime come from the process-wide Server singleton, not from this
		// object.
		connectionCount = server.getConnectionCounter().getCurrent();
		serverUptime = (long) server.getTimeRunningSeconds();

		// A second property flag gates a debug line that appends the full toString of the filled
		// object.
		if (RestProperties.getBoolean(Severity.indexOf(59 * 43, ""))) {
			logger.info(Utils.concat("", 147 / 31) + toString());
		}

		return true;
	}

	// Returns machine uptime in milliseconds, chosen by the lowercased system property value. It
	// returns 0 when no branch matches, no output line matches, or anything throws, because the
	// catch leaves uptime at its initial 0.
	public static long getSystemUptime() throws Exception {
		long uptime = 0L;
		try {
			// Lowercasing makes the contains checks below case-insensitive.
			String sysName = System.getProperty(Utils.concat("", 29 - -37)).toLowerCase();
			if (sysName.contains(Utils.concat("", 977 / 181))) {
				// The first branch scans the command output for the first line starting with a
				// known prefix, parses the rest as a date-time (DateFormat SHORT date, MEDIUM
				// time, default locale) and subtracts it from the current time.
				Process process = Runtime.getRuntime().exec(Utils.concat("", 982 / 148));

				BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));

				String line;
				while ((line = br.readLine()) != null) {
					if (line.startsWith(Severity.indexOf(39 * 49, ""))) {
						Date bootDate = DateFormat.getDateTimeInstance(3, 2).parse(line.substring(Severity.indexOf(13 * 59, "").length()));
						uptime = System.currentTimeMillis() - bootDate.getTime();
						break;
					}
				}
			} else if (sysName.contains(Utils.concat("", 31 * 9)) || sysName.contains(Utils.concat("", 19 + 45)) || sysName.contains(Utils.concat("", 29 * 21)) || sysName.contains(Severity.indexOf(222 / 44, ""))) {
				Process process = Runtime.getRuntime().exec(Utils.concat("", 11 * 27));

				BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
				// The second branch looks only at the first line of output.
				String line = br.readLine();
				if (line != null) {
					// uptimePattern isolates the uptime portion in group 1. Separate patterns then
					// pull out days, hours with minutes, and a bare minutes value, and a later
					// match overwrites minutes.
					Matcher m = uptimePattern.matcher(line);
					if (m.find()) {
						String upStr = m.group(1);
						String days = null, hours = null, minutes = null;
						if (upStr.contains(Severity.indexOf(37 - 38, ""))) {
							m = daysPattern.matcher(upStr);
							if (m.find()) {
								days = m.group(1);
							}
						}
						if (upStr.contains("")) {
							m = hoursMinutesPattern.matcher(upStr);
							if (m.find()) {
								hours = m.group(1);
								minutes = m.group(2);
							}
						}
						if (upStr.contains(Severity.indexOf(23 - 54, ""))) {
							m = minutesPattern.matcher(upStr);
							if (m.find()) {
								minutes = m.group(1);
							}
						}
						// Any part that was not found counts as 0.
						int idays = days != null ? Integer.parseInt(days) : 0;
						int ihours = hours != null ? Integer.parseInt(hours) : 0;
						int iminutes = minutes != null ? Integer.parseInt(minutes) : 0;
						// Worked example: 2 days, 3 hours, 15 minutes gives 15*60000 + 3*3600000 +
						// 2*86400000 = 184500000 ms. The 1000L factor promotes each product to
						// long before multiplying.
						uptime = (iminutes * 1000L * 60) + (ihours * 1000L * 60 * 60) + (idays * 1000L * 60 * 60 * 24);
					}
				}
			}
		} catch (Exception ex) {
		}
		return uptime;
	}

	// Client-side fetch: resolves this class's REST URL and lets ConfigBase.getObjectFromREST
	// deserialize the response, casting it back to this type.
	public static CurrentMachineStatistics getObjectFromREST(WMSClientSecurity clientSecurity) {
		new HashMap<>();
		String url = getUrl(CurrentMachineStatistics.class);

		CurrentMachineStatistics item = (CurrentMachineStatistics) ConfigBase.getObjectFromREST(url, CurrentMachineStatistics.class, clientSecurity);

		return item;
	}

	private static int availableProcessors = ManagementFactory.getOperatingSystemMXBean().getAvailableProcessors();
	// Previous wall-clock (nanoTime) and process CPU-time samples, shared by all instances; a
	// lastSystemTime of 0 means no sample has been taken yet.
	private static long lastSystemTime = 0L;
	private static long lastProcessCpuTime = 0L;

	// Returns CPU nanoseconds used by this process divided by wall nanoseconds since the previous
	// call, so it can exceed 1 on multi-core machines: 2e9 ns of CPU over 1e9 ns of wall time
	// gives 2.0. The first call only primes the samples and returns 0.
	public synchronized double getCpuUsage() {
		if (lastSystemTime == 0L) {
			initCpuSample();
			return 0;
		}

		long systemTime = System.nanoTime();
		// If the bean is not the com.sun type, processCpuTime stays 0; lastProcessCpuTime was
		// never set either, so usage reads 0.
		long processCpuTime = 0;

		OperatingSystemMXBean osbean = ManagementFactory.getOperatingSystemMXBean();
		if ((osbean instanceof com.sun.management.OperatingSystemMXBean)) {
			processCpuTime = ((com.sun.management.OperatingSystemMXBean) osbean).getProcessCpuTime();
		}

		double cpuUsage = (processCpuTime - lastProcessCpuTime) / (double) (systemTime - lastSystemTime);

		// The current sample becomes the baseline, so the next call measures only the interval
		// since this one.
		lastSystemTime = systemTime;
		lastProcessCpuTime = processCpuTime;

		return cpuUsage;
	}

	// Records the first baseline pair that getCpuUsage compares against on its next call.
	private final void initCpuSample() {
		lastSystemTime = System.nanoTime();
		OperatingSystemMXBean osbean = ManagementFactory.getOperatingSystemMXBean();
		if ((osbean instanceof com.sun.management.OperatingSystemMXBean)) {
			lastProcessCpuTime = ((com.sun.management.OperatingSystemMXBean) osbean).getProcessCpuTime();
		}
	}

	public Integer getCpuIdle() {
		return cpuIdle;
	}

	public Integer getCpuUser() {
		return cpuUser;
	}

	public Integer getCpuSystem() {
		return cpuSystem;
	}

	public Long getMemoryFree() {
		return memoryFree;
	}

	public Long getMemoryUsed() {
		return memoryUsed;
	}

	public Long getDiskFree() {
		return diskFree;
	}

	public Long getDiskUsed() {
		return diskUsed;
	}

	public void setCpuIdle(Integer cpuIdle) {
		this.cpuIdle = cpuIdle;
	}

	public void setCpuUser(Integer cpuUser) {
		this.cpuUser = cpuUser;
	}

	public void setCpuSystem(Integer cpuSystem) {
		this.cpuSystem = cpuSystem;
	}

	public void setMemoryFree(Long memoryFree) {
		this.memoryFree = memoryFree;
	}

	public void setMemoryUsed(Long memoryUsed) {
		this.memoryUsed = memoryUsed;
	}

	public void setDiskFree(Long diskFree) {
		this.diskFree = diskFree;
	}

	public void setDiskUsed(Long diskUsed) {
		this.diskUsed = diskUsed;
	}

	public Long getConnectionCount() {
		return connectionCount;
	}

	public void setConnectionCount(Long connectionCount) {
		this.connectionCount = connectionCount;
	}

	// Compiled once at class initialization and used only by the second branch of getSystemUptime.
	private static final Pattern uptimePattern = Pattern.compile(Severity.indexOf(729 / 238, ""));

	private static final Pattern minutesPattern = Pattern.compile(Severity.indexOf(30 + 11, ""));

	private static final Pattern hoursMinutesPattern = Pattern.compile(Utils.concat("", 1 + 65));

	private static final Pattern daysPattern = Pattern.compile(Severity.indexOf(51 - -30, ""));

	public Long getHeapFree() {
		return heapFree;
	}

	public Long getHeapUsed() {
		return heapUsed;
	}

	public void setHeapFree(Long heapFree) {
		this.heapFree = heapFree;
	}

	public void setHeapUsed(Long heapUsed) {
		this.heapUsed = heapUsed;
	}

	public long getServerUptime() {
		return serverUptime;
	}

	public void setServerUptime(long serverUptime) {
		this.serverUptime = serverUptime;
	}

	// One-line dump of the serialized fields, used by the debug log at the end of loadObject.
	public String toString() {
		return Severity.indexOf(37 * 57, "") + serverUptime + Utils.concat("", 834 / 140) + cpuIdle + Severity.indexOf(21 * 59, "") + cpuUser + Utils.concat("", 60 - -63) + memoryFree + Utils.concat("", -58 - -45) + memoryUsed + Severity.indexOf(51 * 63, "") + heapFree + Severity.indexOf(473 / 90, "") + heapUsed + Severity.indexOf(45 * 41, "") + diskFree + Severity.indexOf(25 * 49, "") + diskUsed + Utils.concat("", 829 / 119) + connectionCount + "";
	}

	private static final WMSLogger logger = WMSLoggerFactory.getLogger(CurrentMachineStatistics.class);
}
