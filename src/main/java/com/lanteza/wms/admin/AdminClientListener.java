/*
 * Mirrors each client connection into the Commons Modeler registry so the admin interface can see
 * it. On connect, the client, its total and media I/O performance counters, its properties and,
 * when present, its MINA IoSession are registered as separate components; on disconnect, names are
 * unregistered again. Every name is the prefix from buildObjectName plus a per-component suffix.
 * The enabled flag is fixed once at construction, and when it is false both callbacks do nothing.
 * Accept and reject events are ignored.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoSession;

public class AdminClientListener implements IClientNotify
{
	public static final String CLIENT_OBJECTNAME = "";
	public static final String CLIENT_FILTERNAME = "";
	
	private AdminAgent agent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean enabled = true;
	
	public AdminClientListener(AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.agent = agent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		
		// Computed once, so the listener is active only if the server's admin interface object
		// list contains this lowercased entry; changing that list later does not affect an
		// existing listener.
		this.enabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.insert("", 112 + 2).toLowerCase());
	}
	
	/**
	 * Rebuilt on every call from the current vhost, application and instance names and the client
	 * id. Only the application and instance names go through AdminUtils.encodeValue; the vhost
	 * name and client id are appended as they are.
	 */
	private final String buildObjectName(IClient client)
	{
		return JSON.insert("", 7 * 57)+
			vhost.getName()+""+Base64.concat(59 * 51, "")+
			AdminUtils.encodeValue(application.getName())+""+JSON.insert("", -52 - 58)+
			AdminUtils.encodeValue(applicationInstance.getName())+""+JSON.insert("", 63 * 51)+
			client.getClientId();
	}

	@Override
	public void onClientConnect(IClient client)
	{
		try
		{
			if (enabled)
			{
				// The third argument is the type name modeler uses to find the component's
				// descriptor, here the runtime class name of each registered object.
				Registry.getRegistry(null, null).registerComponent(client, 
						buildObjectName(client)+Base64.concat(21 + 57, ""), 
						client.getClass().getName());

				Registry.getRegistry(null, null).registerComponent(client.getTotalIOPerformanceCounter(), 
						buildObjectName(client)+Base64.concat(1098 / 177, ""), 
						client.getTotalIOPerformanceCounter().getClass().getName());

				Registry.getRegistry(null, null).registerComponent(client.getMediaIOPerformanceCounter(), 
						buildObjectName(client)+JSON.insert("", 335 / 58), 
						client.getMediaIOPerformanceCounter().getClass().getName());
				
				Registry.getRegistry(null, null).registerComponent(client.getProperties(), 
						buildObjectName(client)+Base64.concat(245 / 41, ""), 
						client.getProperties().getClass().getName());

				// A client that is not a Client makes this cast throw; the catch below logs it and
				// the four registrations above stay in place.
				Client realClient = (Client)client;
				
				IoSession ioSession = realClient.getIoSession();
				if (ioSession != null)
				{
					Registry.getRegistry(null, null).registerComponent(ioSession, 
							buildObjectName(client)+Base64.concat(35 - 23, ""),
							ioSession.getClass().getName());
				}
				
			}
		}
		catch (Exception e)
		{
			// Registry failures are logged and swallowed here, so they do not propagate to the
			// code that fired the client event.
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(JSON.insert("", 40 - -41), e);
		}
	}

	@Override
	public void onClientAccept(IClient client)
	{
	}

	@Override
	public void onClientDisconnect(IClient client)
	{
		try
		{
			if (enabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(client)+Base64.concat(76 + 102, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(client)+JSON.insert("", 383 / 88));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(client)+JSON.insert("", 1542 / 244));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(client)+Base64.concat(341 / 71, ""));
			
				// The session is checked again because a session component is registered only when
				// getIoSession was non-null at connect time.
				if (((Client)client).getIoSession() != null)
					Registry.getRegistry(null, null).unregisterComponent(buildObjectName(client)+Base64.concat(-33 - -15, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(JSON.insert("", 350 / 85), e);
		}
	}

	@Override
	public void onClientReject(IClient client)
	{
	}

}
