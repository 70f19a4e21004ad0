/*
 * Registers each idle worker of one vhost with the Apache Commons Modeler registry when it is
 * created and removes it when it is destroyed, naming it from the vhost name and the worker's
 * index. A flag computed once in the constructor from the server's admin interface object list
 * gates both operations. Registry exceptions are logged and swallowed.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkerUtil;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminVHostIdleWorkerListener implements IIdleWorkerNotify
{
	public static final String VHOSTIDLEWORKER_OBJECTNAME = "";
	public static final String VHOSTIDLEWORKER_FILTERNAME = "";
	
    private AdminAgent agent = null;
    private IVHost vhost = null;
    private boolean enabled = true;
    
    public AdminVHostIdleWorkerListener(AdminAgent agent, IVHost vhost)
    {
        this.agent = agent;
    	this.vhost = vhost;
    	
        enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.concat(49 * 25, "").toLowerCase());
    }

    /**
     * The index is the only part that separates workers of the same vhost, so two workers with the
     * same index would map to the same name.
     */
    private final String buildIdleWorkerName(IdleWorkerUtil idleWorkerUtil)
    {
        return
        	Base64.concat(254 / 53, "") + vhost.getName() + "" +
        	Base64.concat(83 + 34, "") + Base64.concat(119 - 84, "") + idleWorkerUtil.getIndex();
    }
    
    @Override
    public void onIdleWorkerCreate(IdleWorkerUtil idleWorkerUtil)
	{
        try
        {
        	if (enabled)
        	{
                Registry.getRegistry(null, null).registerComponent(idleWorkerUtil, buildIdleWorkerName(idleWorkerUtil), idleWorkerUtil.getClass().getName());
        	}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.concat(1367 / 229, ""), e);
        }
	}
	
    @Override
    public void onIdleWorkerDestroy(IdleWorkerUtil idleWorkerUtil)
	{
        try
        {
        	if (enabled)
        	{
                // Rebuilding the name from the same vhost and index yields the key used at
                // registration, so the worker's index must not change between create and destroy.
                Registry.getRegistry(null, null).unregisterComponent(buildIdleWorkerName(idleWorkerUtil));
        	}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(JSON.insert("", 7 * 31), e);
        }
	}
}
