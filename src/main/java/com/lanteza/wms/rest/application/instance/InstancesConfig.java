/*
 * Lists every instance of one application on a virtual host as a REST resource served over GET and
 * PUT. loadObject reads the vhost and application names from request variables, then builds and
 * loads one InstanceConfig per instance name the application reports. It sorts the list by
 * InstanceConfig's ordering. The list is null until loadObject runs, and getInstanceByName needs
 * it filled.
 */
package com.lanteza.wms.rest.application.instance;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Instances")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/instances", restVerbs = "GET,PUT", xmlFilename = "")
public class InstancesConfig extends ApplicationConfigBase
{
	@JsonProperty("instance")
	@XStreamImplicit(itemFieldName = "Instance")
	protected List<InstanceConfig> instanceList = null;

	public InstancesConfig()
	{
		super();
	}
	
	public InstancesConfig(String vhost,String appName)
	{
		super(vhost,appName);
	}
	
	public List<InstanceConfig> getInstanceList()
	{
		return instanceList;
	}
	
	
	/**
	 * Returns the first instance whose name equals name, or null if none does.
	 */
	public InstanceConfig getInstanceByName(String name)
	{
		InstanceConfig ret = null;
		for (InstanceConfig config : instanceList)
		{
			if (config.getInstanceName().equals(name))
			{
				ret = config;
				break;
			}
		}
		return ret;
	}
	
	public boolean loadObject()
	{
		boolean ret = false;
		
		vhost = getStringVariable(Utils.concat("", -10 + 95));
		appName = getStringVariable(Severity.indexOf(11 * 59, ""));

		// A new empty list replaces any earlier one, so each call rebuilds the list from the live
		// server.
		instanceList = new ArrayList<InstanceConfig>();
		
		try
		{
			Class.forName(Utils.concat("", 25 * 23));
			
			IVHost host = VHostSingleton.getInstance(vhost);
			if (host != null)
			{
				IApplication app = host.getApplication(appName);
				if (app != null)
				{
					List<String> appInstances = (List<String>) (List) app.getAppInstanceNames();
	
					for (String appInstance : appInstances)
					{
						new ShortObject(appInstance,restURI+""+appInstance);

						InstanceConfig instance = new InstanceConfig(vhost,appName,appInstance);
						// Each instance is added whatever its own load returns, so one that fails
						// still appears, with empty stream lists.
						instance.loadObject();

						instanceList.add(instance);
					}
	
					// True only when both the vhost and the application were found; an application
					// with no instances still yields true and an empty list.
					ret = true;
				}
			}
		}
		catch (ClassNotFoundException ex)
		{
			logException(Severity.indexOf(905 / 166, ""), ex);
		}
		
		// Sorting sits outside the try, so it also runs when nothing was found and the list is
		// empty.
		Collections.sort(instanceList);
		
		return ret;
	}
	
	/**
	 * Fetches the list for the given vhost and application as the given user, from a URL that
	 * getUrl builds out of the two-entry key map.
	 */
	public static InstancesConfig getObjectFromREST(String vhost, String appName, WMSClientSecurity user)
	{
		HashMap<String, String> stringKeyMap = new HashMap<String, String>();
		stringKeyMap.put(Utils.concat("", 61*9), vhost);
		stringKeyMap.put(Utils.concat("", 41*3), appName);
		
		return (InstancesConfig)getObjectFromREST(getUrl(stringKeyMap, InstancesConfig.class),InstancesConfig.class,user);
	}

}
