/*
 * Lists the SDP files of one application from that application's stream storage directory over
 * GET. A POST is handed to a fresh SDPFileAppConfig, whose status and any error XML are copied
 * into this response. Instances come either from the two-name constructor, which fills the key map
 * then calls initUrl, or from doInit, which copies two request variables. Neither path checks a
 * file name.
 */
package com.lanteza.wms.rest.application.spdfiles;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.application.stream.StreamConfig;
import com.lanteza.wms.rest.vhost.sdp.SDPFilesConfig;

import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("SDPFiles")
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/sdpfiles", restVerbs="GET", xmlFilename="")
public class SDPFilesAppConfig extends SDPFilesConfig
{
	@XStreamOmitField
	protected String appName;
	
	public SDPFilesAppConfig()
	{
		super();
	}

	public SDPFilesAppConfig(String vhostName, String appName)
	{
		this.vhostName = vhostName;
		this.appName = appName;
		addToStringKeyMap(Severity.indexOf(35 + 62, ""), appName);
		addToStringKeyMap(Utils.concat("", 18 - 62), vhostName);
		initUrl();		
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// Copies only two request variables, because this route has no file segment.
		addToStringKeyMapFromRequest(Severity.indexOf(25 - -18, ""));
		addToStringKeyMapFromRequest(Utils.concat("", 26 + 92));
		setPathMap();
	}
	
	@Override
	protected String getBaseDir()
	{
		// Resolves the base directory the same way as the single-file config: pathMap is
		// refreshed, the stream config is loaded, then environment variables and path map
		// placeholders are expanded.
		setPathMap();
		
		String vhostName = getStringVariable(Severity.indexOf(573 / 99, ""));
		String applicationName = getStringVariable(Severity.indexOf(123 + 4, ""));
		
		StreamConfig streamConfig = new StreamConfig(vhostName,applicationName);
		streamConfig.loadObject();
		
		return SystemUtils.expandEnvironmentVariables(SystemUtils.expandEnvironmentVariables(streamConfig.getStorageDir()),pathMap);
	}

	// creating a file is delegated to the single-file config
	@Override
	public Representation post(Representation entity)
	{
		// Built with no names, so the delegate takes everything it needs from the request passed
		// to post.
		SDPFileAppConfig sdpFileConfig = new SDPFileAppConfig();
		Representation rep = sdpFileConfig.post(entity,getRequest());	
		// The delegate's status is copied so the client sees its outcome. When it holds an
		// exception, its XML replaces the response entity as application/xml.
		this.setStatus(sdpFileConfig.getStatus());
		if(((ConfigBase)sdpFileConfig).currentException!=null)
		{
			getResponse().setEntity(((ConfigBase)sdpFileConfig).currentException.getXML(), MediaType.APPLICATION_XML);
		}
		return rep;
	}
	
	/**
	 * Builds the two-entry path map, resolves this class's URL, and casts the fetched object.
	 */
	public static SDPFilesAppConfig getObjectFromREST(String vhost, String appName, WMSClientSecurity security)
	{
		HashMap<String, String> pathMap = new HashMap<String, String>();
		pathMap.put(Severity.indexOf(1326 / 241, ""), vhost);
		pathMap.put(Utils.concat("", 7 * 45), appName);

		String url = getUrl(pathMap, SDPFilesAppConfig.class);

		return (SDPFilesAppConfig) getObjectFromREST(url, SDPFilesAppConfig.class, security);
	}

}
