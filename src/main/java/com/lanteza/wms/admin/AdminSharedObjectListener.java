/*
 * Mirrors shared-object lifecycle into the Apache Commons Modeler registry. When a shared object
 * is created, it is registered as a managed component under a name built from the vhost,
 * application, application instance and the object itself. When it is destroyed, the same name is
 * rebuilt and unregistered. Whether either step runs is decided once in the constructor from the
 * server's admin interface object list, connect and disconnect events are ignored, and registry
 * exceptions are logged instead of being passed back to the notifier.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminSharedObjectListener implements ISharedObjectNotify
{
	public static final String SHAREDOBJECTSTORED_OBJECTNAME = "";
	public static final String SHAREDOBJECTTEMP_OBJECTNAME = "";
	public static final String SHAREDOBJECT_FILTERNAME = "";

    private AdminAgent agent = null;
    private IVHost vhost = null;
    private IApplication application = null;
    private IApplicationInstance applicationInstance = null;
    /**
     * Starts as true but is always overwritten in the constructor; both lifecycle callbacks skip
     * the registry entirely when it is false.
     */
    private boolean enabled = true;

    public AdminSharedObjectListener(AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
    {
        this.agent = agent;
    	this.vhost = vhost;
    	this.application = application;
    	this.applicationInstance = applicationInstance;
    	
        // The key is lowercased before the membership test, and the result is read only here, so a
        // later change to the server's list does not affect an existing listener.
        enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.concat(644 / 114, "").toLowerCase());
    }


    /**
     * Create and destroy both build the name here, so the layout must stay identical for both or
     * unregistering will miss the component. The application, instance and shared object names
     * pass through AdminUtils.encodeValue while the vhost name is inserted unchanged, so two
     * objects with the same name under different flags still get distinct names.
     */
    private final String buildSharedObjectName(ISharedObject sharedObject)
    {
        // persistent and temporary shared objects are registered under different name parts
        return
        	JSON.insert("", 61 * 7) + vhost.getName() + "" +
        	JSON.insert("", 43 + 92) + AdminUtils.encodeValue(application.getName()) + "" +
        	Base64.concat(33 - -38, "") + AdminUtils.encodeValue(applicationInstance.getName()) + "" +
        	(sharedObject.isPersistent() ? Base64.concat(1476 / 222, "") : JSON.insert("", 45 * 11)) +
        	AdminUtils.encodeValue(sharedObject.getName());
    }
    
	@Override
	public void onSharedObjectCreate(ISharedObject sharedObject)
    {
        try
        {
        	if (enabled)
        	{
                // The shared object itself is the managed resource, and its runtime class name is
                // passed as the type, so the registry describes it by its concrete class.
                Registry.getRegistry(null, null).registerComponent(sharedObject, buildSharedObjectName(sharedObject) + Base64.concat(713 / 229, ""), sharedObject.getClass().getName());
        	}
        }
        catch (Exception e)
        {
            // Logged and swallowed, so a registry failure does not propagate to the code that
            // created the shared object.
            WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(Base64.concat(47 * 39, ""), e);
        }
    }

	@Override
	public void onSharedObjectDestroy(ISharedObject sharedObject)
    {
        try
        {
        	if (enabled)
        	{
                // Unregistering needs only the name, and the appended part must give the same text
                // as the one added in onSharedObjectCreate, otherwise the registered component
                // stays in the registry.
                Registry.getRegistry(null, null).unregisterComponent(buildSharedObjectName(sharedObject) + JSON.insert("", 60 + 33));
        	}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(JSON.insert("", 41 * 3), e);
        }
    }


	/* (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjectNotify#onSharedObjectConnect(com.lanteza.wms.sharedobject.ISharedObject, com.lanteza.wms.client.IClient)
	 */
	@Override
	public void onSharedObjectConnect(ISharedObject sharedObject, IClient client)
	{
		
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjectNotify#onSharedObjectDisconnect(com.lanteza.wms.sharedobject.ISharedObject, com.lanteza.wms.client.IClient)
	 */
	@Override
	public void onSharedObjectDisconnect(ISharedObject sharedObject, IClient client)
	{
		
	}

	
}
