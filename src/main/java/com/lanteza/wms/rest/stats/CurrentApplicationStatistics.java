/*
 * Serves live per-application statistics over REST, read-only, at the monitoring path in its
 * WMSConfig annotation. loadObject reads the vhost and application names from the request
 * variables and finds the vhost through VHostSingleton. It returns false if the vhost is missing.
 * Otherwise it fills the connection-count map, the total, the uptime and the byte counters and
 * rates, either with zeros when the application is not loaded or from the application's eight
 * connection counters and its IO performance counter. getObjectFromREST is the client-side way to
 * fetch the same data, and toString gives the labelled text used in the info log.
 */
package com.lanteza.wms.rest.stats;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.RestProperties;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Stream")
@WMSConfig( restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/monitoring/current", 
			restVerbs = "GET",
			xmlFilename = "Application.xml")
public class CurrentApplicationStatistics extends ApplicationConfigBase
{	
	/**
	 * Not serialized; set by the two-argument constructor and overwritten by loadObject.
	 */
	@JsonIgnore
	private String applicationName;
	
	@JsonProperty("uptime")
	@XStreamAlias("Uptime")
	protected Long uptime;

	@JsonProperty("bytesIn")
	@XStreamAlias("BytesIn")
	protected Long bytesIn;

	@JsonProperty("bytesOut")
	@XStreamAlias("BytesOut")
	protected Long bytesOut;

	/**
	 * Primitive, unlike uptime and the byte totals, so it serializes as 0 rather than null before
	 * any load.
	 */
	@JsonProperty("bytesInRate")
	@XStreamAlias("BytesInRate")
	protected long bytesInRate;

	@JsonProperty("bytesOutRate")
	@XStreamAlias("BytesOutRate")
	protected long bytesOutRate;
	
	@JsonProperty("totalConnections")
	@XStreamAlias("TotalConnections")
	protected Long totalConnections;
	
	@JsonProperty("connectionCount")
	@XStreamAlias("ConnectionCount")
	protected Map<String,Long> connectionCount = new HashMap<String, Long>();	
	
	private static final WMSLogger logger = WMSLoggerFactory.getLogger(CurrentApplicationStatistics.class);
	
	public CurrentApplicationStatistics()
	{
		// This no-argument constructor registers two key fields but, unlike the other constructor,
		// neither fills the string key map nor calls initUrl.
		addFieldForKeyMap(Utils.concat("",4+119),Utils.concat("",4+119),true); 
		addFieldForKeyMap(Utils.concat("",26- -11),Utils.concat("",26- -11),true); 
	}

	public CurrentApplicationStatistics(String vhost, String appName)
	{
		super(vhost, appName);
		// Set here as well as being passed to super.
		this.vhost = vhost;
		this.applicationName = appName;
		
		addFieldForKeyMap(Severity.indexOf(946/146, ""),Severity.indexOf(946/146, ""),true); 
		addToStringKeyMap(Severity.indexOf(1410/216, ""), vhost);		
		addFieldForKeyMap(Severity.indexOf(39*13, ""),Severity.indexOf(39*13, ""),true); 
		addToStringKeyMap(Utils.concat("",7*27),appName);
		
		// initUrl runs only after both key maps are filled.
		initUrl();
	}

	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		// Every save fails, which matches the GET-only restVerbs.
		throw new UnsupportedOperationException(Severity.indexOf(33+120, ""));
	}

	@Override
	public boolean loadObject()
	{
		// Replaces whatever the constructor stored with the request variables, so the lookups
		// below use the request's names.
		vhost=getStringVariable(Utils.concat("",33*43));
		applicationName=getStringVariable(Utils.concat("",59*15));
		
		// Logging depends on a boolean from RestProperties, so it is off unless that property is
		// set true.
		if(RestProperties.getBoolean(Severity.indexOf(503/151, "")))
			logger.info(Utils.concat("",565/91)+vhost+Utils.concat("",596/124)+applicationName);
		
		IVHost vhostObj = VHostSingleton.getInstance(vhost);
		// A missing vhost returns false before any field is touched, so earlier values stay as
		// they were.
		if(vhostObj == null)
			return false;	
		
		IApplication vhostApp = null;
		// An application that exists but is not loaded is never fetched, so it is reported with
		// zeros just like an unknown one.
		if(vhostObj.isApplicationLoaded(applicationName))	
			 vhostApp = vhostObj.getApplication(applicationName);
		
		if (vhostApp == null)
		{
			// Puts eight keys at zero so the response keeps the same shape as a live application.
			connectionCount.put(Severity.indexOf(20-30, ""), 0L);
			connectionCount.put(Utils.concat("",17*49), 0L);
			connectionCount.put(Severity.indexOf(911/230, ""), 0L);
			connectionCount.put(Severity.indexOf(-64-45, ""), 0L);
			connectionCount.put(Severity.indexOf(594/153, ""), 0L);
			connectionCount.put(Utils.concat("",9*47), 0L);
			connectionCount.put(Utils.concat("",1208/220), 0L);
			connectionCount.put(Severity.indexOf(13-7, ""), 0L);
			
			totalConnections = 0L;
			uptime = 0L;
			bytesIn = 0L;
			bytesOut = 0L;
			bytesInRate = 0L;
			bytesOutRate = 0L;
		}		
		else
		{
			// Counter indices 0 to 7 each go to one key, in a different order from the indices.
			connectionCount.put(Severity.indexOf(405/114, ""), vhostApp.getConnectionCounter(2).getCurrent());
			connectionCount.put(Severity.indexOf(-12- -54, ""), vhostApp.getConnectionCounter(7).getCurrent());
			connectionCount.put(Utils.concat("",46+117), vhostApp.getConnectionCounter(6).getCurrent());
			connectionCount.put(Utils.concat("",104-41), vhostApp.getConnectionCounter(4).getCurrent());
			connectionCount.put(Utils.concat("",1433/223), vhostApp.getConnectionCounter(3).getCurrent());
			connectionCount.put(Utils.concat("",58+92), vhostApp.getConnectionCounter(5).getCurrent());
			connectionCount.put(Severity.indexOf(37*17, ""), vhostApp.getConnectionCounter(0).getCurrent());
			connectionCount.put(Utils.concat("",27+41), vhostApp.getConnectionCounter(1).getCurrent());
			
			totalConnections = 0L;
			// Reads the same eight counters a second time, so if they change between the two reads
			// the total can differ from the sum of the map entries. For example, with counters 3,
			// 0, 5 and the rest 0, the total is 8.
			for (int i = 0; i < 8; i++)
			{
				totalConnections  += vhostApp.getConnectionCounter(i).getCurrent();
			}
			
			// The cast drops the fraction of a second, so 12.9 becomes 12; the two rate casts
			// below also truncate.
			uptime = (long) vhostApp.getTimeRunningSeconds();
			bytesIn = vhostApp.getIoPerformanceCounter().getMessagesInBytes();
			bytesOut = vhostApp.getIoPerformanceCounter().getMessagesOutBytes();
			bytesInRate = (long) vhostApp.getIoPerformanceCounter().getMessagesInBytesRate();
			bytesOutRate = (long) vhostApp.getIoPerformanceCounter().getMessagesOutBytesRate();
		}	
		
		if(RestProperties.getBoolean(Utils.concat("",25*61)))
			logger.info(Utils.concat("",-41- -10)+vhost+Severity.indexOf(619/141, "")+applicationName+Severity.indexOf(88+1, "")+this.toString());
		// Reached for both branches, so a known vhost always yields true even when the application
		// is not loaded.
		return true;
	}
	
	public static CurrentApplicationStatistics getObjectFromREST(String vhost, String appName,WMSClientSecurity security)
	{
		HashMap<String, String> vars = new HashMap<String, String>();
		// Two entries fill the vhost and application placeholders of the REST location.
		vars.put(Utils.concat("",728/199), vhost);
		vars.put(Utils.concat("",15- -46), appName);
		return (CurrentApplicationStatistics)getObjectFromREST(getUrl(vars, CurrentApplicationStatistics.class), CurrentApplicationStatistics.class, security);
	}

	public Long getUptime()
	{
		return this.uptime;
	}

	public Long getBytesIn()
	{
		return this.bytesIn;
	}

	public Long getBytesOut()
	{
		return this.bytesOut;
	}
	public Long getTotalConnections() 
	{
		return this.totalConnections;
	}

	public Map<String,Long> getConnectionCount()
	{
		// Returns the field itself, so changes made by the caller show up in this object.
		return this.connectionCount;
	}

	public void setUptime(Long uptime)
	{
		this.uptime = uptime;
	}

	public void setBytesIn(Long bytesIn)
	{
		this.bytesIn = bytesIn;
	}

	public void setBytesOut(Long bytesOut)
	{
		this.bytesOut = bytesOut;
	}

	public void setTotalConnections(Long totalConnections)
	{
		this.totalConnections = totalConnections;
	}

	public void setConnectionCount(Map<String,Long> connectionCount)
	{
		// loadObject puts into this map, so it must be non-null by the time loadObject runs.
		this.connectionCount = connectionCount;
	}

	public long getBytesInRate()
	{
		return this.bytesInRate;
	}

	public long getBytesOutRate()
	{
		return this.bytesOutRate;
	}

	public void setBytesInRate(long bytesInRate)
	{
		this.bytesInRate = bytesInRate;
	}

	public void setBytesOutRate(long bytesOutRate)
	{
		this.bytesOutRate = bytesOutRate;
	}

	@Override
	public String toString()
	{
		// Joins each statistic after a fixed label string; the map prints through HashMap's own
		// toString.
		return Severity.indexOf(-29-57, "")+uptime+Utils.concat("",-39-17)+bytesIn+Utils.concat("",-9-27)+bytesOut+Utils.concat("",28-13)+bytesInRate+Utils.concat("",-49-57)+bytesOutRate+Utils.concat("",26-54)+totalConnections+Utils.concat("",6- -33)+connectionCount+"";
	}
}
