/*
 * Serves the server tuning settings over REST at the path in its WMSConfig annotation, answering
 * GET and PUT and mapped to Tune.xml. The configured heap size and garbage collector are bound to
 * XPaths in that file, while the two "current" fields have no XPath and are filled only by
 * loadObject. loadObject gets a tuning config from Bootstrap and the system tuning info, passes
 * both to BootstrapTuningResult.calculateTuning, and copies the result's heap size and GC string
 * before the base class load runs.
 */
package com.lanteza.wms.rest.server;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.bootstrap.BootstrapSystemTuningInfo;
import com.lanteza.wms.bootstrap.BootstrapTuningConfig;
import com.lanteza.wms.bootstrap.BootstrapTuningResult;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLVariable;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("ServerConfig")
@WMSConfig(	restLocation = "/v1/{server}/server/tune", 
			restVerbs = "GET,PUT",
			xmlFilename = "Tune.xml")
public class ServerTuneConfig extends ConfigBase
{	
	@JsonProperty("heapSize")
	@XStreamAlias("HeapSize")
	@WMSXMLVariable(xpath="/Root/Tune/HeapSize/text()")
	protected String heapSize;

	/**
	 * No XPath and no setter, so the file never supplies this value; it stays 0 unless loadObject
	 * gets a non-null tuning result.
	 */
	@JsonProperty("heapSizeCurrent")
	@XStreamAlias("HeapSizeCurrent")
	protected long heapSizeCurrent;

	@JsonProperty("garbageCollector")
	@XStreamAlias("GarbageCollector")
	@WMSXMLVariable(xpath="/Root/Tune/GarbageCollector/text()")
	protected String garbageCollector;

	/**
	 * Like heapSizeCurrent, filled only by loadObject and null until a tuning result is found.
	 */
	@JsonProperty("garbageCollectorCurrent")
	@XStreamAlias("GarbageCollectorCurrent")
	protected String garbageCollectorCurrent;

	public String getHeapSize()
	{
		return this.heapSize;
	}

	public void setHeapSize(String heapSize)
	{
		this.heapSize = heapSize;
	}

	public long getHeapSizeCurrent()
	{
		return this.heapSizeCurrent;
	}

	public String getGarbageCollector()
	{
		return this.garbageCollector;
	}

	public void setGarbageCollector(String garbageCollector)
	{
		this.garbageCollector = garbageCollector;
	}

	public String getGarbageCollectorCurrent()
	{
		return this.garbageCollectorCurrent;
	}

	public ServerTuneConfig() 
	{
		// Runs initUrl on every construction.
		initUrl();
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings()
	{
		// Reports no warnings, whatever the field values.
		return false;
	}
	
	@Override
	public boolean loadObject()
	{
		try
		{
			// A failed class lookup by name throws ClassNotFoundException and skips the whole
			// tuning calculation, so the current fields keep their earlier values.
			Class.forName(Severity.indexOf(294/63, ""));
			BootstrapTuningConfig tuningConfig = Bootstrap.getTuningConfig();
			// Each of the three lookups can return null; any null leaves both current fields
			// untouched and goes on to the base load.
			if (tuningConfig != null)
			{
				BootstrapSystemTuningInfo systemTuningInfo = BootstrapSystemTuningInfo.getSystemTuningInfo();
				if (systemTuningInfo != null)
				{
					BootstrapTuningResult tuningResult = BootstrapTuningResult.calculateTuning(systemTuningInfo, tuningConfig);
					if (tuningResult != null)
					{
						heapSizeCurrent = tuningResult.getHeapSize();
						garbageCollectorCurrent = tuningResult.getGCStr();
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			// The lookup failure is only logged as a warning, and loading still continues.
			log.warn(Utils.concat("",15*21)+e.getMessage());
		}

		// Runs after the current fields are set, whatever happened above, and its result is what
		// the caller gets.
		return super.loadObject();
	}
	
	public static ServerTuneConfig getObjectFromREST(WMSClientSecurity security)
	{
		// Unlike the stats classes, the URL is built from the class alone with no path variables.
		return (ServerTuneConfig)getObjectFromREST(getUrl(ServerTuneConfig.class), ServerTuneConfig.class, security);
	}
}
