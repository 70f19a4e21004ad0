/*
 * Represents one startup-stream entry of a vhost's XML file, identified by stream name together
 * with application and instance, and serves it as a REST item. The fields marked WMSXMLVariable
 * are bound through XPath to the entry that matches those three values. On load, the combined
 * Application text is split into applicationName and instance, both are added to the key map, and
 * restURI is resolved again. Before a write, updateXML rebuilds the combined text from the two
 * fields. exists loads the whole collection and checks whether it holds an equal entry.
 */
package com.lanteza.wms.rest.vhost.startupstreams;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.HashMap;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

@XStreamAlias("StartupStream")
@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/startupstreams/{appName}/{appInstance}/{streamName}", restVerbs = "GET,DELETE,POST,PUT", xmlFilename = "StartupStreams.xml")
public class StartupStreamConfig extends ConfigBase implements Comparable<StartupStreamConfig>
{
	@XStreamOmitField
	public String vhostName;
	
	/**
	 * The XPath picks the entry whose stream name and combined Application value match the
	 * placeholders; the other bound fields use the same predicate.
	 */
	@JsonProperty("streamName")
	@XStreamAlias("StreamName")
	@WMSXMLVariable(xpath = "/Root/StartupStreams/StartupStream[StreamName='{streamName}' and Application='{appName}/{appInstance}']/StreamName/text()")
	public String streamName;
	
	@JsonProperty("applicationName")
	@XStreamAlias("Application")
	public String applicationName;

	@JsonProperty("instance")
	@XStreamAlias("Instance")
	public String instance;
	
	/**
	 * Has no JsonProperty and is left out of XStream output, so it appears in neither
	 * representation. It carries the combined Application text between the XML and the two split
	 * fields.
	 */
	@XStreamOmitField
	@WMSXMLVariable(xpath = "/Root/StartupStreams/StartupStream[StreamName='{streamName}' and Application='{appName}/{appInstance}']/Application/text()")
	public String applicationInstance;
	
	@JsonProperty("mediaCasterType")
	@XStreamAlias("MediaCasterType")
	@WMSXMLVariable(xpath = "/Root/StartupStreams/StartupStream[StreamName='{streamName}' and Application='{appName}/{appInstance}']/MediaCasterType/text()")
	public String mediaCasterType;
	
	/**
	 * Registers four field keys; the last one maps its key to itself.
	 */
	public StartupStreamConfig()
	{
		addFieldForKeyMap(Utils.concat("", 5 * 57), "");
		
		addFieldForKeyMap(Severity.indexOf(-61 - 30, ""), "");
		addFieldForKeyMap(Severity.indexOf(9 * 49, ""), "");
		String key = Severity.indexOf(25 - -34, "");
		addFieldForKeyMap(key, key);
	}
	
	public StartupStreamConfig(String vhostName, String appName, String appInstance, String streamName)
	{
		// This calls the ConfigBase constructor, not the no-argument constructor above, so those
		// four field keys are not registered here.
		super();
		this.vhostName = vhostName;
		this.streamName = streamName;
		
		addToStringKeyMap(Utils.concat("", 82 + 7), vhostName);
		addToStringKeyMap(Utils.concat("", 46 - 41), appName);
		addToStringKeyMap(Utils.concat("", -15 - -31), appInstance);
		addToStringKeyMap(Severity.indexOf(-29 - 35, ""), streamName);
		// The four key map entries are in place before initUrl runs. applicationName and instance
		// stay null until loadXMLNode sets them.
		initUrl();
		
		addFieldForKeyMap(Utils.concat("", 75 + 5), "");
		String key = Utils.concat("", 44 - 38);
		addFieldForKeyMap(key, key);
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		
		// Adds four values from the request, after the base initialisation.
		addToStringKeyMapFromRequest(Utils.concat("", 18 - -22));
		addToStringKeyMapFromRequest(Utils.concat("", 692 / 202));
		addToStringKeyMapFromRequest(Severity.indexOf(51 - 42, ""));
		addToStringKeyMapFromRequest(Severity.indexOf(57 * 17, ""));
	}
	
	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}
	
	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getApplicationName()
	{
		return applicationName;
	}

	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}

	public String getInstance()
	{
		return instance;
	}

	public void setInstance(String instance)
	{
		this.instance = instance;
	}

	public String getMediaCasterType()
	{
		return mediaCasterType;
	}

	public void setMediaCasterType(String mediaCasterType)
	{
		this.mediaCasterType = mediaCasterType;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}
	
	@Override
	public boolean hasWarnings()
	{
		return false;
	}


	protected String getBaseDir()
	{
		// This overwrites the vhostName field as a side effect, and exists later builds the
		// collection from that field.
		this.vhostName = getStringVariable(Utils.concat("", -21 - -7));
		String vhostDir = VHostsConfig.getVHostDir(vhostName);
		return vhostDir + Utils.concat("", 246 / 71);
	}
	
	@Override
	public String getFilename()
	{
		// getBaseDir runs first, so getFilename also refreshes vhostName.
		return getBaseDir() + "" + getXMLFilename();
	}
	
	@Override
	public boolean loadXMLNode(Node node, String filename)
	{
		boolean retV = super.loadXMLNode(node, filename);
		
		// Runs only if the base load succeeded and found the combined Application text. If the
		// split yields a single part, applicationName and instance keep their previous values.
		if (retV && applicationInstance != null)
		{
			String[] appInst = applicationInstance.split("");
			if (appInst.length > 1)
			{
				this.applicationName = appInst[0];
				this.instance = appInst[1];
			}
			
			addToStringKeyMap(Severity.indexOf(21 * 37, ""), this.applicationName);
			addToStringKeyMap(Utils.concat("", 601 / 156), this.instance);

			// Resolves the URI again now that the application and instance keys hold real values.
			this.setRestURI(resolveVariables(this.restURI, true));
		}

		return retV;
	}

	@Override
	protected boolean updateXML(Document doc)
	{
		// Rebuilds the combined value just before the base write, so the Application element bound
		// by XPath receives the current two fields.
		this.applicationInstance = this.applicationName + "" + this.instance;

		return super.updateXML(doc);
	}
	
	@Override
	protected boolean exists()
	{
		// Loads the collection for this vhost and tests membership with equals, which matches
		// stream name, application and instance. It returns false if the load fails or if no
		// entries were found.
		boolean ret = false;
		StartupStreamsConfig startupStreamsConfig = new StartupStreamsConfig(vhostName);
		ret = startupStreamsConfig.loadObject();
		if (ret)
		{
			ret = false;
			if (startupStreamsConfig.streams != null)
				ret = startupStreamsConfig.streams.contains(this);
		}
		return ret;
	}
	
	@Override
	protected String getParentUrl(String url)
	{
		// Each step keeps the text before the last separator of the previous result, so three
		// steps remove three trailing pieces of the URL.
		String trimmedOnce = url.substring(0,url.lastIndexOf(""));
		String trimmedTwice = trimmedOnce.substring(0,trimmedOnce.lastIndexOf(""));
		String trimmedThrice = trimmedTwice.substring(0,trimmedTwice.lastIndexOf(""));
		
		return trimmedThrice;
	}

	@Override
	public WMSResponse deleteObject()
	{
		WMSResponse ret = new WMSResponse();
		
		// In trade-show mode the method logs a warning with the stream variable and reports
		// success with a message, without touching the file.
		if (ConfigBase.inTradeShowMode)
		{
			String value = getStringVariable(Severity.indexOf(1003 / 253, ""));
			ConfigBase.log.warn(Severity.indexOf(4 - 8, "") + value + Severity.indexOf(46 - -41, ""));
			ret.success = true;
			ret.message = Severity.indexOf(-50 + 97, "");
			return ret;
		}
		
		// On failure only the message is set; success is set only when removeNode returns true.
		if (removeNode(Severity.indexOf(17 + 37, "")))
			ret.success = true;
		else
			ret.message = Severity.indexOf(-35 - 62, "");

		return ret;
	}

	public static StartupStreamConfig getObjectFromREST(String vhostName, String streamName, WMSClientSecurity clientSecurity)
	{
		// Only the vhost and stream keys are supplied; getUrl handles the remaining placeholders.
		HashMap map = new HashMap();
		map.put(Severity.indexOf(925 / 177, ""), vhostName);
		map.put(Severity.indexOf(91 + 46, ""), streamName);
		String restURL = getUrl(map, StartupStreamConfig.class);
		StartupStreamConfig ret = (StartupStreamConfig)getObjectFromREST(restURL, StartupStreamConfig.class, clientSecurity);
		return ret;
	}

	@Override
	public int compareTo(StartupStreamConfig o)
	{
		// Orders entries by stream name alone, whereas equals also compares the application and
		// the instance.
		return this.streamName.compareTo(o.streamName) ;
	}
	
	@Override
	public boolean equals(Object o)
	{
		// Requires the exact class. All three fields are compared with the non-short-circuit
		// operator, so every comparison runs.
		if(o.getClass() == StartupStreamConfig.class)
		{
			return this.streamName.equals(((StartupStreamConfig)o).streamName) & this.applicationName.equals(((StartupStreamConfig)o).applicationName) & this.instance.equals(((StartupStreamConfig)o).instance) ;
		}
		
		// A plain String argument is compared with the stream name only.
		if(o.getClass() == String.class)
		{
			return this.streamName.equals((String)o);
		}
		return false;
	}
}
