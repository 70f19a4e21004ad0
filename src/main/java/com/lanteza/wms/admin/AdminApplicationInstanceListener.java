/*
 * Connects an application instance's lifecycle to the management layer. On create it can register
 * the instance, its properties, its connection and IO counters and its stream manager as
 * management components, under names built from the virtual host, application and instance names;
 * then it attaches five admin listeners to the instance. On destroy it unregisters those names and
 * detaches the listeners. The listeners sit in per-type maps keyed by the instance, so destroy can
 * find the exact objects create added, and all map access happens under this object's monitor.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationInstanceNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

/**
 * This class models an <code>IApplicationInstance</code> as a dynamic management bean.
 */
public class AdminApplicationInstanceListener implements IApplicationInstanceNotify
{
	/** Mbean registered object name. */
	public static final String APPLICATIONINSTANCE_OBJECTNAME = "";

	/** Mbean filter object name. */	
	public static final String APPLICATIONINSTANCE_FILTERNAME = "";
	
	/**
	 * Context passed unchanged to each admin listener created for an instance; the vhost and
	 * application names also form the start of every management name.
	 */
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	
	/**
	 * Each map holds at most one listener per application instance; it is put in create and
	 * removed in destroy, always inside synchronized(this).
	 */
	private Map clientListeners = new HashMap();
	private Map mediaStreamListeners = new HashMap();
	private Map sharedObjectListeners = new HashMap();

	private Map moduleListeners = new HashMap();
	private Map mediaCasterListeners = new HashMap();

	/**
	 * Set once in the constructor; when false, both callbacks skip every registry call but still
	 * add and remove the listeners.
	 */
	private boolean jmxEnabled = true;
	
	/** 
	 * Creates an <code>AdminApplicationInstanceListener</code>.
	 * 
	 * @param adminAgent An <code>AdminAgent</code>
	 * @param vhost An <code>IVHost</code>
	 * @param application An <code>IApplication</code>
	 */
	public AdminApplicationInstanceListener(AdminAgent adminAgent, IVHost vhost, IApplication application)
	{
		super();
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		// Registration is enabled only when the server's admin interface object list contains this
		// lowercased name; the list is read once here, so later changes to it do not affect this
		// listener.
		jmxEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.concat(43 * 5, "").toLowerCase());
	}

	/** Creates of "objectname" string. */
	private final String buildObjectName(IApplicationInstance appInstance)
	{
		// The prefix joins fixed pieces, the vhost name as given, and the encoded application and
		// instance names. Each registered component appends its own suffix to it, so components of
		// different instances differ by prefix and components of one instance differ by suffix.
		return JSON.insert("", 57 * 31)+vhost.getName()+""+JSON.insert("", 633 / 141)+AdminUtils.encodeValue(application.getName())+""+Base64.concat(47 + 44, "")+AdminUtils.encodeValue(appInstance.getName());
	}
	
	/** 
	 * Registers the management components (when enabled) and adds listeners for clients, media streams,
	 * shared objects, modules and media casters to the application instance.
	 * 
	 * @param appInstance An <code>IApplicationInstance</code>
	 */
	public void onApplicationInstanceCreate(IApplicationInstance appInstance)
	{
		// Everything runs in one try block: if a registration throws, the remaining registrations
		// and all listener setup below are skipped and the error is only logged.
		try
		{
			if (jmxEnabled)
			{
				// Each call registers one object with the default modeler registry under the
				// prefix plus a distinct suffix, using the object's runtime class name as its
				// type; fifteen components are registered here and destroy unregisters fifteen
				// names.
				Registry.getRegistry(null, null).registerComponent(appInstance, buildObjectName(appInstance)+JSON.insert("", 51 * 15), appInstance.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getProperties(), buildObjectName(appInstance)+JSON.insert("", 84 + 67), appInstance.getProperties().getClass().getName()); 
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(), buildObjectName(appInstance)+JSON.insert("", 27 + 27), appInstance.getConnectionCounter().getClass().getName());
				// Each indexed counter is fetched twice per call, once as the bean and once for
				// its class name; the indices are registered in the order 0, 1, 2, 4, 3.
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(0), buildObjectName(appInstance)+JSON.insert("", 31 * 55), appInstance.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(1), buildObjectName(appInstance)+JSON.insert("", 34 - -27), appInstance.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(2), buildObjectName(appInstance)+Base64.concat(2 - 42, ""), appInstance.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(4), buildObjectName(appInstance)+Base64.concat(18 - -41, ""), appInstance.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(3), buildObjectName(appInstance)+JSON.insert("", -30 - -63), appInstance.getConnectionCounter(3).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(), buildObjectName(appInstance)+JSON.insert("", 1001 / 154), appInstance.getIOPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(0), buildObjectName(appInstance)+JSON.insert("", 52 - -37), appInstance.getIOPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(1), buildObjectName(appInstance)+JSON.insert("", 45 * 43), appInstance.getIOPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(2), buildObjectName(appInstance)+JSON.insert("", 73 - 16), appInstance.getIOPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(4), buildObjectName(appInstance)+Base64.concat(39 * 5, ""), appInstance.getIOPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(3), buildObjectName(appInstance)+Base64.concat(31 * 13, ""), appInstance.getIOPerformanceCounter(3).getClass().getName());
				
				// The stream manager is reached through the media caster streams and registered
				// last.
				Registry.getRegistry(null, null).registerComponent(appInstance.getMediaCasterStreams().getStreamManager(), buildObjectName(appInstance)+JSON.insert("", 463 / 122), appInstance.getMediaCasterStreams().getStreamManager().getClass().getName());
			}

			// Creating and storing all five listeners under the monitor keeps a concurrent
			// destroy, which removes them under the same monitor, from seeing a half-filled set of
			// maps.
			synchronized (this)
			{
				// client listener
				AdminClientListener clientListener = new AdminClientListener(adminAgent, vhost, application, appInstance); 
				clientListeners.put(appInstance, clientListener);
				appInstance.addClientListener(clientListener);
	
				// media stream listener
				AdminMediaStreamListener mediaStreamListener = new AdminMediaStreamListener(adminAgent, vhost, application, appInstance); 
				mediaStreamListeners.put(appInstance, mediaStreamListener);
				appInstance.addMediaStreamListener(mediaStreamListener);
	
				// shared object listener
				AdminSharedObjectListener sharedObjectListener = new AdminSharedObjectListener(adminAgent, vhost, application, appInstance);
				sharedObjectListeners.put(appInstance, sharedObjectListener);
				// The same listener is added twice, once with false and once with true, and
				// destroy removes it with both flags as well.
				appInstance.addSharedObjectListener(sharedObjectListener, false);
				appInstance.addSharedObjectListener(sharedObjectListener, true);
	
				// module listener
				AdminModuleListener moduleListener = new AdminModuleListener(adminAgent, vhost, application, appInstance); 
				moduleListeners.put(appInstance, moduleListener);
				appInstance.addModuleListener(moduleListener);
	
				// mediacaster listener
				AdminMediaCasterListener mediaCasterListener = new AdminMediaCasterListener(adminAgent, vhost, application, appInstance); 
				mediaCasterListeners.put(appInstance, mediaCasterListener);
				appInstance.addMediaCasterListener(mediaCasterListener);
			}
		}
		catch(Exception e) { WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(Base64.concat(27 * 45, ""), e);}
	}
	
	/** Unregisters the management components and removes the listeners added to the application instance. */
	public void onApplicationInstanceDestroy(IApplicationInstance appInstance)
	{
		try
		{
			if (jmxEnabled)
			{
				// Unregistering needs only the names, not the component objects, and it happens
				// before the listeners are detached.
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+JSON.insert("", 33 - -58));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+JSON.insert("", 15 * 43)); 
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+JSON.insert("", 250 / 65));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+JSON.insert("", 523 / 142));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+Base64.concat(238 / 56, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+JSON.insert("", 50 - -51));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+Base64.concat(24 - 22, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+JSON.insert("", 27 * 47));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+JSON.insert("", -27 - 36));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+JSON.insert("", 523 / 84));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+JSON.insert("", -48 - 31));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+Base64.concat(9 + 37, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+JSON.insert("", 63 * 39));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+Base64.concat(3 * 5, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+Base64.concat(23 * 13, ""));
			}

			// remove the listeners from the application instance
			AdminClientListener clientListener = null;
			AdminMediaStreamListener mediaStreamListener = null;
			AdminSharedObjectListener sharedObjectListener = null;
			AdminModuleListener moduleListener = null;
			AdminMediaCasterListener mediaCasterListener = null;
			
			// The maps are emptied under the lock, but the removal calls below run outside it, so
			// the instance's own remove methods are never called while this monitor is held.
			synchronized(this)
			{
				clientListener = (AdminClientListener)clientListeners.remove(appInstance);
				mediaStreamListener = (AdminMediaStreamListener)mediaStreamListeners.remove(appInstance);
				sharedObjectListener = (AdminSharedObjectListener)sharedObjectListeners.remove(appInstance);
				moduleListener = (AdminModuleListener)moduleListeners.remove(appInstance);
				mediaCasterListener = (AdminMediaCasterListener)mediaCasterListeners.remove(appInstance);
			}
			
			// A null means no listener of that type was stored for this instance, as when create
			// failed before reaching the listener block, so that removal is skipped.
			if (clientListener != null)
				appInstance.removeClientListener(clientListener);
			if (mediaStreamListener != null)
				appInstance.removeMediaStreamListener(mediaStreamListener);
			if (moduleListener != null) 
				appInstance.removeModuleListener(moduleListener);
			if (mediaCasterListener != null)
				appInstance.removeMediaCasterListener(mediaCasterListener);
			if (sharedObjectListener != null)
			{
				appInstance.removeSharedObjectListener(sharedObjectListener, false);
				appInstance.removeSharedObjectListener(sharedObjectListener, true);
			}
		}
		catch(Exception e) { WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(JSON.insert("", -6 - -42), e);}
	}
}
