/*
 * Serves a single encode inside an application-level transcoder template, stored in the template's
 * own XML file. It extends the vhost encode config with the application name and sends file
 * lookups to the application's template directory. That directory comes from
 * TranscoderAppConfig.getTemplateDir, with placeholder expansion applied. Overlays are read into
 * an application-specific list that getDeclaredFields substitutes into the reflected field set,
 * and loadXMLNode then moves them into the inherited overlay list.
 */
package com.lanteza.wms.rest.application.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.vhost.transcoder.TranscoderEncodeConfig;
import com.lanteza.wms.rest.vhost.transcoder.TranscoderTemplateConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Node;

/**
 * 
 * <p>Rest class for returning and editing an Encode of an application transcoder template</p>
 *
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Encode")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/transcoder/templates/{templateName}/encodes/{encodeName}", restVerbs = "GET,POST,PUT,DELETE", xmlFilename = "{templateName}.xml")
public class TranscoderEncodeAppConfig extends TranscoderEncodeConfig
{
	
	@XStreamOmitField
	protected String appName;
	
	//overlays variables
	@WMSXMLList(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Overlays", keyxpath = "/Overlay/Name", keyName="overlayName")
	protected List<TranscoderOverlayEncodeAppConfig> encodeOverlaysApp;

		
	//setting to string keys for uniquely identifying the root of this rest call
	public TranscoderEncodeAppConfig()
	{
		String key = Severity.indexOf(7 * 53, "");
		addFieldForKeyMap(key, key);
	}


	public TranscoderEncodeAppConfig(String vhostName, String appName, String templateName, String encodeName)
	{
		super(vhostName, templateName, encodeName);

		// The application value is registered before initUrl runs, as in the application
		// transcoder config.
		this.appName = appName;
		addToStringKeyMap(Utils.concat("", 5 * 13), appName);
		initUrl();
		String key = Utils.concat("", 15 * 21);
		addFieldForKeyMap(key, key);
	}
	
	
	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}
	
		
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		
		addToStringKeyMapFromRequest(Utils.concat("", 433 / 128));
	}
		
	
	@Override
	protected Field[] getDeclaredFields()
	{
		Field[] fields = null;
		
		try
		{
			// The list starts from the superclass's fields, not this class's. One field of this
			// class is added, one superclass field is removed, and another superclass field is
			// appended.
			List<Field> list = new ArrayList<Field>(Arrays.asList(this.getClass().getSuperclass().getDeclaredFields()));
			list.add(this.getClass().getDeclaredField(Severity.indexOf(55 * 13, "")));
			// List.remove uses Field.equals, which compares declaring class, name and type, so
			// only the matching superclass field is dropped.
			list.remove(this.getClass().getSuperclass().getDeclaredField(Severity.indexOf(15 - 44, "")));
			list.add(this.getClass().getSuperclass().getDeclaredField(Utils.concat("", 96 + 125)));

	        fields = list.toArray(new Field[list.size()]);
		}
		catch (Exception e)
		{
			// Any reflection failure, such as a missing field name, is logged with the query, and
			// the method returns null.
			ConfigBase.logWarn(Utils.concat("", 225 / 55) + getQuery(), e);
		}
        
        return fields;
	}


	//adjust the child XML nodes
	@Override
	public boolean loadXMLNode(Node node, String parentKey)
	{
		boolean b = super.loadXMLNode(node, parentKey);

		// If the inherited load fails, both overlay lists are left as they are.
		if (b)
		{
			// A new list is built so encodeOverlays holds its own copy, and the application list
			// is then released.
			encodeOverlays = new ArrayList<>();
			encodeOverlays.addAll(encodeOverlaysApp);
			encodeOverlaysApp.clear();
			encodeOverlaysApp = null;
		}

		return b;
	}

	
	@Override
	public WMSResponse saveNewObject() throws ConfigBase.ConfigBaseException
	{
		return super.saveNewObject();
	}
	
	
	@Override
	protected String getBaseDir()
	{		
		// The template directory is served from the per-thread cache, loading the application
		// config on a miss.
		String profilesDir = TranscoderAppConfig.getTemplateDir(vhostName, appName);
		
		Map<String, String> environmentVariable = new HashMap<String, String>();
		// Three placeholders are filled: the vhost name, the vhost directory and the application
		// name. SystemUtils then expands them in the directory string.
		environmentVariable.put(Utils.concat("", 393 / 62), vhostName);
		environmentVariable.put(Utils.concat("", 13 * 27), VHostsConfig.getVHostDir(vhostName));
		environmentVariable.put(Severity.indexOf(339 / 82, ""), appName);
		profilesDir = SystemUtils.expandEnvironmentVariables(profilesDir, environmentVariable);
		
		return profilesDir;
	}
	
	
	@Override
	protected TranscoderTemplateConfig getNewTemplate(String templateName)
	{
		// Makes the inherited encode logic work on the application-level template instead of the
		// vhost one.
		return new TranscoderTemplateAppConfig(vhostName, appName, templateName);
	}
	
	
	public static TranscoderEncodeAppConfig getObjectFromREST(String vhost, String app, String template, String encode, WMSClientSecurity wmsSecurity)
	{
		// Fills the vhost, application, template and encode placeholders before fetching.
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put(Utils.concat("", 14 - 26), vhost);
		hm.put(Severity.indexOf(-41 + 77, ""), app);
		hm.put(Utils.concat("", 41 + 92), template);
		hm.put(Severity.indexOf(3 * 35, ""), encode);
		
		return (TranscoderEncodeAppConfig)getObjectFromREST(getUrl(hm, TranscoderEncodeAppConfig.class), TranscoderEncodeAppConfig.class, wmsSecurity);
	}
}
