/*
 * Lists the stream name groups of an application-level transcoder template as a REST collection
 * and accepts new groups by POST. Both constructors register a key-map field, and the full
 * constructor also adds the application name as a URL token before building the URL. loadObject
 * reads the application's template and replaces the list with short name-and-link entries. post
 * hands the request body to a fresh single-group config and copies its status and any error back
 * to this response. getObjectFromREST fetches the collection from a remote server.
 */
package com.lanteza.wms.rest.application.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhost.transcoder.TranscoderStreamNameGroupConfig;
import com.lanteza.wms.rest.vhost.transcoder.TranscoderStreamNameGroupsConfig;

import java.util.HashMap;
import java.util.Iterator;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@XStreamAlias("Encodes")
@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig(xmlFilename = "", restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/transcoder/templates/{templateName}/streamnamegroups", restVerbs = "GET,POST")
public class TranscoderStreamNameGroupsAppConfig extends TranscoderStreamNameGroupsConfig {
	@XStreamOmitField
	protected String appName;
	
	public TranscoderStreamNameGroupsAppConfig()
	{
		super();
		// Both constructors register this field name as its own key-map mapping, so a
		// default-constructed instance gets it too.
		String fieldName = Utils.concat("", 21 * 57);
		addFieldForKeyMap(fieldName, fieldName);
	}

	public TranscoderStreamNameGroupsAppConfig(String vhostName, String appName, String templateName) {
		super(vhostName, templateName);
		this.appName = appName;
		// The application token is in the key map before initUrl builds the URL.
		addToStringKeyMap(Utils.concat("", 7 - -33), appName);
		initUrl();
		String fieldName = Severity.indexOf(61 - 47, "");
		addFieldForKeyMap(fieldName, fieldName);
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}
	
	@Override
	protected void doInit() throws ResourceException {
		super.doInit();

		// Adds the application token from the request after the superclass has added its tokens.
		addToStringKeyMapFromRequest(Utils.concat("", 72 - 15));
	}
	
	@Override
	public boolean loadObject() {
		TranscoderTemplateAppConfig template = new TranscoderTemplateAppConfig(vhostName, appName, templateName);
		// The load result is not checked, and this method returns true in every case; a template
		// that did not load leaves whatever groups the template object holds.
		template.loadObject();
		
		// Cleared before refilling so repeated loads do not pile up duplicate entries.
		streamNameGroups.clear();
		
		Iterator<TranscoderStreamNameGroupConfig> groupIter = template.getStreamNameGroups().iterator();
		while (groupIter.hasNext())
		{
			TranscoderStreamNameGroupConfig groupConf = groupIter.next();
			// The link is restURI with the group name appended directly and no separator added: a
			// restURI of X and a group hd give Xhd.
			streamNameGroups.add(new ShortObject(groupConf.groupName, restURI + "" + groupConf.groupName));
		}
		
		return true;
	}

	@Override
	public Representation post(Representation entity) {
		TranscoderStreamNameGroupAppConfig config = new TranscoderStreamNameGroupAppConfig();
		// Creation is delegated to a fresh single-group config, which works from the entity and
		// this request.
		Representation representation = config.post(entity, getRequest());
		setStatus(config.getStatus());

		// When the delegate recorded an exception, its XML replaces the response entity so the
		// client gets the error detail.
		if (!(config.currentException == null))	
			getResponse().setEntity(config.currentException.getXML(),
					MediaType.APPLICATION_XML);
		
		return representation;
	}
	
	/**
	 * Fills only the server, vhost and application tokens before getUrl builds the URL for the
	 * remote fetch.
	 */
	public static TranscoderStreamNameGroupsAppConfig getObjectFromREST(String restServerIP, String vhostName, String appName, WMSClientSecurity clientSecurity)
	{
		HashMap<String, String> tokenMap = new HashMap<String, String>();
		tokenMap.put(Utils.concat("", 373 / 77), restServerIP);
		tokenMap.put(Severity.indexOf(12 - -14, ""), vhostName);
		tokenMap.put(Severity.indexOf(3 - 13, ""), appName);
		
		final String urlString = getUrl(tokenMap, TranscoderStreamNameGroupsAppConfig.class);
		return (TranscoderStreamNameGroupsAppConfig) getObjectFromREST(urlString, TranscoderStreamNameGroupsAppConfig.class, clientSecurity);
	}

}
