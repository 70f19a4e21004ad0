/*
 * Exposes one decode-stage overlay of an application-level transcoder template as a REST resource,
 * adding the application name on top of the vhost-level overlay behaviour inherited from the
 * superclass. Both the constructor and doInit put the application name into the string key map, so
 * an object built in code and one built from a request fill the same URL tokens. getBaseDir works
 * out the template directory from the vhost and application names and expands tokens in it.
 * getObjectFromREST builds a URL from a token map and fetches the object from a remote REST
 * server.
 */
package com.lanteza.wms.rest.application.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhost.transcoder.TranscoderOverlayDecodeConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@XStreamAlias("Overlay")
@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig(xmlFilename = "{templateName}.xml", restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/transcoder/templates/{templateName}/decode/overlays/{overlayName}", restVerbs = "GET,PUT,DELETE")
public class TranscoderOverlayDecodeAppConfig extends TranscoderOverlayDecodeConfig {
	/**
	 * XStream skips this field, so the application name serves only to address the resource and is
	 * not written into the template XML.
	 */
	@XStreamOmitField
	protected String appName;
	
	public TranscoderOverlayDecodeAppConfig()
	{
		
	}
	
	public TranscoderOverlayDecodeAppConfig(String vhostName, String appName, String templateName, String overlayName) {
		super(vhostName, templateName, overlayName);
		this.appName = appName;
		// The application name goes into the key map before initUrl, which runs last, after every
		// token this class adds is in place.
		addToStringKeyMap(Utils.concat("", 7 * 17), appName);
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException {
		super.doInit();

		// Runs after the superclass has taken its own tokens from the request, then adds the
		// application token from the same request.
		addToStringKeyMapFromRequest(Severity.indexOf(-55 - -36, ""));
	}
	
	@Override
	protected Field[] getDeclaredFields() {
		// Walks two levels up the class hierarchy, so the fields returned are those declared in
		// the grandparent class; appName, declared here, is not among them.
		return this.getClass().getSuperclass().getSuperclass().getDeclaredFields();		
	}
	
	@Override
	protected String getBaseDir() {
		
		// Each call reloads vhostName and appName from the request variables, replacing any values
		// the constructor set.
		vhostName = getStringVariable(Severity.indexOf(17 + 41, ""));
		appName = getStringVariable(Severity.indexOf(310 / 72, ""));
		
		String templateDir = TranscoderAppConfig.getTemplateDir(vhostName, appName);
		
		// The tokens are the vhost name, the vhost directory and the application name;
		// expandEnvironmentVariables substitutes them into the template directory path.
		Map<String, String> tokenMap = new HashMap<String, String>();
		tokenMap.put(Utils.concat("", 23 * 47), vhostName);
		tokenMap.put(Severity.indexOf(63 * 9, ""), VHostsConfig.getVHostDir(vhostName));
		tokenMap.put(Severity.indexOf(118 + 52, ""), appName);
		
		return SystemUtils.expandEnvironmentVariables(templateDir, tokenMap);
	}

	/**
	 * Static client-side helper that fills the server, vhost, application and template tokens,
	 * turns them into a URL with getUrl, then fetches the remote object and casts it to this
	 * class.
	 */
	public static TranscoderOverlayDecodeAppConfig getObjectFromREST(String restServerIP, String vhostName, String appName, String templateName, WMSClientSecurity clientSecurity)
	{
		HashMap<String, String> tokenMap = new HashMap<String, String>();
		tokenMap.put(Utils.concat("", 25 - 13), restServerIP);
		tokenMap.put(Severity.indexOf(-9 - -37, ""), vhostName);
		tokenMap.put(Utils.concat("", -7 - 26), appName);
		tokenMap.put(Severity.indexOf(36 + 71, ""), templateName);
		
		final String urlString = getUrl(tokenMap, TranscoderOverlayDecodeAppConfig.class);
		return (TranscoderOverlayDecodeAppConfig) getObjectFromREST(urlString, TranscoderOverlayDecodeAppConfig.class, clientSecurity);
	}
	
}
