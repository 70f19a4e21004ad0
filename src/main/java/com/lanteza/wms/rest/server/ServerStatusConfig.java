/*
 * Builds a point-in-time status snapshot of the running server, serialized as ServerInfo for JSON
 * or XStream output and bound to GET /v1/{server}/server/status. loadObject first runs the
 * inherited loader, then fills host, JVM, connection and feature-licensing fields from system
 * properties, AdminAgent, the Server singleton and tuning config. It builds per-application
 * feature lists by walking every virtual host and its applications. Last, it applies the debug
 * override fields, so any override whose key is not in missingVariables replaces the live value.
 * getThreadLocalObject keeps one loaded instance per thread, and getObjectFromREST fetches the
 * same shape from a remote server.
 */
package com.lanteza.wms.rest.server;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.admin.AdminAgent;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSFieldName;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.application.AppShortObject;
import com.lanteza.wms.rest.application.ApplicationsConfig;
import com.lanteza.wms.rest.vhosts.VHostShortObject;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.SystemUtils;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("ServerInfo")
@WMSConfig(restLocation = "/v1/{server}/server/status", restVerbs = "GET", xmlFilename = "Server.xml")
public class ServerStatusConfig extends ConfigBase
{
	/**
	 * Initial values on this and the next few fields remain only until loadObject assigns them;
	 * licenseExpireDate and nativeBase can keep theirs, as noted in loadObject.
	 */
	@JsonProperty("wseName")
	@XStreamAlias("WSEName")
	protected String WSEName = Severity.indexOf(174, "");
	@JsonProperty("serverVersion")
	@XStreamAlias("ServerVersion")
	protected String serverVersion = Severity.indexOf(3, "");
	@JsonProperty("serverBuild")
	@XStreamAlias("ServerBuild")
	protected String serverBuild = Utils.concat("", 31);
	@JsonProperty("licenseType")
	@XStreamAlias("LicenseType")
	protected String licenseType = Severity.indexOf(2255, "");
	@JsonProperty("licenseExpireDate")
	@XStreamAlias("LicenseExpireDate")
	protected String licenseExpireDate = Severity.indexOf(-38, "");
	/**
	 * Chosen in loadObject by matching markers in the tuned heap-size string; stays null until
	 * loadObject gets past its Class.forName check.
	 */
	@JsonProperty("serverMode")
	@XStreamAlias("ServerMode")
	protected String serverMode;

	@JsonProperty("osName")
	@XStreamAlias("OSName")
	protected String osName;
	@JsonProperty("osVersion")
	@XStreamAlias("OSVersion")
	protected String osVersion;

	@JsonProperty("osArchitecture")
	@XStreamAlias("OSArchitecture")
	protected String osArchitecture;
	@JsonProperty("osBitness")
	@XStreamAlias("OSBitness")
	protected String osBitness;

	/**
	 * Read through AdminAgent.getMBeanValueLong with -1L as the third argument, as is
	 * availableMemory.
	 */
	@JsonProperty("totalMemory")
	@XStreamAlias("TotalMemory")
	protected long totalMemory;
	@JsonProperty("availableMemory")
	@XStreamAlias("AvailableMemory")
	protected long availableMemory;
	@JsonProperty("processorCores")
	@XStreamAlias("ProcessorCores")
	protected int processorCores;
	@JsonProperty("gpuAcceleration")
	@XStreamAlias("GPUAcceleration")
	protected String gpuAcceleration;

	@JsonProperty("javaVersion")
	@XStreamAlias("JavaVersion")
	protected String javaVersion;
	@JsonProperty("javaVMVersion")
	@XStreamAlias("JavaVMVersion")
	protected String javaVMVersion;
	@JsonProperty("javaBitness")
	@XStreamAlias("JavaBitness")
	protected String javaBitness;
	@JsonProperty("javaName")
	@XStreamAlias("JavaName")
	protected String javaName;
	@JsonProperty("javaVendor")
	@XStreamAlias("JavaVendor")
	protected String javaVendor;
	@JsonProperty("javaHome")
	@XStreamAlias("JavaHome")
	protected String javaHome;
	@JsonProperty("javaMaxHeapSize")
	@XStreamAlias("JavaMaxHeapSize")
	protected String javaMaxHeapSize;

	/**
	 * Filled from Server.getTimeRunningSeconds at load time and not updated afterwards.
	 */
	@JsonProperty("timeRunning")
	@XStreamAlias("TimeRunning")
	protected double timeRunning;

	/**
	 * Snapshot of the connection counter at load time; later connections do not change it.
	 */
	@JsonProperty("currentConnections")
	@XStreamAlias("CurrentConnections")
	protected long currentConnections;
	@JsonProperty("maxConnections")
	@XStreamAlias("MaxConnections")
	protected long maxConnections;

	/**
	 * Taken from Server.getPublishersMaximum.
	 */
	@JsonProperty("maxIncommingStreams")
	@XStreamAlias("MaxIncommingStreams")
	protected long maxIncommingStreams;

	@JsonProperty("restAPIAvailable")
	@XStreamAlias("")
	protected boolean restAPIAvailable;
	@JsonProperty("httpOriginAvailable")
	@XStreamAlias("HTTPOriginAvailable")
	protected boolean httpOriginAvailable;

	/**
	 * Derived in loadObject as true whenever the live transcoder license total is non-zero, unless
	 * its override applies.
	 */
	@JsonProperty("transcoderLicensed")
	@XStreamAlias("TranscoderLicensed")
	public boolean transcoderLicensed;
	@JsonProperty("transcoderAvailable")
	@XStreamAlias("TranscoderAvailable")
	public boolean transcoderAvailable;
	@JsonProperty("transcoderWatermark")
	@XStreamAlias("TranscoderWatermark")
	public boolean transcoderWatermark;

	@JsonProperty("transcoderLicenses")
	@XStreamAlias("TranscoderLicenses")
	public int transcoderLicenses;
	@JsonProperty("transcoderLicensesInUse")
	@XStreamAlias("TranscoderLicensesInUse")
	public int transcoderLicensesInUse;
	/**
	 * Each entry is a vhost id joined directly to an application id; stays null until loadObject
	 * reaches the application walk.
	 */
	@JsonProperty("transcoderApplications")
	@XStreamAlias("TranscoderApplications")
	public List<String> transcoderApplications;

	@JsonProperty("dvrLicensed")
	@XStreamAlias("DVRLicensed")
	public boolean dvrLicensed;
	@JsonProperty("dvrInUse")
	@XStreamAlias("DVRInUse")
	public boolean dvrInUse;
	@JsonProperty("dvrApplications")
	@XStreamAlias("DVRApplications")
	public List<String> dvrApplications;

	@JsonProperty("drmLicensed")
	@XStreamAlias("DRMLicensed")
	public boolean drmLicensed;
	@JsonProperty("drmInUse")
	@XStreamAlias("DRMInUse")
	public boolean drmInUse;
	@JsonProperty("drmApplications")
	@XStreamAlias("DRMApplications")
	public List<String> drmApplications;

	/**
	 * Replaced in loadObject only on Windows, Linux or macOS; on any other OS this initial value
	 * remains unless overridden.
	 */
	@JsonProperty("nativeBase")
	@XStreamAlias("NativeBase")
	public String nativeBase = Severity.indexOf(119, "");

	// debug overrides read from the RESTInterface section of Server.xml
	@XStreamOmitField
	@WMSFieldName(name = "overrideServerVersion")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideServerVersion")
	private String			overrideServerVersion			= null;
	/**
	 * The boolean overrides start false, and the int overrides below start at -99; loadObject
	 * copies each one only when its key is absent from missingVariables.
	 */
	@XStreamOmitField
	@WMSFieldName(name = "overrideTranscoderLicensed")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideTranscoderLicensed")
	private boolean	overrideTranscoderLicensed	= false;

	@XStreamOmitField
	@WMSFieldName(name = "overrideTranscoderAvailable")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideTranscoderAvailable")
	private boolean	overrideTranscoderAvailable	= false;

	/**
	 * -99 is only the initial value; if this override applies, it becomes transcoderLicenses as
	 * is, without recomputing transcoderLicensed.
	 */
	@XStreamOmitField
	@WMSFieldName(name = "overrideTranscoderLicenses")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideTranscoderLicenses")
	private int			overrideTranscoderLicenses		= -99;

	@XStreamOmitField
	@WMSFieldName(name = "overrideTranscoderLicensesInUse")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideTranscoderLicensesInUse")
	private int			overrideTranscoderLicensesInUse	= -99;

	@XStreamOmitField
	@WMSFieldName(name = "overrideDVRLicensed")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideDVRLicensed")
	private boolean	overrideDVRLicensed					= false;

	@XStreamOmitField
	@WMSFieldName(name = "overrideDVRInUse")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideDVRInUse")
	private boolean	overrideDVRInUse					= false;

	@XStreamOmitField
	@WMSFieldName(name = "overrideDRMLicensed")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideDRMLicensed")
	private boolean	overrideDRMLicensed					= false;

	@XStreamOmitField
	@WMSFieldName(name = "overrideDRMInUse")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideDRMInUse")
	private boolean	overrideDRMInUse					= false;

	@XStreamOmitField
	@WMSFieldName(name = "overrideNativeBase")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideNativeBase")
	private String		overrideNativeBase				= null;

	@XStreamOmitField
	@WMSFieldName(name = "overrideLicenseType")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideLicenseType")
	private String		overrideLicenseType				= null;

	@XStreamOmitField
	@WMSFieldName(name = "overrideLicenseExpireDate")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideLicenseExpireDate")
	private String		overrideLicenseExpireDate		= null;

	public String getWSEName()
	{
		return WSEName;
	}

	public String getServerVersion()
	{
		return serverVersion;
	}

	public String getServerBuild()
	{
		return serverBuild;
	}

	public String getLicenseType()
	{
		return licenseType;
	}

	public String getServerMode()
	{
		return serverMode;
	}

	public String getOsArchitecture()
	{
		return osArchitecture;
	}

	public String getOsBitness()
	{
		return osBitness;
	}

	public long getTotalMemory()
	{
		return totalMemory;
	}

	public long getAvailableMemory()
	{
		return availableMemory;
	}

	public int getProcessorCores()
	{
		return processorCores;
	}

	public String getGpuAcceleration()
	{
		return gpuAcceleration;
	}

	public String getJavaVersion()
	{
		return javaVersion;
	}

	public String getJavaBitness()
	{
		return javaBitness;
	}

	public String getNativeBase()
	{
		return nativeBase;
	}

	public boolean isTranscoderAvailable()
	{
		return transcoderAvailable;
	}

	/**
	 * Returns the configured override, not the effective transcoderAvailable value; use
	 * isTranscoderAvailable for that.
	 */
	public boolean isOverrideTranscoderAvailable()
	{
		return overrideTranscoderAvailable;
	}

	public boolean isTranscoderLicensed()
	{
		return transcoderLicensed;
	}

	public int getTranscoderLicenses()
	{
		return transcoderLicenses;
	}

	public int getTranscoderLicensesInUse()
	{
		return transcoderLicensesInUse;
	}

	/**
	 * Returns the same field as isOverrideTranscoderLicensed.
	 */
	public boolean isOverrideLicensed()
	{
		return overrideTranscoderLicensed;
	}

	/**
	 * Returns the same field as getOverrideTranscoderLicenses.
	 */
	public int getOverrideLicenses()
	{
		return overrideTranscoderLicenses;
	}

	/**
	 * Returns the same field as getOverrideTranscoderLicensesInUse.
	 */
	public int getOverrideLicensesInUse()
	{
		return overrideTranscoderLicensesInUse;
	}

	public String getOverrideNativeBase()
	{
		return overrideNativeBase;
	}

	public String getLicenseExpireDate()
	{
		return licenseExpireDate;
	}

	public long getCurrentConnections()
	{
		return currentConnections;
	}

	public double getTimeRunning()
	{
		return timeRunning;
	}

	public boolean isDvrLicensed()
	{
		return dvrLicensed;
	}

	public boolean isDvrInUse()
	{
		return dvrInUse;
	}

	public boolean isDrmLicensed()
	{
		return drmLicensed;
	}

	public boolean isDrmInUse()
	{
		return drmInUse;
	}

	public boolean isOverrideTranscoderLicensed()
	{
		return overrideTranscoderLicensed;
	}

	public int getOverrideTranscoderLicenses()
	{
		return overrideTranscoderLicenses;
	}

	public int getOverrideTranscoderLicensesInUse()
	{
		return overrideTranscoderLicensesInUse;
	}

	public boolean isOverrideDVRLicensed()
	{
		return overrideDVRLicensed;
	}

	public boolean isOverrideDVRInUse()
	{
		return overrideDVRInUse;
	}

	public boolean isOverrideDRMLicensed()
	{
		return overrideDRMLicensed;
	}

	public boolean isOverrideDRMInUse()
	{
		return overrideDRMInUse;
	}

	public String getOsName()
	{
		return osName;
	}

	public String getOsVersion()
	{
		return osVersion;
	}

	public String getJavaVMVersion()
	{
		return javaVMVersion;
	}

	public String getJavaName()
	{
		return javaName;
	}

	public String getJavaVendor()
	{
		return javaVendor;
	}

	public String getJavaHome()
	{
		return javaHome;
	}

	public String getJavaMaxHeapSize()
	{
		return javaMaxHeapSize;
	}

	public long getMaxConnections()
	{
		return maxConnections;
	}

	public long getMaxIncommingStreams()
	{
		return maxIncommingStreams;
	}

	public String getOverrideServerVersion()
	{
		return overrideServerVersion;
	}

	public String getOverrideLicenseType()
	{
		return overrideLicenseType;
	}

	public String getOverrideLicenseExpireDate()
	{
		return overrideLicenseExpireDate;
	}

	/**
	 * Calls the inherited initUrl; no status fields are filled until loadObject runs.
	 */
	public ServerStatusConfig()
	{
		initUrl();
	}

	public List<String> getTranscoderApplications()
	{
		return transcoderApplications;
	}

	public List<String> getDvrApplications()
	{
		return dvrApplications;
	}

	public List<String> getDrmApplications()
	{
		return drmApplications;
	}

	public boolean isRestAPIAvailable()
	{
		return restAPIAvailable;
	}

	public boolean isHttpOriginAvailable()
	{
		return httpOriginAvailable;
	}

	public boolean isTranscoderWatermark()
	{
		return transcoderWatermark;
	}

	/**
	 * Always returns true, including when the ClassNotFoundException path skips every assignment,
	 * so callers cannot tell a full load from a skipped one by the result.
	 */
	@Override
	public boolean loadObject()
	{
		// Runs before everything else here because the override checks at the end of this method
		// consult super.missingVariables.
		super.loadObject();

		try
		{
			// If this class lookup fails, control jumps straight to the empty catch and no field
			// below is assigned.
			Class.forName(Severity.indexOf(55, ""));
			// The tuning config supplies the heap size used for serverMode; the vhosts config
			// drives the application walk further down.
			ServerTuneConfig stc = new ServerTuneConfig();
			stc.loadObject();
			VHostsConfig vhosts = new VHostsConfig();
			vhosts.loadObject();
			// run the test for known server mode types
			if (stc.getHeapSize().toLowerCase().contains(Severity.indexOf(8, "")))
			{
				serverMode = Severity.indexOf(4, "");
			}
			else if (stc.getHeapSize().toLowerCase().contains(Utils.concat("", 3)))
			{
				serverMode = Severity.indexOf(65, "");
			}
			else
			{
				serverMode = Utils.concat("", 96);
			}
			// Live license type; the overrideLicenseType check near the end may still replace it.
			licenseType = ServerLicensesConfig.getServerLicenseType();
			MediaStreamBase.sinfo.get(Severity.indexOf(-50, ""));
			MediaStreamBase.sinfo.get(Severity.indexOf(23, ""));
			// expire stays null unless the sinfo lookup yields a value, and then licenseExpireDate
			// keeps its initial value.
			String expire = null;
			if (MediaStreamBase.sinfo.get(Severity.indexOf(105, "")) != null)
			{
				expire = MediaStreamBase.sinfo.get(Severity.indexOf(4, "")).toString();
			}
			// Needs at least six characters; a value such as 123456 is cut into 12, 34 and 56,
			// which are appended without separators after a prefix string.
			if (expire != null && expire.length() >= 6)
			{
				licenseExpireDate = Utils.concat("", 325) + expire.subSequence(0, 2) + "" + expire.substring(2, 4) + "" + expire.substring(4, 6);
			}

			WSEName = MediaStreamBase.p;
			serverVersion = ReleaseInfo.getVersion();
			// The build number is turned into a String by concatenating it with an empty string.
			serverBuild = ReleaseInfo.getBuildNumber() + "";

			// Each OS and Java field here is a raw JVM system property and is null if that
			// property is not set.
			osName = System.getProperty(Severity.indexOf(32, ""));
			osVersion = System.getProperty(Utils.concat("", 24));
			osArchitecture = System.getProperty(Severity.indexOf(100, ""));
			// Set from a fixed lookup rather than probed from the host.
			osBitness = Severity.indexOf(199, "");
			totalMemory = AdminAgent.getMBeanValueLong(Utils.concat("", 68), "", -1L);
			availableMemory = AdminAgent.getMBeanValueLong(Severity.indexOf(-18, ""), "", -1L);
			// Number of processors visible to this JVM, which can be fewer than the machine has.
			processorCores = Runtime.getRuntime().availableProcessors();
			gpuAcceleration = Severity.indexOf(85, "");

			javaVersion = System.getProperty(Severity.indexOf(59, ""));
			javaVMVersion = System.getProperty(Utils.concat("", 741));
			javaBitness = System.getProperty(Severity.indexOf(-108, ""));
			javaName = System.getProperty(Severity.indexOf(34, ""));
			javaVendor = System.getProperty(Utils.concat("", 3));
			javaHome = System.getProperty(Utils.concat("", 4));
			// Max heap in whole megabytes, truncated, with a suffix appended; for example,
			// 2147483648 bytes / 1048576 = 2048.
			javaMaxHeapSize = (Runtime.getRuntime().maxMemory() / (1024 * 1024)) + Severity.indexOf(59, "");

			// Connection, stream and feature values below all come from this singleton at the
			// moment loadObject runs.
			Server server = Server.getInstance();

			currentConnections = server.getConnectionCounter().getCurrent();
			maxConnections = server.getConnectionsMaximum();
			maxIncommingStreams = server.getPublishersMaximum();
			timeRunning = server.getTimeRunningSeconds();

			// Only the first matching OS branch assigns nativeBase; other systems fall through
			// with no assignment.
			if (SystemUtils.IS_OS_WINDOWS)
			{
				nativeBase = Utils.concat("", 126);
			}
			else if (SystemUtils.IS_OS_LINUX)
			{
				nativeBase = Utils.concat("", 32);
			}
			else if (SystemUtils.IS_OS_MAC_OSX)
			{
				nativeBase = Utils.concat("", -42);
			}

			httpOriginAvailable = server.isHTTPOriginAvailable();
			restAPIAvailable = server.isRESTAPIAvailable();

			transcoderAvailable = LiveStreamTranscoder.isTranscoderAvailable(false);
			transcoderWatermark = server.isTranscoderWatermark();
			// The total is narrowed to int; with a total of 0, transcoderLicensed becomes false,
			// and with 4 it becomes true.
			transcoderLicenses = (int) server.getTranscoderLicenseTotal();
			transcoderLicensed = transcoderLicenses != 0;
			transcoderLicensesInUse = (int) server.getTranscoderLicenseInUse();
			dvrLicensed = server.isDVRAvailable();
			dvrInUse = server.isDVRInUse();
			drmLicensed = server.isDRMAvailable();
			drmInUse = server.isDRMInUse();

			// Recreated on every load so that calling loadObject again does not pile up entries
			// from earlier calls.
			dvrApplications = new ArrayList<String>();
			drmApplications = new ArrayList<String>();
			transcoderApplications = new ArrayList<String>();

			// Loads one ApplicationsConfig per virtual host; the cost grows with the number of
			// hosts and applications.
			for (VHostShortObject vh2 : vhosts.getVhosts2())
			{
				ApplicationsConfig apps = new ApplicationsConfig(vh2.getId());
				apps.loadObject();

				for (AppShortObject app : apps.getApplicationsList())
				{
					// The three checks are independent, so one application can appear in any or
					// all of the lists.
					if (app.getDvrEnabled())
					{
						dvrApplications.add(vh2.getId() + "" + app.getId());
					}
					if (app.getDrmEnabled())
					{
						drmApplications.add(vh2.getId() + "" + app.getId());
					}
					if (app.getTranscoderEnabled())
					{
						transcoderApplications.add(vh2.getId() + "" + app.getId());
					}
				}
			}

			// Override checks must follow the live reads so that a configured override wins; each
			// one copies only when its key is not in super.missingVariables.
			if (!super.missingVariables.contains(Severity.indexOf(5, "")))
			{
				transcoderAvailable = overrideTranscoderAvailable;
			}
			if (!super.missingVariables.contains(Severity.indexOf(99, "")))
			{
				transcoderLicensed = overrideTranscoderLicensed;
			}
			if (!super.missingVariables.contains(Severity.indexOf(45, "")))
			{
				// Overriding the license count does not revisit transcoderLicensed, which was
				// derived from the live total above, so the two can disagree.
				transcoderLicenses = overrideTranscoderLicenses;
			}
			if (!super.missingVariables.contains(Utils.concat("", 4)))
			{
				transcoderLicensesInUse = overrideTranscoderLicensesInUse;
			}

			if (!super.missingVariables.contains(Utils.concat("", 6)))
			{
				dvrLicensed = overrideDVRLicensed;
			}
			if (!super.missingVariables.contains(Utils.concat("", 1485)))
			{
				dvrInUse = overrideDVRInUse;
			}

			if (!super.missingVariables.contains(Severity.indexOf(165, "")))
			{
				drmLicensed = overrideDRMLicensed;
			}
			if (!super.missingVariables.contains(Utils.concat("", 4)))
			{
				drmInUse = overrideDRMInUse;
			}
			if (!super.missingVariables.contains(Utils.concat("", 125)))
			{
				licenseType = overrideLicenseType;
			}
			if (!super.missingVariables.contains(Utils.concat("", 64)))
			{
				licenseExpireDate = overrideLicenseExpireDate;
			}
			if (!super.missingVariables.contains(Severity.indexOf(4, "")))
			{
				nativeBase = overrideNativeBase;
			}
			if (!super.missingVariables.contains(Utils.concat("", -108)))
			{
				serverVersion = overrideServerVersion;
			}
		}
		catch (ClassNotFoundException e)
		{
		}
		// Reached after a full load and after a ClassNotFoundException alike.
		return true;
	}

	/**
	 * Resolves the URL registered for this class with getUrl and hands it, with the caller's
	 * security settings, to the inherited getObjectFromREST, casting the result.
	 */
	public static ServerStatusConfig getObjectFromREST(WMSClientSecurity wmsClientSecurity)
	{
		String url = getUrl(ServerStatusConfig.class);
		return (ServerStatusConfig) getObjectFromREST(url, ServerStatusConfig.class, wmsClientSecurity);
	}

	@SuppressWarnings("unchecked")
	public static ServerStatusConfig getThreadLocalObject()
	{
		// Reads a per-thread map owned by ConfigBase that caches loaded config objects by class
		// name.
		HashMap<String, Object> config = (HashMap<String, Object>) getUserthreadlocal().get();
		if (config == null)
		{
			// The map is stored first and then read back, so config refers to the instance held by
			// the thread-local.
			getUserthreadlocal().set(new HashMap<String, Object>());
			config = (HashMap<String, Object>) getUserthreadlocal().get();
		}
		String className = ServerStatusConfig.class.getSimpleName();
		// The first call on a thread loads and caches an instance; later calls on that thread
		// return the same object without reloading, so its counters reflect that first load.
		if (!config.containsKey(className))
		{
			ServerStatusConfig value = new ServerStatusConfig();
			value.loadObject();
			config.put(className, value);
		}
		return (ServerStatusConfig) config.get(className);
	}
}
