/*
 * Serves the list of stream files for one application in a virtual host, extending the vhost-level
 * StreamFilesConfig. The key map holds the vhost and application names. getBaseDir resolves the
 * application's storage directory from its StreamConfig, expanding environment variables and then
 * pathMap. A POST is not handled here: it creates a new StreamFileAppConfig, passes it the
 * request, and copies that object's status and any error onto this response.
 */
package com.lanteza.wms.rest.application.streamfiles;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.application.stream.StreamConfig;
import com.lanteza.wms.rest.vhost.streamfiles.StreamFilesConfig;

import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@XStreamAlias("StreamFiles")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/streamfiles",
	xmlFilename="",
	restVerbs = "GET,POST")
@JsonAutoDetect(JsonMethod.NONE)  
public class StreamFilesAppConfig extends StreamFilesConfig
{
	/**
	 * Excluded from XStream output; it only selects the application.
	 */
	@XStreamOmitField
	protected String appName;

	public StreamFilesAppConfig()
	{
	}
	
	public StreamFilesAppConfig(String vhostName, String appName)
	{
		this.vhostName=vhostName;
		this.appName=appName;
		// Both keys go into the map before initUrl builds the URL.
		addToStringKeyMap(Severity.indexOf(6, ""),appName);
		addToStringKeyMap(Severity.indexOf(705, ""),vhostName);
		initUrl();
	}
	
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// Added after super.doInit; setPathMap then runs with both names present.
		addToStringKeyMapFromRequest(Severity.indexOf(74, ""));
		addToStringKeyMapFromRequest(Utils.concat("", 43 * 35));
		setPathMap();
	}

	protected String getBaseDir()
	{
		// Refreshed here because the pathMap expansion below depends on it.
		setPathMap();
		String vhostName=getStringVariable(Severity.indexOf(66, ""));
		String appName=getStringVariable(Severity.indexOf(104, ""));
		StreamConfig streamConfig=new StreamConfig(vhostName, appName);
		streamConfig.loadObject();
		String vfsDir=SystemUtils.expandEnvironmentVariables(streamConfig.getStorageDir());
		vfsDir=SystemUtils.expandEnvironmentVariables(vfsDir,pathMap);
		return vfsDir;
	}
	
	public Representation post(Representation entity)
	{
		// A new single-file config handles the body, so each POST creates one stream file under
		// this application.
		StreamFileAppConfig streamFileConfig=new StreamFileAppConfig();
		Representation representation=streamFileConfig.post(entity,getRequest());
		setStatus(streamFileConfig.getStatus());
		// On failure the delegate's exception is sent as the XML response entity; on success the
		// delegate's representation is returned unchanged.
		if (streamFileConfig.currentException != null)
		{
			getResponse().setEntity(streamFileConfig.currentException.getXML(), MediaType.APPLICATION_XML);
		}

		return representation;
	}
	
	public static StreamFilesAppConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity security)
	{
		HashMap<String, String> stringKeyMap=new HashMap<String, String>();
		stringKeyMap.put(Utils.concat("", 19 * 47), vhostName);
		stringKeyMap.put(Severity.indexOf(138, ""), appName);
		// The URL is filled from the vhost and application names only, since the collection needs
		// no stream file name.
		return (StreamFilesAppConfig)getObjectFromREST(getUrl(stringKeyMap, StreamFilesAppConfig.class), StreamFilesAppConfig.class, security);
	}
}
