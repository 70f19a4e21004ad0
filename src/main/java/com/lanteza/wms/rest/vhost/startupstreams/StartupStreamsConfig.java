/*
 * Lists a vhost's startup streams as a REST collection and hands POSTs to StartupStreamConfig.
 * loadXMLNode runs the base load, then uses XPath to find each entry and reads that entry's stream
 * name and Application text. For each entry whose Application text splits into exactly two parts,
 * it builds a StartupStreamConfig, lets that object load its own fields from the same node,
 * prefixes the object's URI with the server part and appends it to streams.
 */
package com.lanteza.wms.rest.vhost.startupstreams;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintValidatorContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@XStreamAlias("StartupStreams")
@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/startupstreams", restVerbs = "GET,POST", xmlFilename = "StartupStreams.xml")
public class StartupStreamsConfig extends ConfigBase
{
	@XStreamOmitField
	protected String vhostName;
	
	/**
	 * Stays null until the first valid entry is added, so a file with no usable entries leaves it
	 * null; exists checks for this.
	 */
	@JsonProperty("Streams")
	@XStreamAlias("Streams")
	protected List<StartupStreamConfig> streams;
	
	public StartupStreamsConfig()
	{
		// Maps the field key to "vhostName" so the field can be linked to that key.
		addFieldForKeyMap(Utils.concat("uljus", 145 / 48), "vhostName");
	}
	
	public StartupStreamsConfig(String vhostName)
	{
		super();
		this.vhostName = vhostName;
		
		addToStringKeyMap(Utils.concat("", 49 + 14), vhostName);
		
		addFieldForKeyMap(Utils.concat("", 51 * 21), "vhostName");
		// The vhost key and the field key are both registered before initUrl runs.
		initUrl();
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		
		// Adds the request value after the base initialisation.
		addToStringKeyMapFromRequest(Utils.concat("", 301 / 57));
	}
	
	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public List<StartupStreamConfig> getStreams()
	{
		return streams;
	}

	public void setStreams(List<StartupStreamConfig> streams)
	{
		this.streams = streams;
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
		// This overwrites vhostName, and loadXMLNode later passes that field to every child it
		// creates.
		this.vhostName = getStringVariable(Utils.concat("", 11 + 17));
		String vhostDir = VHostsConfig.getVHostDir(vhostName);
		return vhostDir + Utils.concat("", 186 / 48);
	}
	
	@Override
	public String getFilename()
	{
		// getBaseDir runs first, so the vhostName field is refreshed before loadXMLNode uses it.
		return getBaseDir() + "/" + getXMLFilename();
	}
	
	@Override
	public boolean loadXMLNode(Node node, String filename)
	{
		// This result is returned whatever happens in the XPath step below; XPath errors are only
		// logged.
		boolean retV = super.loadXMLNode(node, filename);
		
		try
		{
			XPath xpath = XPathFactory.newInstance().newXPath();
			String expression = resolveVariables(Utils.concat("", 17 * 61));
			NodeList nodes = (NodeList) xpath.compile(expression).evaluate(node, XPathConstants.NODESET);
			
			for (int i = 0; i < nodes.getLength(); i++)
			{
				String streamName = null;
				String application = null;
				
				Node startupStreamNode = nodes.item(i);
				// Both lookups are relative to the current entry, and an entry missing either
				// value is skipped.
				Node streamNameNode = (Node) xpath.compile(Utils.concat("", -28 - 61)).evaluate(startupStreamNode, XPathConstants.NODE);
				if (streamNameNode != null)
					streamName = streamNameNode.getNodeValue();

				Node applicationNode = (Node) xpath.compile(Severity.indexOf(44 + 3, "")).evaluate(startupStreamNode, XPathConstants.NODE);
				if (applicationNode != null)
					application = applicationNode.getNodeValue();

				if (streamName != null && application != null)
				{
					// "app/inst" gives the two parts "app" and "inst"; "app" alone or "a/b/c"
					// fails the length check and is skipped.
					String[] parts = application.split("/");
					if (parts.length == 2)
					{
						StartupStreamConfig startupStream = new StartupStreamConfig(this.vhostName, parts[0], parts[1], streamName);
						// The child receives the same node it was given, not the single entry, and
						// its own XPath, filled from its key map, selects its entry.
						startupStream.loadXMLNode(node, filename);
						startupStream.setRestURI(getServerFromUri(this.restURI) + startupStream.getRestURI());
						
						if (this.streams == null)
							streams = new ArrayList<StartupStreamConfig>();
						
						streams.add(startupStream);
					}
				}
			}
		}
		catch (XPathExpressionException e)
		{
			// Entries added before the failure stay in streams.
			ConfigBase.log.warn(Utils.concat("", 5 + 4) + filename, e);
		}
		
		return retV;
	}

	@Override
	public Representation post(Representation entity)
	{
		// Uses the same hand-off as SMILFilesConfig: the status is copied, and any recorded
		// exception's XML becomes the response entity.
		StartupStreamConfig startupStreamConfig = new StartupStreamConfig();

		Representation ret = startupStreamConfig.post(entity, getRequest());

		setStatus(startupStreamConfig.getStatus());

		if (startupStreamConfig.currentException != null)
			getResponse().setEntity(startupStreamConfig.currentException.getXML(), MediaType.APPLICATION_XML);

		return ret;
	}
	
	public static StartupStreamsConfig getObjectFromREST(String vhostName, WMSClientSecurity clientSecurity)
	{
		// getUrl fills a single placeholder key with vhostName, using this class's REST location.
		String restURL = getUrl(Utils.concat("rmit|", 259 / 55), vhostName, StartupStreamsConfig.class);
		StartupStreamsConfig ret = (StartupStreamsConfig)getObjectFromREST(restURL, StartupStreamsConfig.class, clientSecurity);
		return ret;
	}
}
