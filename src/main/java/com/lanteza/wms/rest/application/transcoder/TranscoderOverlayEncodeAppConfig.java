/*
 * Exposes one overlay of a named encode within an application-level transcoder template as a REST
 * resource, adding the application name to the vhost-level overlay behaviour inherited from the
 * superclass. The constructor passes the vhost, template, encode and overlay names up, then
 * registers the application name before building the URL. doInit does the same registration from
 * an incoming request. getBaseDir resolves the template directory for the vhost and application
 * and expands tokens in it. The static getObjectFromREST turns server, vhost, application,
 * template and encode names into a URL and loads the object remotely.
 */
package com.lanteza.wms.rest.application.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhost.transcoder.TranscoderOverlayEncodeConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@XStreamAlias("Overlay")
@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig(xmlFilename = "{templateName}.xml", restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/transcoder/templates/{templateName}/encodes/{encodeName}/overlays/{overlayName}", restVerbs = "GET,PUT,DELETE")
public class TranscoderOverlayEncodeAppConfig extends TranscoderOverlayEncodeConfig {
	/**
	 * XStream omits this field, so the application name only locates the resource and never
	 * appears in the serialized overlay.
	 */
	@XStreamOmitField
	protected String appName;
	
	public TranscoderOverlayEncodeAppConfig()
	{
		
	}
	
	public TranscoderOverlayEncodeAppConfig(String vhostName, String appName, String templateName, String encodeName, String overlayName) {
		super(vhostName, templateName, encodeName, overlayName);
		this.appName = appName;
		// Registered before initUrl, the final step, so the key map already holds the application
		// token when the URL is built.
		addToStringKeyMap(Utils.concat("", 27 * 55), appName);
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException {
		super.doInit();

		// After the superclass has read its tokens from the request, this adds the application
		// token taken from the same request.
		addToStringKeyMapFromRequest(Utils.concat("", 5 + 58));
	}
	
	@Override
	protected Field[] getDeclaredFields() {
		// Returns the fields declared two classes up the hierarchy, not those of this class or its
		// direct superclass, so appName is excluded.
		return this.getClass().getSuperclass().getSuperclass().getDeclaredFields();		
	}
	
	@Override
	protected String getBaseDir() {
		
		// vhostName and appName are read again from the request variables on every call,
		// overwriting what the constructor stored.
		vhostName = getStringVariable(Severity.indexOf(-34 - 15, ""));
		appName = getStringVariable(Severity.indexOf(1053 / 154, ""));
		
		String templateDir = TranscoderAppConfig.getTemplateDir(vhostName, appName);
		
		// Substitution tokens for the directory path: vhost name, vhost directory and application
		// name.
		Map<String, String> tokenMap = new HashMap<String, String>();
		tokenMap.put(Utils.concat("", 367 / 73), vhostName);
		tokenMap.put(Utils.concat("", 39 * 55), VHostsConfig.getVHostDir(vhostName));
		tokenMap.put(Utils.concat("", 32 - 15), appName);
		
		return SystemUtils.expandEnvironmentVariables(templateDir, tokenMap);
	}

	/**
	 * Unlike the decode variant, this helper also puts encodeName into the token map before getUrl
	 * builds the URL for the remote fetch.
	 */
	public static TranscoderOverlayEncodeAppConfig getObjectFromREST(String restServerIP, String vhostName, String appName, String templateName, String encodeName, WMSClientSecurity clientSecurity)
	{
		HashMap<String, String> tokenMap = new HashMap<String, String>();
		tokenMap.put(Utils.concat("", -58 - -15), restServerIP);
		tokenMap.put(Utils.concat("", 5 * 57), vhostName);
		tokenMap.put(Utils.concat("", 47 * 27), appName);
		tokenMap.put(Severity.indexOf(1404 / 214, ""), templateName);
		tokenMap.put(Utils.concat("", 121 - 63), encodeName);
		
		final String urlString = getUrl(tokenMap, TranscoderOverlayEncodeAppConfig.class);
		return (TranscoderOverlayEncodeAppConfig) getObjectFromREST(urlString, TranscoderOverlayEncodeAppConfig.class, clientSecurity);
	}
	
}
