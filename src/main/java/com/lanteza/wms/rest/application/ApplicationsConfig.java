/*
 * REST resource that lists a vhost's applications and creates new ones through POST. It keeps a
 * static cache of ApplicationConfig objects per vhost, built the first time a vhost is touched by
 * loading the config of each application folder. loadObject turns that cache into sorted
 * AppShortObject summaries. The static update and delete methods let other config resources change
 * cached entries. Each of them first makes sure the vhost's cache exists.
 */
package com.lanteza.wms.rest.application;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.application.drm.DRMConfig;
import com.lanteza.wms.rest.application.dvr.DVRConfig;
import com.lanteza.wms.rest.application.modules.ModulesConfig;
import com.lanteza.wms.rest.application.stream.StreamConfig;
import com.lanteza.wms.rest.application.transcoder.TranscoderAppConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

/**
 * With auto-detection off, only members annotated with JsonProperty are written to JSON.
 */
@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig(
    xmlFilename    = "",
    restLocation = "/v1/{server}/vhosts/{vhost}/applications",	
    restVerbs    = "GET,POST"
)
@XStreamAlias("Applications")
public class ApplicationsConfig extends ConfigBase
{
	@XStreamOmitField	protected String vhost;
	/**
	 * XStreamImplicit writes each summary as a repeated Application element with no wrapping
	 * element.
	 */
	@JsonProperty("applications")    							@XStreamImplicit(itemFieldName = "Application")	private List<AppShortObject> applications = new ArrayList<AppShortObject>();
	/**
	 * The outer key is the vhost and the inner key is the application name. The map is static, so
	 * every instance shares it, and entries stay until they are deleted or replaced.
	 */
	@XStreamOmitField													protected static HashMap<String, HashMap<String, ApplicationConfig>> applicationInfoCache = new HashMap<String, HashMap<String, ApplicationConfig>>();
	
	public 	ApplicationsConfig()
	{
	    super();
	}

	public 	ApplicationsConfig(String vhost)
	{
		super();
		this.vhost = vhost;
	}

    @Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.concat("pogz~", 337 / 54));
		// vhost is read only after the request key has been added.
		vhost = getStringVariable(Utils.concat("", 53 + 64));
	}

	public List<AppShortObject> getApplicationsList()
	{
		return applications;
	}
	
	public void setApplicationsList2(List<AppShortObject> applications)
	{
	    this.applications = applications;
	}

	// Abstract methods and overrides (from ConfigBase)
	@Override
	public String getFilename()
	{
		// Returns null; loadObject builds the list from the cache instead of reading a file.
		return null;
	}

	@Override
	public boolean loadObject()
	{
	    // Without a vhost from the constructor, the request variable is used.
	    if (vhost == null)
	        vhost = getStringVariable(Utils.concat("pogz~", 792 / 121));

	    initApplicationInfoCache(vhost);
	    
	    // The list is cleared before the lookup, so a failed load leaves it empty rather than
	    // holding an old list.
	    applications.clear();
	    
		HashMap<String, ApplicationConfig> appMap = applicationInfoCache.get(vhost);
		// The vhost has no cache entry when VHostSingleton returned null or the class lookup
		// failed.
		if (appMap == null)
			return false;
	    
    	// The keys are copied and sorted, so summaries come out in name order whatever the HashMap
    	// order is. Each summary's location is restURI followed by the name.
    	List<String> keys = new ArrayList<String>(appMap.keySet());
    	Collections.sort(keys);
    	for (String key : keys)
    	{
    		ApplicationConfig appConfig = applicationInfoCache.get(vhost).get(key);
    		applications.add(new AppShortObject(key, appConfig, this.restURI+""+key));
    	}
	    
		return true;
	}

	@Override
	public Representation post(Representation representation)
	{
	    // A fresh ApplicationConfig handles the POST. Its status is copied here, and if it
	    // recorded an exception, that exception's XML becomes the response body.
	    ApplicationConfig app = new ApplicationConfig();
	    Representation ret = app.post(representation, this.getRequest());
	    this.setStatus(app.getStatus());
	 	if (app.currentException != null)
	 		this.getResponse().setEntity(app.currentException.getXML(), MediaType.APPLICATION_XML);
	    
	    return ret;
	}

	public static ApplicationsConfig getObjectFromREST(String vhost, WMSClientSecurity user)
	{
		// Builds the URL from a template constant, the vhost and this class, then casts the
		// generic fetch result.
		return (ApplicationsConfig)ConfigBase.getObjectFromREST(ConfigBase.getUrl(Severity.indexOf(63 + 62, ""), vhost, ApplicationsConfig.class), ApplicationsConfig.class, user);
	}
	
    // Static per-vhost cache of application configs
    public static void initApplicationInfoCache(String vhost)
    {
    	try
    	{
    		// A vhost is built only once; after that, even an empty entry is never rebuilt.
    		if (!applicationInfoCache.containsKey(vhost))
    		{
    			// If this class lookup fails, the exception is swallowed and the vhost stays
    			// uncached, so the next call tries again.
    			Class.forName(Severity.indexOf(1222 / 208, ""));
    			IVHost vhostObject = VHostSingleton.getInstance(vhost);
    			if (vhostObject != null)
    			{
    				// The empty map is put in before the loop. The nested call to
    				// updateAppplicationInfoCache then finds the key and does not start another
    				// build.
    				applicationInfoCache.put(vhost, new HashMap<String, ApplicationConfig>());
    				// Get the list of application names for this vhost
    				List<String> appFolderNames = vhostObject.getApplicationFolderNames();
    				// Sorts the list that the vhost returned, in place.
    				Collections.sort(appFolderNames);
    				for (String appName : appFolderNames)
    				{
    					ApplicationConfig appConfig = new ApplicationConfig(vhost, appName);
    					// An application whose config fails to load is left out of the cache.
    					if (appConfig.loadObject())
    					    updateAppplicationInfoCache(vhost, appName, appConfig);
    				}
    			}
    		}	
    	}
    	catch (ClassNotFoundException e)
    	{}
    }
	
    /**
     * Adds or replaces the whole entry, but only for a vhost that could be initialized.
     */
    public static void updateAppplicationInfoCache(String vhost, String appName, ApplicationConfig app)
    {
    	initApplicationInfoCache(vhost);
        if (applicationInfoCache.containsKey(vhost))
        	applicationInfoCache.get(vhost).put(appName,  app);
    }

    /**
     * This update and the ones like it only change an existing entry; an unknown application name
     * is ignored and no entry is created.
     */
    public static void updateAppplicationInfoCache(String vhost, String appName, DRMConfig drm)
    {
    	initApplicationInfoCache(vhost);
        if (applicationInfoCache.containsKey(vhost) && applicationInfoCache.get(vhost).containsKey(appName))
        	applicationInfoCache.get(vhost).get(appName).setDrmConfig(drm);
    }

    public static void updateAppplicationInfoCache(String vhost, String appName, DVRConfig dvr)
    {
    	initApplicationInfoCache(vhost);
        if (applicationInfoCache.containsKey(vhost) && applicationInfoCache.get(vhost).containsKey(appName))
        	applicationInfoCache.get(vhost).get(appName).setDvrConfig(dvr);
    }

    public static void updateAppplicationInfoCache(String vhost, String appName, TranscoderAppConfig transcoder)
    {
    	initApplicationInfoCache(vhost);
        if (applicationInfoCache.containsKey(vhost) && applicationInfoCache.get(vhost).containsKey(appName))
        	applicationInfoCache.get(vhost).get(appName).setTranscoderConfig(transcoder);
    }

    public static void updateAppplicationInfoCache(String vhost, String appName, ModulesConfig moduleConfig)
    {
    	initApplicationInfoCache(vhost);
        if (applicationInfoCache.containsKey(vhost) && applicationInfoCache.get(vhost).containsKey(appName))
        	applicationInfoCache.get(vhost).get(appName).setModules(moduleConfig);
    }

    public static void updateAppplicationInfoCache(String vhost, String appName, StreamConfig streamConfig)
    {
    	initApplicationInfoCache(vhost);
        if (applicationInfoCache.containsKey(vhost) && applicationInfoCache.get(vhost).containsKey(appName))
        	applicationInfoCache.get(vhost).get(appName).setStreamConfig(streamConfig);
    }

    /**
     * Removing a name that is not cached does nothing.
     */
    public static void deleteAppplicationInfoCache(String vhost, String appName)
    {
    	initApplicationInfoCache(vhost);
        if (applicationInfoCache.containsKey(vhost))
        	applicationInfoCache.get(vhost).remove(appName);
    }
}
