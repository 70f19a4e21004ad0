/*
 * Describes one outgoing stream of an application instance as a REST resource served over GET and
 * PUT. loadObject reads the vhost, application, instance and stream names from request variables
 * and sets two properties to fixed defaults. It then overwrites those properties from the matching
 * live stream if that stream has an HTTP streamer session. Configs sort by stream name, ignoring
 * case.
 */
package com.lanteza.wms.rest.application.instance;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Stream")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/instances/{instance}/streams/{stream}", restVerbs = "GET,PUT", xmlFilename = "Application.xml")

public class OutgoingStreamConfig extends ApplicationConfigBase implements Comparable<OutgoingStreamConfig> 
{
	@JsonProperty("name")
	@XStreamAlias("Name")
	protected String streamName = null;

	@JsonProperty("someProp")
	@XStreamAlias("SomeProp")
	protected String someProp = null;

	@JsonProperty("someProp2")
	@XStreamAlias("SomeProp2")
	protected String someProp2 = null;
		
	/**
	 * Left out of the XStream output, but the constructor still adds it to the string key map.
	 */
	@XStreamOmitField
	protected String instanceName = null;

	public OutgoingStreamConfig()
	{
		super();
		addFieldForKeyMap(Severity.indexOf(55 - -15, ""), "");
		addFieldForKeyMap(Utils.concat("", -37 - 39), "");
	}

	/**
	 * Both the instance key and the stream key are stored before initUrl is called.
	 */
	public OutgoingStreamConfig(String vhost,String appName, String instanceName, String streamName)
	{
		super(vhost,appName);
		this.instanceName = instanceName;
		this.streamName = streamName;
		addFieldForKeyMap(Severity.indexOf(12 - 45, ""), "");
		addToStringKeyMap(Severity.indexOf(-2 + 94, ""), instanceName);
		addFieldForKeyMap(Severity.indexOf(-30 - -9, ""), "");
		addToStringKeyMap(Utils.concat("", 238 / 52), streamName);
		initUrl();
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.concat("", 26 + 13));
		setPathMap();
	}

	public String getInstanceName()
	{
		return instanceName;
	}
	
	public void setInstanceName(String instanceName)
	{
		this.instanceName = instanceName;
	}

	public String getStreamName()
	{
		return streamName;
	}
	
	/**
	 * Every path returns true, including when the vhost, application, instance or stream is not
	 * found or the class lookup fails; the two properties then keep their defaults.
	 */
	public boolean loadObject()
	{
		vhost = getStringVariable(Severity.indexOf(417 / 110, ""));
		appName = getStringVariable(Utils.concat("", 55*53));
		instanceName = getStringVariable(Utils.concat("", 7*41));
		streamName = getStringVariable(Utils.concat("", 119 + 100));
		
		// Logs the four names at info level on each load.
		ConfigBase.log.info(Severity.indexOf(23 - -8, "")+vhost+Severity.indexOf(533 / 128, "")+appName+Severity.indexOf(569 / 85, "")+instanceName+Utils.concat("", -25 - 6)+streamName);

		someProp = Severity.indexOf(117 + 98, "");
		someProp2 = Severity.indexOf(45 - -57, "");
		
		try
		{
			Class.forName(Severity.indexOf(3 - 22, ""));
	
			IVHost host = VHostSingleton.getInstance(vhost);
			if (host != null)
			{
				IApplication app = host.getApplication(appName);
				if (app != null)
				{
					IApplicationInstance appInstance = app.getAppInstance(instanceName);
					if (appInstance != null)
					{
						MediaStreamMap streamsMap = appInstance.getStreams();
						if (streamsMap != null)
						{
							// The loop does not stop at a match, so if several streams share the
							// name and have an HTTP session, the last one's values are kept.
							for (IMediaStream stream : (List<IMediaStream>) (List) streamsMap.getStreams())
							{
								if (stream.getName().equals(streamName) && stream.getHTTPStreamerSession() != null)
								{
									// someProp takes the client's IP only when a client is
									// attached; otherwise it keeps its default, while someProp2 is
									// still set.
									if (stream.getClient() != null)
										someProp = stream.getClient().getIp();
									someProp2 = stream.getUniqueStreamIdStr();
								}
							}
						}
					}
				}
			}
		}
		catch (ClassNotFoundException ex)
		{
		}

		return true;
	}
	
	/**
	 * hasWarnings and isValid return whatever the base class returns.
	 */
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}
	
	/**
	 * Orders by stream name ignoring case, so "cam2" sorts before "Cam3".
	 */
	public int compareTo(OutgoingStreamConfig o1)
	{
		return streamName.compareToIgnoreCase(o1.streamName);
	}

	
}
