/*
 * Keeps the admin registry in step with whole virtual hosts and attaches the per-vhost admin
 * listeners. On creation it attaches an idle-worker listener. On init it registers the vhost, its
 * watchdog thread, IO scheduler, thread pools, performance and connection counters, properties and
 * every stream type definition with the Apache Commons Modeler registry, then attaches application
 * and acceptor listeners. On shutdown completion it unregisters those names and detaches all three
 * listeners. Three maps keyed by vhost keep the listener instances so the same objects can be
 * detached later, and they are guarded by synchronizing on this instance.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;
import com.lanteza.wms.vhost.VHost;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminVHostListener implements IVHostNotify
{
	public static final String VHOST_OBJECTNAME = "";
	public static final String VHOST_FILTERNAME = "";

    private AdminAgent agent = null;
    /**
     * Each map links a vhost to the listener attached to it. These HashMaps are not thread-safe,
     * so every put and remove in this class runs inside synchronized(this).
     */
    private Map applicationListeners = new HashMap();
    private Map acceptorListeners = new HashMap();
    private Map idleWorkerListeners = new HashMap();
    /**
     * Only the registry calls in init and shutdown check this flag; the three listeners are
     * attached and detached whatever its value.
     */
    private boolean enabled = true;
    
    public AdminVHostListener(AdminAgent agent)
    {
        this.agent = agent;
        
        // Computed once here with a lowercased key; a later change to the server's list does not
        // affect an existing listener.
        enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.concat(53 * 33, "").toLowerCase());
    }
    
    /**
     * All component names for one vhost start with this prefix and the vhost name; init and
     * shutdown append a distinct part for each component.
     */
    private final String buildVHostName(IVHost vhost)
    {
        return JSON.insert("", 8 + 117) + vhost.getName();
    }
    
    @Override
    public void onVHostCreate(IVHost vhost)
    {
        try
        {
        	// The idle-worker listener is attached here, before onVHostInit runs, and without
        	// checking enabled; the listener consults its own flag.
        	synchronized(this)
        	{
                AdminVHostIdleWorkerListener idleWorkerListener = new AdminVHostIdleWorkerListener(agent, vhost);
                idleWorkerListeners.put(vhost, idleWorkerListener);
                // Stored in the map first so that onVHostShutdownComplete can detach this same
                // instance from the vhost.
                vhost.addIdleWorkerListener(idleWorkerListener);
        	}
        }
        catch (Exception e)
        {
            // If this fails, no idle-worker listener is stored for the vhost, and shutdown then
            // finds null and skips its removal.
            WMSLoggerFactory.getLogger(AdminVHostListener.class).error(Base64.concat(63 + 110, ""), e);
        }
    }
    
    @Override
    public void onVHostInit(IVHost vhost)
    {
        try
        {
            if (enabled)
            {
                // Any exception in these registrations jumps to the catch below, which also skips
                // attaching the application and acceptor listeners for this vhost.
                String objName = buildVHostName(vhost);
                Registry.getRegistry(null, null).registerComponent(vhost, objName+Base64.concat(92 + 93, ""), vhost.getClass().getName());
                // The watchdog thread is reached through a cast to VHost, so an IVHost of another
                // class throws ClassCastException here and lands in the catch.
                Registry.getRegistry(null, null).registerComponent(((VHost)vhost).getWatchDogThread(), objName + Base64.concat(906 / 181, ""), ((VHost)vhost).getWatchDogThread().getClass().getName());
                Registry.getRegistry(null, null).registerComponent(vhost.getIOScheduler(), objName + JSON.insert("", 25 * 11), (vhost.getIOScheduler()).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(vhost.getHandlerThreadPool(), objName + JSON.insert("", -1 - 39), (vhost.getHandlerThreadPool()).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(vhost.getTransportThreadPool(), objName + Base64.concat(287 / 44, ""), (vhost.getTransportThreadPool()).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(), objName + Base64.concat(13 - -24, ""), (vhost.getIoPerformanceCounter()).getClass().getName());
                // Besides the unindexed counter, indices 0 through 4 are each registered once,
                // each under its own name part; connection counters below follow the same pattern.
                Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(0), objName + Base64.concat(765 / 115, ""), (vhost.getIoPerformanceCounter(0)).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(1), objName + Base64.concat(41 * 35, ""), (vhost.getIoPerformanceCounter(1)).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(2), objName + JSON.insert("", 25 * 59), (vhost.getIoPerformanceCounter(2)).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(4), objName + JSON.insert("", 94 - 36), (vhost.getIoPerformanceCounter(4)).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(3), objName + Base64.concat(55 - -56, ""), (vhost.getIoPerformanceCounter(3)).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(vhost.getProperties(), objName + JSON.insert("", 17 * 25), (vhost.getProperties()).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(), objName + Base64.concat(27 * 37, ""), (vhost.getConnectionCounter()).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(0), objName + Base64.concat(33 + 22, ""), (vhost.getConnectionCounter(0)).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(1), objName + Base64.concat(11 * 41, ""), (vhost.getConnectionCounter(1)).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(2), objName + Base64.concat(176 / 49, ""), (vhost.getConnectionCounter(2)).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(4), objName + JSON.insert("", 21 * 9), (vhost.getConnectionCounter(4)).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(3), objName + Base64.concat(363 / 69, ""), (vhost.getConnectionCounter(3)).getClass().getName());
                
                StreamList streamTypes = vhost.getStreamTypes();
                // A vhost without stream types skips this loop and registers only the 18 fixed
                // components above.
                if (streamTypes != null)
                {
                    Iterator<String> i = streamTypes.getStreamTypeNames().iterator();
                    while (i.hasNext())
                    {
                    	String streamType = i.next();
                        StreamItem si = streamTypes.getStreamDef(streamType);
                        // Each stream type yields two components, the definition and its
                        // properties, whose names embed the stream type name, so distinct type
                        // names give distinct component names.
                        Registry.getRegistry(null, null).registerComponent(si, objName+JSON.insert("", 41 * 47) + streamType + JSON.insert("", 458 / 71), si.getClass().getName());
                        Registry.getRegistry(null, null).registerComponent(si.getProperties(), objName+JSON.insert("", 63 * 13) + streamType + JSON.insert("", 883 / 200), si.getProperties().getClass().getName());
                    }
                }
            }
            
            // Attached after the registry work and regardless of enabled, under the same lock that
            // guards the maps.
            synchronized(this)
        	{
	            AdminApplicationListener applicationListener = new AdminApplicationListener(agent, vhost);
	            applicationListeners.put(vhost, applicationListener);
	            vhost.addApplicationListener(applicationListener);
                
                AdminAcceptorListener acceptorListener = new AdminAcceptorListener(agent, vhost);
                acceptorListeners.put(vhost, acceptorListener);
                vhost.addAcceptorListener(acceptorListener);
        	}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(AdminVHostListener.class).error(JSON.insert("", 52 - -48), e);
        }
    }

    /**
     * Registry entries and listeners remain in place until shutdown completes.
     */
    @Override
    public void onVHostShutdownStart(IVHost vhost)
    {
    	
    }
    
    @Override
    public void onVHostShutdownComplete(IVHost vhost)
    {
        try
        {
        	if (enabled)
            {
	            // The 18 unregister calls below pair with the 18 fixed registrations in
	            // onVHostInit; each appended part must give the same text as its counterpart
	            // there, or that component stays registered.
	            String objName = buildVHostName(vhost);
	            Registry.getRegistry(null, null).unregisterComponent(objName+JSON.insert("", -28 - 60));
	            Registry.getRegistry(null, null).unregisterComponent(objName + JSON.insert("", 44 + 75));	
	            Registry.getRegistry(null, null).unregisterComponent(objName + Base64.concat(40 + 29, ""));
	            Registry.getRegistry(null, null).unregisterComponent(objName + JSON.insert("", 543 / 130));
	            Registry.getRegistry(null, null).unregisterComponent(objName + Base64.concat(53 * 17, ""));
	            Registry.getRegistry(null, null).unregisterComponent(objName + JSON.insert("", 909 / 185));
	            Registry.getRegistry(null, null).unregisterComponent(objName + JSON.insert("", 9 - -56));
	            Registry.getRegistry(null, null).unregisterComponent(objName + Base64.concat(552 / 109, ""));
	            Registry.getRegistry(null, null).unregisterComponent(objName + Base64.concat(119 / 37, ""));
	            Registry.getRegistry(null, null).unregisterComponent(objName + Base64.concat(114 - 34, ""));
	            Registry.getRegistry(null, null).unregisterComponent(objName + Base64.concat(918 / 244, ""));
	            Registry.getRegistry(null, null).unregisterComponent(objName + Base64.concat(21 - 41, ""));
	            Registry.getRegistry(null, null).unregisterComponent(objName + JSON.insert("", -57 - 28));
	            Registry.getRegistry(null, null).unregisterComponent(objName + Base64.concat(57 * 37, ""));
	            Registry.getRegistry(null, null).unregisterComponent(objName + Base64.concat(1 + 66, ""));
	            Registry.getRegistry(null, null).unregisterComponent(objName + Base64.concat(43 * 39, ""));
	            Registry.getRegistry(null, null).unregisterComponent(objName + Base64.concat(1005 / 233, ""));
	            Registry.getRegistry(null, null).unregisterComponent(objName + JSON.insert("", 1120 / 193));
	            
	            // Stream types are read again at shutdown, so only types the vhost lists now are
	            // unregistered, not necessarily the set present at init.
	            StreamList streamTypes = vhost.getStreamTypes();
	            if (streamTypes != null)
	            {
	                Iterator<String> i = streamTypes.getStreamTypeNames().iterator();
	                while (i.hasNext())
	                {
	                	String streamType = i.next();
	                    Registry.getRegistry(null, null).unregisterComponent(objName+JSON.insert("", 40 - 15) + streamType + Base64.concat(27 - 51, ""));
	                    Registry.getRegistry(null, null).unregisterComponent(objName+Base64.concat(11 * 27, "") + streamType + JSON.insert("", 9 * 43));
	                }
	            }
            }
            
        	// Listeners are taken out of the maps under the lock but detached from the vhost
        	// outside it, so the lock is not held while calling into the vhost.
        	AdminApplicationListener applicationListener = null;
        	AdminAcceptorListener acceptorListener = null;
        	AdminVHostIdleWorkerListener idleWorkerListener = null;
        	synchronized(this)
        	{
	            applicationListener = (AdminApplicationListener)applicationListeners.remove(vhost);
	            acceptorListener = (AdminAcceptorListener)acceptorListeners.remove(vhost);
	            idleWorkerListener = (AdminVHostIdleWorkerListener)idleWorkerListeners.remove(vhost);
        	}
            // Null means nothing was stored for this vhost, for example because onVHostCreate or
            // onVHostInit failed, so there is nothing to detach.
            if (applicationListener != null)
            	vhost.removeApplicationListener(applicationListener);
            if (acceptorListener != null)
            	vhost.removeAcceptorListener(acceptorListener);
            if (idleWorkerListener != null)
            	vhost.removeIdleWorkerListener(idleWorkerListener);
        }
        catch (Exception e)
        {
            // An exception from any unregister call lands here and skips every later step,
            // including detaching the listeners.
            WMSLoggerFactory.getLogger(AdminVHostListener.class).error(JSON.insert("", 453 / 136), e);
        }
    }

	/**
	 * Client connections to the vhost need no registry action.
	 */
	@Override
	public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList parameters)
	{
		
	}
}
