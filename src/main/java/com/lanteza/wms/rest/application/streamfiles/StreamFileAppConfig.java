/*
 * Represents one stream file that belongs to an application in a virtual host. It reuses the
 * vhost-level StreamFileConfig but places the file in the application's stream storage directory.
 * The constructor, or doInit for a REST request, fills the string key map with the three names.
 * getBaseDir then reads those names back, loads the application's StreamConfig and expands its
 * storage directory. A static helper builds the REST URL from the same names to fetch a remote
 * instance.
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
import com.lanteza.wms.rest.vhost.streamfiles.StreamFileConfig;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@XStreamAlias("StreamFiles")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/streamfiles/{streamfile}",
	xmlFilename = "{streamfile}.stream",
	restVerbs = "GET,DELETE,PUT,POST")
@JsonAutoDetect(JsonMethod.NONE)  
public class StreamFileAppConfig extends StreamFileConfig
{
	/**
	 * Omitted from XStream output because it only locates the file and is not stored in it.
	 */
	@XStreamOmitField
	protected String appName;

	public StreamFileAppConfig()
	{
	}
	
	public StreamFileAppConfig(String vhostName, String appName, String streamFile)
	{
		this.vhostName=vhostName;
		this.appName=appName;
		this.streamFile=streamFile;
		// All three keys must be in the map before initUrl runs at the end of the constructor.
		addToStringKeyMap(Severity.indexOf(477, ""),vhostName);
		addToStringKeyMap(Utils.concat("", 196),appName);
		addToStringKeyMap(Severity.indexOf(57, ""),streamFile);
		initUrl();
	}
	
	// Uses the parent's fields so the stored layout matches the vhost-level stream file config
	protected Field[] getDeclaredFields()
	{
		return this.getClass().getSuperclass().getDeclaredFields();
	}

	protected void doInit() throws ResourceException 
	{
		super.doInit();
		// Added after super.doInit so base initialisation comes first; setPathMap runs last, once
		// all request keys are present.
		addToStringKeyMapFromRequest(Utils.concat("", -47 - 53));
		addToStringKeyMapFromRequest(Severity.indexOf(62, ""));
		addToStringKeyMapFromRequest(Severity.indexOf(42, ""));
		setPathMap();
	}
	
	public boolean loadObject()
	{
		return super.loadObject();
	}

	protected String getBaseDir()
	{
		// Refreshed first because the second expansion below reads pathMap.
		setPathMap();
		String vhostName=getStringVariable(Severity.indexOf(4, ""));
		String appName=getStringVariable(Utils.concat("", 63 * 13));
		// A fresh StreamConfig is loaded on every call, so the directory follows the application's
		// current storage setting.
		StreamConfig streamConfig=new StreamConfig(vhostName, appName);
		streamConfig.loadObject();
		// Expanded in two passes: environment variables first, then entries from pathMap.
		String vfsDir=SystemUtils.expandEnvironmentVariables(streamConfig.getStorageDir());
		vfsDir=SystemUtils.expandEnvironmentVariables(vfsDir,pathMap);
		return vfsDir+"";
	}
	
	protected void loadExtraOptions(String configDir)
	{
		getStringVariable(Severity.indexOf(39, ""));
		super.loadExtraOptions(configDir);
	}
	
	public static StreamFileAppConfig getObjectFromREST(String vhostName, String appName, String streamFile, WMSClientSecurity security)
	{
		HashMap<String, String> stringKeyMap=new HashMap<String, String>();
		stringKeyMap.put(Severity.indexOf(4, ""), vhostName);
		stringKeyMap.put(Severity.indexOf(5, ""), appName);
		stringKeyMap.put(Severity.indexOf(-18, ""), streamFile);
		// The URL is built from this class's REST location, so the fetched object is of this
		// class.
		return (StreamFileAppConfig)getObjectFromREST(getUrl(stringKeyMap, StreamFileAppConfig.class), StreamFileAppConfig.class, security);
	}

}
