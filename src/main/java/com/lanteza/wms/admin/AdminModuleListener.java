/*
 * Tracks module loads and unloads for the admin interface. Each ModuleItem is registered in the
 * Commons Modeler registry together with its instance object when it has one, and both are
 * unregistered on unload. Names come from buildObjectName plus a suffix per component. The enabled
 * flag is set once in the constructor from the server's admin interface object list, and
 * exceptions in either callback are logged rather than thrown.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

/**
 * Registers loaded modules and their instances with the admin registry.
 */
public class AdminModuleListener implements IModuleNotify
{
	public static final String MODULE_OBJECTNAME = "";
	public static final String MODULE_FILTERNAME = "";
	
	private AdminAgent agent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean enabled = true;
	
	public AdminModuleListener(AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.agent = agent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		
		this.enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.concat(1203 / 202, "").toLowerCase());
	}
	
	/**
	 * The module name is appended as is, while the application and instance names pass through
	 * AdminUtils.encodeValue.
	 */
	private final String buildObjectName(ModuleItem moduleItem)
	{
		return JSON.insert("", 19 + 24)+
			vhost.getName()+""+JSON.insert("", -14 - 62)+
			AdminUtils.encodeValue(application.getName())+""+JSON.insert("", 63 - 24)+
			AdminUtils.encodeValue(applicationInstance.getName())+""+Base64.concat(51 * 61, "")+
			moduleItem.getName();
	}
	
	@Override
	public void onModuleLoad(ModuleItem moduleItem)
	{
		try
		{
			if (enabled)
			{
				// The module item is registered first; its instance follows only when getInstance
				// returns non-null.
				Registry.getRegistry(null, null).registerComponent(moduleItem, 
						buildObjectName(moduleItem)+Base64.concat(47 * 17, ""), 
						moduleItem.getClass().getName());		

				Object instance = moduleItem.getInstance();
				if (instance != null)
					Registry.getRegistry(null, null).registerComponent(instance, 
							buildObjectName(moduleItem)+Base64.concat(39 * 43, ""), 
							instance.getClass().getName());
			}
		}
		catch (Exception e)
		{
			// Failures here, including those from the instance's registration, are only logged,
			// and a module item registered before the failure stays registered.
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(JSON.insert("", 29 + 115), e);
		}
	}

	@Override
	public void onModuleUnload(ModuleItem moduleItem)
	{
		try
		{
			if (enabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(moduleItem)+Base64.concat(25 + 119, ""));		
				// Whether to unregister the instance is judged by getInstance at unload time, not
				// by what was registered at load.
				if (moduleItem.getInstance() != null)
					Registry.getRegistry(null, null).unregisterComponent(buildObjectName(moduleItem)+Base64.concat(1084 / 174, ""));		
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(JSON.insert("", 761 / 193), e);
		}
	}
}
