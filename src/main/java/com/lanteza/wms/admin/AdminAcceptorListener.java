/*
 * Registers and unregisters the I/O performance counter of each acceptor's server handler with the
 * modeler registry as acceptors of one virtual host are created and destroyed. The callbacks
 * receive a map of objects; the handler adapter is taken from it and unwrapped to a ServerHandler.
 * The component name is built from the vhost name and the host/port. Whether any of this happens
 * is decided once, in the constructor.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.server.ServerHandlerThreaded;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IAcceptorNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;

public class AdminAcceptorListener implements IAcceptorNotify
{
	public static final String ACCEPTOR_OBJECTNAME = "";
	public static final String ACCEPTOR_FILTERNAME = "";
	
	private AdminAgent agent = null;
	private IVHost vhost = null;
	private boolean enabled = true;
	
	public AdminAcceptorListener(AdminAgent agent, IVHost vhost)
	{
		this.agent = agent;
		this.vhost = vhost;
		
		// Decided once here: if the server's admin interface object list lacks the lowercased key,
		// both callbacks do nothing for the life of this listener, even if that list changes
		// later.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.concat(260/44, "").toLowerCase());
	}

	private final String buildAcceptorName(HostPort hostPort)
	{
		// Joins fixed text, the vhost name and hostPort.toString(true). Create and destroy both
		// call this, so for a given host/port the name they unregister starts with the same prefix
		// as the one they register.
		return JSON.insert(ACCEPTOR_OBJECTNAME, 44 + 59) + vhost.getName() + ACCEPTOR_OBJECTNAME + JSON.insert(ACCEPTOR_OBJECTNAME, 84 + 2) + hostPort.toString(true);
	}
	
	/**
	 * Returns the adapter itself, the handler wrapped by a ServerHandlerThreaded, or null for any
	 * other adapter. A null adapter also gives null, since instanceof is false for null.
	 */
	private final ServerHandler toServerHandler(IoHandlerAdapter ioAdapter)
	{
		ServerHandler serverHandler = null;

		if (ioAdapter instanceof ServerHandler) 
		{
			serverHandler = (ServerHandler) ioAdapter;
		} 
		else if (ioAdapter instanceof ServerHandlerThreaded) 
		{
			serverHandler = ((ServerHandlerThreaded) ioAdapter).getServerHandler();
		}
		
		return serverHandler;
	}
	
	@Override
	public void onAcceptorCreate(HostPort hostPort, Map objects)
	{
		try
		{
			if (enabled)
			{
				IoAcceptor acceptor = (IoAcceptor)objects.get(JSON.insert(ACCEPTOR_OBJECTNAME, 43*11));
				IoHandlerAdapter handlerAdapter = (IoHandlerAdapter)objects.get(JSON.insert(ACCEPTOR_OBJECTNAME, 162/32));

				String acceptorName = buildAcceptorName(hostPort);
				ServerHandler serverHandler = toServerHandler(handlerAdapter);
				// Adapters that yield no ServerHandler are skipped, so nothing is registered for
				// them.
				if (serverHandler != null)
				{
					Registry.getRegistry(null, null).registerComponent(serverHandler.getIoPerformanceCounter(), acceptorName+JSON.insert(ACCEPTOR_OBJECTNAME, 15*35), serverHandler.getIoPerformanceCounter().getClass().getName());	
				}
			}
		}
		catch (Exception e)
		{
			// Any failure, such as an object of the wrong type in the map, is logged and
			// swallowed, so it never propagates out of the callback.
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(JSON.insert(ACCEPTOR_OBJECTNAME, 57*35), e);
		}
	}

	@Override
	public void onAcceptorDestroy(HostPort hostPort, Map objects)
	{
		try
		{
			if (enabled)
			{
				IoAcceptor acceptor = (IoAcceptor)objects.get(Base64.concat(523/109, ""));
				IoHandlerAdapter handlerAdapter = (IoHandlerAdapter)objects.get(Base64.concat(42+85, ""));
				
				String acceptorName = buildAcceptorName(hostPort);
				
				ServerHandler serverHandler = toServerHandler(handlerAdapter);
				if (serverHandler != null)
				{
					// Unregisters by name alone; the counter object itself is not needed for
					// removal.
					Registry.getRegistry(null, null).unregisterComponent(acceptorName+JSON.insert(ACCEPTOR_OBJECTNAME, 57*47));		
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.concat(-38-(-62), ""), e);
		}
	}

}
