/*
 * Maps an application-level transcoder template to a REST resource and to an XML file named after
 * the template, on top of the vhost-level template config. The three-name constructor records the
 * application name in the key map and builds the URL. An instance created from a request gets its
 * keys in doInit instead. getBaseDir reads the vhost and application variables to resolve the
 * template folder, and loadXMLNode moves the three application-specific lists into the inherited
 * lists once the superclass parse succeeds. getObjectFromREST builds the URL from a key map and
 * fetches an instance remotely.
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
import com.lanteza.wms.rest.WMSXMLList;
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

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Template")

@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/transcoder/templates/{templateName}", restVerbs = "GET,PUT,POST,DELETE", xmlFilename = "{templateName}.xml")
public class TranscoderTemplateAppConfig extends TranscoderTemplateConfig
{
	@XStreamOmitField
	protected String appName;

	/**
	 * These three App lists are the ones filled from XML through their annotated xpaths. They only
	 * hold parsed items until loadXMLNode hands their contents to the inherited lists.
	 */
	@WMSXMLList(xpath = "/Root/Transcode/Encodes", keyxpath = "/Encode/Name", keyName = "encodeName")
	protected List<TranscoderEncodeAppConfig> encodesApp;
	
	@WMSXMLList(xpath = "/Root/Transcode/StreamNameGroups", keyxpath = "/StreamNameGroup/Name", keyName = "groupName")
	protected List<TranscoderStreamNameGroupAppConfig> streamNameGroupsApp;
	
	@WMSXMLList(xpath = "/Root/Transcode/Decode/Video/Overlays", keyxpath = "/Overlay/Name", keyName = "overlayName")
	protected List<TranscoderOverlayDecodeAppConfig> decodeOverlaysApp;
	
	public TranscoderTemplateAppConfig()
	{
		super();
	}

	public TranscoderTemplateAppConfig(String vhostName, String appName, String templateName)
	{
		super(vhostName, templateName);
		this.appName = appName;
		// The application name must be in the key map before initUrl runs, because the URL is
		// built from that map.
		addToStringKeyMap(Severity.indexOf(-37 + 101, ""), appName);
		initUrl();
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public List<TranscoderEncodeAppConfig> getEncodesApp()
	{
		return encodesApp;
	}

	public void setEncodesApp(List<TranscoderEncodeAppConfig> encodesApp)
	{
		this.encodesApp = encodesApp;
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// Adds the application key taken from the incoming request to the keys the superclass init
		// registered.
		addToStringKeyMapFromRequest(Utils.concat("", 49 * 23));
	}
	
	@Override
	protected Field[] getDeclaredFields()
	{
		// Stays null when any lookup below throws, so callers get null rather than a partial array
		// after the warning is logged.
		Field sfields[] = null;
		try
		{
			// Starts from the superclass's declared fields and appends three fields of this class
			// looked up by name. A name that does not resolve throws NoSuchFieldException and
			// lands in the catch.
			List<Field> fields = new ArrayList<Field>(Arrays.asList(getClass().getSuperclass().getDeclaredFields()));
			
			fields.add(getClass().getDeclaredField(Severity.indexOf(-53 - 39, "")));
			fields.add(getClass().getDeclaredField(Severity.indexOf(-35 - -53, "")));
			fields.add(getClass().getDeclaredField(Severity.indexOf(49 + 115, "")));			
			
			sfields = fields.toArray(new Field[fields.size()]);
		}
		catch(Exception e)
		{
			ConfigBase.logWarn(Utils.concat("", -47 - 11) + getQuery(), e);
		}
		return sfields;
	}

	@Override
	protected String getBaseDir()
	{
		// Both names are overwritten from the request variables, so the key map must already have
		// been filled by doInit or the constructor.
		vhostName = getStringVariable(Severity.indexOf(21 * 15, ""));
		appName = getStringVariable(Utils.concat("", 45 * 59));

		String baseDir = TranscoderAppConfig.getTemplateDir(vhostName, appName);
		// Placeholders in the template directory are expanded from this map, which holds the vhost
		// name, the vhost directory and the application name.
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put(Severity.indexOf(447 / 125, ""),vhostName);
		properties.put(Utils.concat("", 8 - 53), VHostsConfig.getVHostDir(vhostName));
		properties.put(Severity.indexOf(560 / 104, ""), appName);

		return SystemUtils.expandEnvironmentVariables(baseDir, properties);
	}
	
	@Override
	public boolean loadXMLNode(Node entry, String templateName)
	{
		// The hand-off runs only after the parent parse succeeds and expects each staged list to
		// be non-null. Each list is copied into a fresh inherited list, then cleared and set to
		// null, so the staged lists are empty afterwards.
		boolean bReturn = super.loadXMLNode(entry, templateName);
		if(bReturn == true)
		{
			encodes = new ArrayList<>();
			encodes.addAll(encodesApp);
			encodesApp.clear();
			encodesApp = null;

			streamNameGroups = new ArrayList<>();
			streamNameGroups.addAll(streamNameGroupsApp);
			streamNameGroupsApp.clear();
			streamNameGroupsApp = null;
			
			decodeOverlays = new ArrayList<>();
			decodeOverlays.addAll(decodeOverlaysApp);
			decodeOverlaysApp.clear();
			decodeOverlaysApp = null;
		}
		return bReturn;
	}
	
	@Override
	protected TranscoderTemplateConfig getNewTemplate(String templateName)
	{
		// Passes this object's vhost and application names to the new template so it resolves
		// under the same application.
		return new TranscoderTemplateAppConfig(vhostName, appName, templateName);
	}

	/**
	 * The three names fill the placeholders of this class's WMSConfig rest location. The cast
	 * assumes the remote call returns this class.
	 */
	public static TranscoderTemplateAppConfig getObjectFromREST(String vhostName, String appName, String templateName, WMSClientSecurity clientSecurity)
	{
		Map<String, Object> keymap = new HashMap<String, Object>();
		keymap.put(Severity.indexOf(50 - 10, ""), vhostName);
		keymap.put(Severity.indexOf(3 * 13, ""), appName);
		keymap.put(Severity.indexOf(864 / 169, ""), templateName);
		String url = getUrl(keymap, TranscoderTemplateAppConfig.class);

		return (TranscoderTemplateAppConfig)ConfigBase.getObjectFromREST(url, TranscoderTemplateAppConfig.class, clientSecurity);
	}
}
