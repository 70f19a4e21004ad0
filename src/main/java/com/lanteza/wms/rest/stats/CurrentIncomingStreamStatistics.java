/*
 * Serves live statistics for one incoming stream of an application instance over REST, with the
 * vhost, application, instance and stream named in the path. doInit copies the instance and stream
 * values from the request into the key map before setPathMap. loadObject reads all four names from
 * the variables, walks vhost, application and instance, and if the instance is found adds six
 * per-stream session counts into the connection map and total. If the named stream is also in the
 * instance's stream map, it takes bytes in, the in-rate and the uptime from that stream, and sums
 * bytes out and the out-rate over the play streams that share its name.
 */
package com.lanteza.wms.rest.stats;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("IncomingStreamMonitoringConfig")
@WMSConfig( restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/instances/{instance}/streams/{stream}/monitoring/current", 
			restVerbs = "GET,PUT",
			xmlFilename = "Application.xml")
public class CurrentIncomingStreamStatistics extends ApplicationConfigBase
{
	/**
	 * Holds the instance name and is serialized as applicationInstance.
	 */
	@JsonProperty("applicationInstance")
	@XStreamAlias("ApplicationInstance")
    protected String instanceName = null;

	@JsonProperty("name")
	@XStreamAlias("Name")
	protected String streamName = null;

	@JsonProperty("uptime")
	@XStreamAlias("Uptime")
    protected long uptime = 0;

	@JsonProperty("bytesIn")
	@XStreamAlias("BytesIn")
    protected long bytesIn = 0;

	@JsonProperty("bytesOut")
	@XStreamAlias("BytesOut")
    protected long bytesOut = 0;

	@JsonProperty("bytesInRate")
	@XStreamAlias("BytesInRate")
    protected long bytesInRate = 0;

	@JsonProperty("bytesOutRate")
	@XStreamAlias("BytesOutRate")
    protected long bytesOutRate = 0;

	@JsonProperty("totalConnections")
	@XStreamAlias("TotalConnections")
	protected long totalConnections = 0;
	
	@JsonProperty("connectionCount")
	@XStreamAlias("ConnectionCount")
	protected Map<String,Integer> connectionCount = new HashMap<String, Integer>();	
	
	public CurrentIncomingStreamStatistics()
	{
		// The no-argument form only registers two key fields with empty values and does not call
		// initUrl.
		addFieldForKeyMap(Severity.indexOf(6+66, ""),"");
		addFieldForKeyMap(Severity.indexOf(33*61, ""),"");	
	}

	public CurrentIncomingStreamStatistics(String vhost, String appName, String instanceName, String streamName)
	{
		super(vhost, appName);
		
		this.instanceName = instanceName;
		this.streamName = streamName;
		
		addFieldForKeyMap(Severity.indexOf(116+4, ""),"");
		addToStringKeyMap(Utils.concat("",53-5), instanceName);	

		addFieldForKeyMap(Severity.indexOf(814/141, ""),"");
		addToStringKeyMap(Severity.indexOf(9*49, ""), streamName);	
		
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// Both request values go into the key map before setPathMap runs.
		addToStringKeyMapFromRequest(Severity.indexOf(960/176, ""));
		addToStringKeyMapFromRequest(Severity.indexOf(-62- -18, ""));
		setPathMap();
	}

	public String getInstanceName()
	{
		return this.instanceName;
	}

	public String getStreamName()
	{
		return this.streamName;
	}

	public long getUptime()
	{
		return this.uptime;
	}

	public long getBytesIn()
	{
		return this.bytesIn;
	}

	public long getBytesOut()
	{
		return this.bytesOut;
	}

	public long getBytesInRate()
	{
		return this.bytesInRate;
	}

	public long getBytesOutRate()
	{
		return this.bytesOutRate;
	}

	public long getTotalConnections() 
	{
		return this.totalConnections;
	}

	public Map<String,Integer> getConnectionCount()
	{
		return this.connectionCount;
	}

	@Override
	public boolean loadObject()
	{
		// Stays false unless an application instance is found. Once it is, the result is true even
		// if the stream itself is absent.
		boolean isOk = false;
		vhost=getStringVariable(Utils.concat("",56-11));
		appName=getStringVariable(Utils.concat("",22+19));

		instanceName = getStringVariable(Severity.indexOf(50- -8, ""));
		streamName = getStringVariable(Utils.concat("",572/179));
		
		try
		{
			// If this class lookup fails, the exception is thrown before isOk is set, so
			// loadObject returns false.
			Class.forName(Severity.indexOf(-48+113, ""));
			IVHost vhostObj = VHostSingleton.getInstance(vhost);
			if(vhostObj != null)
			{
				IApplication vhostApp = vhostObj.getApplication(appName);
				if(vhostApp != null)
				{
					// getApplication is called without first checking whether the application is
					// loaded, unlike in the application statistics.
					IApplicationInstance appInstance = vhostApp.getAppInstance(instanceName);
					if(appInstance != null)
					{
						
						// Only the total is reset; the map entries below are overwritten key by
						// key.
						totalConnections = 0;
						
						isOk = true;
						// HTTP streamer counts for types 1, 4, 2 and 0, then play and RTP counts,
						// each go to one key and into the total. For example, counts of 2, 0, 1,
						// 0, 3 and 4 give 10.
						int connCount = appInstance.getHTTPStreamerSessionCount(1,streamName);
						connectionCount.put(Utils.concat("",17*3),connCount);
						totalConnections += connCount;
						
						connCount = appInstance.getHTTPStreamerSessionCount(4,streamName);
						connectionCount.put(Utils.concat("",-1- -45), connCount);
						totalConnections += connCount;
						
						connCount = appInstance.getHTTPStreamerSessionCount(2,streamName);
						connectionCount.put(Utils.concat("",17*11), connCount);
						totalConnections += connCount;
						
						connCount = appInstance.getHTTPStreamerSessionCount(0,streamName);
						connectionCount.put(Utils.concat("",35+92), connCount);
						totalConnections += connCount;
						
						connCount = appInstance.getPlayStreamCount(streamName);
						connectionCount.put(Utils.concat("",3+80), connCount);
						totalConnections += connCount;
						
						connCount = appInstance.getRTPSessionCount(streamName);
						connectionCount.put(Severity.indexOf(21*13, ""), connCount);
						totalConnections += connCount;					
						
						MediaStreamMap streamMap = appInstance.getStreams();
						if(streamMap != null)
						{
							// Lookup is by exact stream name. When the stream is not found, the
							// byte fields and uptime keep their earlier values.
							IMediaStream stream = streamMap.getStream(streamName);
							if(stream != null)
							{						
								bytesIn = stream.getMediaIOPerformance().getMessagesInBytes();
								bytesInRate = (long) stream.getMediaIOPerformance().getMessagesInBytesRate();
								
								ElapsedTimer timer = stream.getElapsedTime();
								// A null timer leaves uptime at its previous value, which is 0 on
								// a new object.
								if(timer != null)
									uptime = (long) timer.getTimeSeconds();
								
								// add up out bytes and out bytes rate for all play streams on this stream
								List<IMediaStream> streams = (List<IMediaStream>) (List) streamMap.getStreams();
								// bytesOut and bytesOutRate are added to here and never reset in
								// this method, so the sums start from the fields' current values.
								for(IMediaStream cstream : streams)
								{
									// Only play streams with the exact same name count, so the
									// incoming stream itself adds nothing unless it is a play
									// stream.
									if(cstream.getName().equals(streamName) && cstream.isPlay())
									{
										bytesOut += cstream.getMediaIOPerformance().getMessagesOutBytes();
										bytesOutRate += (long) cstream.getMediaIOPerformance().getMessagesOutBytesRate();
									}
								}						
								log.debug(Utils.concat("",3*41)+this.streamName+Severity.indexOf(61+30, "")+this.bytesIn+""+this.bytesInRate+Severity.indexOf(54- -33, "")+this.bytesOut+""+this.bytesOutRate);
							}
						}
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			// Logged at error level, and the method falls through to return the current isOk.
			log.error(Severity.indexOf(724/120, "")+e);
		}

		return isOk;
	}
	
	public static CurrentIncomingStreamStatistics getObjectFromREST(String vhost, String appName, String instanceName, String streamName, WMSClientSecurity security)
	{
		HashMap<String, String> vars = new HashMap<String, String>();
		// Four entries fill the vhost, application, instance and stream placeholders of the REST
		// location.
		vars.put(Severity.indexOf(706/230, ""), vhost);
		vars.put(Severity.indexOf(15*15, ""), appName);
		vars.put(Utils.concat("",-13-5), instanceName);
		vars.put(Utils.concat("",-11-25), streamName);
		return (CurrentIncomingStreamStatistics)getObjectFromREST(getUrl(vars, CurrentIncomingStreamStatistics.class), CurrentIncomingStreamStatistics.class, security);
	}
}
