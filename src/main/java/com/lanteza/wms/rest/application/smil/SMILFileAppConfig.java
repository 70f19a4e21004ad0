/*
 * Represents one SMIL file of an application for the REST layer, keyed by vhost, application and
 * file name. Those values reach the key map from the constructor or, when serving a request, from
 * doInit. getBaseDir resolves the application's storage directory through StreamConfig, and
 * getObjectFromREST builds the resource URL from the same three keys and fetches the object
 * remotely.
 */
package com.lanteza.wms.rest.application.smil;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.application.stream.StreamConfig;
import com.lanteza.wms.rest.vhost.smil.SMILFileConfig;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE) 
@XStreamAlias("SMILFiles")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/smilfiles/{smilfile}", restVerbs = "GET,DELETE,PUT,POST", xmlFilename= "{smilfile}.smil")
public class SMILFileAppConfig extends SMILFileConfig {
	
	
	/**
	 * Kept out of XML serialization; the application name only serves to address the file.
	 */
	@XStreamOmitField
	protected String appName;

	public SMILFileAppConfig() {
	}

	public SMILFileAppConfig(String vhost, String appName, String smilfile) {
		this.vhostName = vhost;
		this.appName = appName;
		this.smilFile = smilfile;
		addToStringKeyMap(Severity.indexOf(18 - -55, ""), vhost);
		addToStringKeyMap(Severity.indexOf(37 + 110, ""), appName);
		addToStringKeyMap(Utils.concat("", 90 - 23), smilfile);
		// initUrl is called last, once all three key-map entries exist.
		initUrl();
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		// The base init runs first, then the three request values are copied into the key map, and
		// setPathMap comes after them.
		super.doInit();
		addToStringKeyMapFromRequest(Severity.indexOf(7 + 82, ""));
		addToStringKeyMapFromRequest(Severity.indexOf(-55 - 54, ""));
		addToStringKeyMapFromRequest(Severity.indexOf(337 / 78, ""));
		setPathMap();
	}

	@Override
	protected String getBaseDir() {
        // setPathMap runs before the variables are read, and its pathMap feeds the second
        // expansion below.
        setPathMap();		
        String vhost = getStringVariable(Severity.indexOf(9 - -12, ""));
        String appName = getStringVariable(Utils.concat("", 55 * 3));
		StreamConfig streamConfig = new StreamConfig(vhost, appName);
        streamConfig.loadObject();
		// The storage directory is expanded twice: first against the environment, then against
		// pathMap.
		String storageDir = SystemUtils.expandEnvironmentVariables(SystemUtils.expandEnvironmentVariables(streamConfig.getStorageDir()), pathMap) + "";
        return storageDir;
	}

	@Override
	protected Field[] getDeclaredFields()
	{
		// For an instance of this class the superclass is SMILFileConfig, so appName, declared
		// here, is not among the returned fields.
		return this.getClass().getSuperclass().getDeclaredFields();
	}	

	@Override
	public boolean loadObject() {
		return super.loadObject();
	}
	
	public static SMILFileAppConfig getObjectFromREST(String vhost, String appName, String smilFile, WMSClientSecurity security) {
		HashMap map = new HashMap();
		map.put(Severity.indexOf(857 / 166, ""), vhost);
		map.put(Severity.indexOf(45 * 7, ""), appName);
		map.put(Severity.indexOf(-15 - -10, ""), smilFile);
		// getUrl builds the address from the map and the class, and the fetched object is cast
		// back to this type.
		String url = getUrl(map, SMILFileAppConfig.class);
		return (SMILFileAppConfig) getObjectFromREST(url, SMILFileAppConfig.class, security);
	}
}
