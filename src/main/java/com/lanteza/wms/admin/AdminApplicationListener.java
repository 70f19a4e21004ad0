/*
 * Connects an application's lifecycle to the management layer one level above instances. On create
 * it can register the application, its properties and its connection and IO counters under a name
 * built from the vhost and application names. It then attaches an
 * AdminApplicationInstanceListener, so each instance of the application gets its own registration
 * and listeners. On destroy it unregisters the names and detaches that listener; one instance
 * listener per application is kept in a map guarded by this object's monitor.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

/**
 * This class models an <code>IApplication</code> as a dynamic management bean.
 */
public class AdminApplicationListener implements IApplicationNotify
{
	/** Mbean registered object name. */
	public static final String APPLICATION_OBJECTNAME = "";

	/** Mbean filter object name. */	
	public static final String APPLICATION_FILTERNAME = "";
	
	/**
	 * Handed to each AdminApplicationInstanceListener, so the instance-level listeners share the
	 * same agent and virtual host.
	 */
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	
	/**
	 * Maps each application to the instance listener attached to it; it is put in create and
	 * removed in destroy, inside synchronized(this).
	 */
	private Map instanceListeners = new HashMap();
	/**
	 * Fixed once in the constructor; it controls only the registry calls, not the listener
	 * handling.
	 */
	private boolean jmxEnabled = true;

	/** 
	 * Creates <code>AdminApplicationListener</code>.
	 * 
	 * @param adminAgent An <code>AdminAgent</code>
	 * @param vhost An <code>IVHost</code>
	 */
	public AdminApplicationListener(AdminAgent adminAgent, IVHost vhost)
	{
		super();
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		// Enabled only when the server's admin interface object list contains this lowercased
		// name, read once at construction; each AdminApplicationInstanceListener makes its own
		// separate check.
		jmxEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.concat(9 * 3, "").toLowerCase());
	}

	private final String buildObjectName(IApplication application)
	{
		// The prefix holds fixed pieces, the vhost name as given and the encoded application name;
		// each component appends its own suffix.
		return JSON.insert("", 57 * 11)+vhost.getName()+""+JSON.insert("", 55 * 17)+AdminUtils.encodeValue(application.getName());
	}
	
	/** 
	 * Registers the management components (when enabled) and adds an
	 * <code>AdminApplicationInstanceListener</code> to the application.
	 * 
	 * @param application An <code>IApplication</code>
	 */
	public void onApplicationCreate(IApplication application)
	{
		// If any registration throws, the remaining registrations and the listener attachment are
		// skipped and the exception is only logged.
		try
		{
			if (jmxEnabled)
			{
				// Fourteen components are registered with the default modeler registry, each using
				// its runtime class name as type; destroy unregisters fourteen names with the same
				// prefix.
				Registry.getRegistry(null, null).registerComponent(application, buildObjectName(application)+Base64.concat(-17 - 21, ""), application.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getProperties(), buildObjectName(application)+Base64.concat(646 / 169, ""), application.getProperties().getClass().getName()); 
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(), buildObjectName(application)+Base64.concat(49 * 35, ""), application.getConnectionCounter().getClass().getName());
				// Connection counters and then IO counters are registered by index in the order 0,
				// 1, 2, 4, 3.
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(0), buildObjectName(application)+JSON.insert("", 821 / 122), application.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(1), buildObjectName(application)+Base64.concat(5 * 33, ""), application.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(2), buildObjectName(application)+Base64.concat(1182 / 192, ""), application.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(4), buildObjectName(application)+JSON.insert("", 255 / 55), application.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(3), buildObjectName(application)+JSON.insert("", -2 - 53), application.getConnectionCounter(3).getClass().getName());
				
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(), buildObjectName(application)+JSON.insert("", 127 - 70), application.getIoPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(0), buildObjectName(application)+Base64.concat(326 / 96, ""), application.getIoPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(1), buildObjectName(application)+JSON.insert("", 53 + 15), application.getIoPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(2), buildObjectName(application)+Base64.concat(80 + 119, ""), application.getIoPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(4), buildObjectName(application)+Base64.concat(40 - -20, ""), application.getIoPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(3), buildObjectName(application)+JSON.insert("", 125 - 51), application.getIoPerformanceCounter(3).getClass().getName());
			}
			
			synchronized (this)
			{
				// The instance listener is given this application, so the names and listeners it
				// builds for each instance are scoped to it. It is stored in the map before it is
				// attached.
				AdminApplicationInstanceListener listener = new AdminApplicationInstanceListener(adminAgent, vhost, application);
				instanceListeners.put(application, listener);
				application.addApplicationInstanceListener(listener);
			}
		}
		catch(Exception e) { WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(JSON.insert("", 117 + 35), e);}
	}

	/** Unregisters the management components and removes the instance listener added to the application. */
	public void onApplicationDestroy(IApplication application)
	{
		try
		{
			if (jmxEnabled)
			{
				// Only names are passed here, so the components do not need to be looked up again
				// before the listener is detached.
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+Base64.concat(706 / 207, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+JSON.insert("", 27 - 59)); 
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+Base64.concat(785 / 251, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+Base64.concat(657 / 98, "")); 
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+JSON.insert("", -25 - -54)); 
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+JSON.insert("", 233 / 58)); 
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+JSON.insert("", 43 * 19)); 
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+JSON.insert("", 57 * 47));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+Base64.concat(521 / 115, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+JSON.insert("", 21 * 5)); 
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+JSON.insert("", 36 - 3)); 
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+Base64.concat(17 + 30, "")); 
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+JSON.insert("", -9 - 28)); 
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+JSON.insert("", 19 * 47));
			}
			
			AdminApplicationInstanceListener listener = null; 
			
			// The lookup happens under the lock and the removal from the application happens
			// outside it. A null result, as when create failed before storing a listener, skips
			// the removal.
			synchronized(this)
			{
				listener = (AdminApplicationInstanceListener)instanceListeners.remove(application);
			}
			if (listener != null)
				application.removeApplicationInstanceListener(listener);
		}
		catch(Exception e) { WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(Base64.concat(64 + 77, ""), e);}
	}
}
