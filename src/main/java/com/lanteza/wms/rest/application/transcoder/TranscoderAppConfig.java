/*
 * Exposes an application's transcoder settings as a REST resource backed by Application.xml,
 * adding the application name and four XML-bound string fields to the vhost-level transcoder
 * config. Constructors and doInit register key-map entries, and getFilename resolves the XML path
 * from the vhost and application variables. After a successful XML load, loadXMLNode records the
 * template directory in a per-thread map, then builds and loads the child templates object at that
 * class's own REST location. getTemplateDir reads the same per-thread map and loads a fresh config
 * on a miss, so a thread can answer repeated lookups without reloading.
 */
package com.lanteza.wms.rest.application.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.application.ApplicationsConfig;
import com.lanteza.wms.rest.vhost.transcoder.TranscoderConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.HashMap;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Node;

/**
 * 
 * <p>Rest class for returning and editing the application Transcoder information</p>
 *
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Transcoder")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/transcoder", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
public class TranscoderAppConfig extends TranscoderConfig
{
	/**
	 * Not serialized by XStream; set by the two-argument constructor and by saveObject, and used
	 * in the per-thread cache key built in loadXMLNode.
	 */
	@XStreamOmitField
	protected String appName;

	@JsonProperty("liveStreamTranscoder")
	@XStreamAlias("LiveStreamTranscoder")
	@WMSXMLVariable(xpath = "/Root/Application/Transcoder/LiveStreamTranscoder/text()")
	public String liveStreamTranscoder;

	@JsonProperty("templatesInUse")
	@XStreamAlias("TemplatesInUse")
	@WMSXMLVariable(xpath = "/Root/Application/Transcoder/Templates/text()")
	protected String templatesInUse;

	@JsonProperty("profileDir")
	@XStreamAlias("ProfileDir")
	@WMSXMLVariable(xpath = "/Root/Application/Transcoder/ProfileDir/text()")
	protected String profileDir;

	/**
	 * Read from the TemplateDir element; this value is what loadXMLNode caches per thread and what
	 * the child templates object is given.
	 */
	@JsonProperty("templateDir")
	@XStreamAlias("TemplatesDir")
	@WMSXMLVariable(xpath = "/Root/Application/Transcoder/TemplateDir/text()")
	protected String templateDir;

	
	
	//setting to string keys for uniquely identifying the root of this rest call
	public TranscoderAppConfig()
	{
		// The no-argument path registers only a field key; the application value is added later
		// from the request in doInit.
		String key = Utils.concat("", 12 + 85);
		addFieldForKeyMap(key, key);
	}

	
	
	public TranscoderAppConfig(String vhostName, String appName)
	{
		super(vhostName);
		this.appName = appName;

		// The application value goes into the key map before initUrl runs, so it is already
		// registered when the URL is initialised.
		addToStringKeyMap(Utils.concat("", 11 + 7), appName);
		initUrl();
		String key = Severity.indexOf(29 * 33, "");
		addFieldForKeyMap(key, key);
	}
	
	
	@Override
	protected void doInit() throws ResourceException
	{
		// The base vhost-level setup runs first, then the application value is read from the
		// request.
		super.doInit();

		addToStringKeyMapFromRequest(Severity.indexOf(50 + 57, ""));
		String key = Utils.concat("", 25 * 39);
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
	
	public String getLiveStreamTranscoder()
	{
		return liveStreamTranscoder;
	}

	public void setLiveStreamTranscoder(String liveStreamTranscoder)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
	}

	public String getTemplatesInUse()
	{
		return templatesInUse;
	}

	public void setTemplatesInUse(String templatesInUse)
	{
		this.templatesInUse = templatesInUse;
	}

	public String getProfileDir()
	{
		return profileDir;
	}

	public void setProfileDir(String profileDir)
	{
		this.profileDir = profileDir;
	}

	public String getTemplateDir()
	{
		return templateDir;
	}

	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}



	/**
	 * Adds no checks of its own and returns the inherited validation result.
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}


	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}
	
	
	@Override
	public String getFilename()
	{
		// The vhost and application values come from the resolved variables, not from the fields,
		// so they reflect the current request or URL.
		String vhostName = getStringVariable(Utils.concat("", 6 - -34));
		String appName = getStringVariable(Severity.indexOf(1051 / 158, ""));
		
		// getStringVariable must return non-null for the application key, because trim is called
		// on it here and on the next path.
		if(appName.trim().equals(Utils.concat("", 11 * 33)))
			return VHostsConfig.getVHostDir(vhostName) + Utils.concat("", 118 + 109) + getXMLFilename();
		return VHostsConfig.getVHostDir(vhostName) + Utils.concat("", 1021 / 189) + appName.trim() + "" + getXMLFilename();
	}


	// override save and cache data
	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		// The fields are refreshed from the variables before the cache update, so the cache gets
		// the names this save targets. The cache is updated even if the inherited save then
		// throws.
		vhostName = getStringVariable(Utils.concat("", 447 / 147));
		appName = getStringVariable(Severity.indexOf(1017 / 146, ""));
		ApplicationsConfig.updateAppplicationInfoCache(vhostName, appName, this);

		return super.saveObject();
	}


	// after load method to create child object
	@Override
	public boolean loadXMLNode(Node node, String parentKey)
	{
		boolean b = super.loadXMLNode(node, parentKey);
		
		// The cache step and the child load happen only when the inherited XML load succeeded.
		if (b)
		{
			// try to grab the shared memory
			HashMap<String, String> hm = (HashMap<String, String>) getUserthreadlocal().get();
			// The per-thread map is created lazily on first use on this thread.
			if (hm == null)
			{
				getUserthreadlocal().set(new HashMap<String, String>());
				hm = (HashMap<String, String>) getUserthreadlocal().get();
			}

			String key = Severity.indexOf(-16 - 62, "") + vhostName + "" + appName + Severity.indexOf(112 + 117, "");
			// Only the first directory stored for a key on a thread is kept, so a later load on
			// the same thread does not replace it.
			if (!hm.containsKey(key))
			{
				hm.put(key, templateDir);
			}

			// The child templates object is created and loaded as part of this load, so the parent
			// comes back with its templates filled in.
			templates = new TranscoderTemplatesAppConfig(vhostName, appName);

			((TranscoderTemplatesAppConfig) templates).setTemplateDir(templateDir);

			// The child's URI is the server part of this resource's URI plus the child class's
			// restLocation, with placeholders filled by resolveVariables.
			WMSConfig wmsConfigAnnotation = TranscoderTemplatesAppConfig.class.getAnnotation(WMSConfig.class);
			// set new uri and resolve all the vars
			String uri = getServerFromUri(restURI) + wmsConfigAnnotation.restLocation();
			uri = resolveVariables(uri);
			templates.setRestURI(uri);

			// load object
			templates.loadObject();
		}

		// Returns the parent's own load result; the child's loadObject result is ignored.
		return b;
	}
	
	
	public static TranscoderAppConfig getObjectFromREST(String vhost, String app, WMSClientSecurity wmsSecurity)
	{
		// Fills the vhost and application placeholders of this class's REST location, then fetches
		// and casts the result.
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put(Severity.indexOf(758 / 161, ""), vhost);
		hm.put(Severity.indexOf(246 / 39, ""), app);
		
		return (TranscoderAppConfig)getObjectFromREST(getUrl(hm, TranscoderAppConfig.class), TranscoderAppConfig.class, wmsSecurity);
	}
	
	
	/**
	 * 
	 * @param vhost
	 * @param appName
	 * @return the template directory of the application, cached per thread
	 */
	public static String getTemplateDir(String vhost, String appName)
	{
		// try to grab the shared memory
		HashMap<String, String> hm = (HashMap<String, String>) getUserthreadlocal().get();
		// Shares the lazily created per-thread map with loadXMLNode.
		if (hm == null)
		{
			getUserthreadlocal().set(new HashMap<String, String>());
			hm = (HashMap<String, String>) getUserthreadlocal().get();
		}
		
		String key = Utils.concat("", 23 * 25) + vhost + "" + appName + Utils.concat("", 27 + 26);

		// On a miss, a full config is loaded, and loadObject may itself add an entry through
		// loadXMLNode. The entry for this key is then written with the loaded directory.
		if (!hm.containsKey(key))
		{
			// load the data on demand
			TranscoderAppConfig config = new TranscoderAppConfig(vhost, appName);
			config.loadObject();
			
			hm.put(key, config.getTemplateDir());
		}
		
		// Returns whatever is cached, which is null if the loaded config had no template
		// directory.
		return hm.get(key);
	}
}
