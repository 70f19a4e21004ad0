/*
 * Lets several UDP transports share one bound socket per local address. bind looks up a SharedPort
 * by the address key under the manager lock. The first caller for an address creates it and binds
 * a real multicast or unicast transport with the SharedPort as that transport's message handler.
 * Each caller then registers its own handler, and every incoming datagram is fanned out to all
 * registered handlers through their own runners. unbind drops the caller's handler and closes the
 * real transport once no handlers remain.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtp.transport.UDPRunner;
import com.lanteza.wms.rtp.transport.UDPTransportShared;
import com.lanteza.wms.server.IServer;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

public class UDPPortSharingManager
{
	/**
	 * Set only by init; isPortAutoAssigned dereferences it, so init must run before that is
	 * called.
	 */
	private UDPPortManager portManager = null;
	private Object lock = new Object();
	/**
	 * One entry per distinct local socket address, keyed by NetworkUtils.socketAddressToUniqueStr;
	 * bind adds it and unbind removes it once its last handler is gone.
	 */
	private Map<String, SharedPort> sharedPorts = new HashMap<String, SharedPort>();
	
	public UDPPortSharingManager()
	{
	}
	
	public void init(IServer server)
	{
		portManager = server.getUDPPortManager();
	}
	
	public void shutdown()
	{
		
	}
	
	public boolean isPortAutoAssigned(int port)
	{
		return portManager.isPortAutoAssigned(port);
	}
	
	
	/**
	 * Creates a fresh UDPTransportShared initialised with this manager and the multicast flag on
	 * each call; nothing is bound here.
	 */
	public IUDPTransport getTransport(boolean isMulticast)
	{
		IUDPTransport transport = new UDPTransportShared();
		((UDPTransportShared)transport).init(this, isMulticast);
		return transport;
	}
	
	public void bind(UDPTransportShared transport, InetSocketAddress address, IUDPMessageHandler messageHandler, Executor executor, RTPUDPDatagramConfig sessionConfig)
	{
		SharedPort sharedPort = null;
		String key = NetworkUtils.socketAddressToUniqueStr(address);
		// Lookup, creation and handler registration share one lock so two callers binding the same
		// address cannot each create their own SharedPort.
		synchronized (lock)
		{
			sharedPort = sharedPorts.get(key);
			if (sharedPort == null)
			{
				sharedPort = new SharedPort();
				try
				{
					// The first binder's multicast flag fixes the transport type for every later
					// caller sharing this address.
					if (transport.isMulticast())
						sharedPort.transport = new RTPMulticastTransport();
					else
						sharedPort.transport = new RTPUDPTransportMina();
					
					sharedPort.transport.copyContext(transport);
					
					// The SharedPort itself is passed as the message handler, so datagrams on this
					// socket arrive at SharedPort.handleMessage.
					sharedPort.transport.bind(sessionConfig, sharedPort, address.getHostName(), 
							address.getPort(), null, -1, 1);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(JSON.insert("", 18 + 5)+transport.getLoggingContextStr()+""+(sharedPort != null)+JSON.insert("", 27 * 57) + address.toString() + " ", e);
				}
				sharedPorts.put(key, sharedPort);
			}
			// Keyed by transport, so binding the same transport twice on one address replaces its
			// earlier handler instead of adding a second one.
			sharedPort.addHandler(transport, messageHandler, executor);
		}
		// Called outside the lock, with the SharedPort as the session the handler sees.
		messageHandler.sessionOpened(sharedPort);

		WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(JSON.insert("", 1441 / 235)+transport.getLoggingContextStr()+""+(sharedPort != null)+JSON.insert("", -46 + 96) + address.toString());
	}
	
	public void unbind(UDPTransportShared transport, InetSocketAddress address)
	{
		SharedPort sharedPort = null;
		SharedHandler sharedHandler = null;
		String key = NetworkUtils.socketAddressToUniqueStr(address);
		synchronized (lock)
		{
			sharedPort = sharedPorts.get(key);
			if (sharedPort != null)
			{
				sharedHandler = sharedPort.removeHandler(transport);
				// The real socket is unbound only when the last handler leaves; other transports
				// on the address keep receiving.
				if (sharedPort.isEmpty())
				{
					sharedPorts.remove(key);
					
					try
					{
						sharedPort.transport.unbind(address);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(Base64.concat(115 + 118, "")+transport.getLoggingContextStr()+""+(sharedPort != null)+Base64.concat(50 - 16, "") + address.toString() + " ", e);
					}
				}
			}
		}
		
		// sharedHandler stays null when the address or transport was not registered, and then no
		// sessionClosed is sent.
		if (sharedHandler != null)
		{
			sharedHandler.messageHandler.sessionClosed(sharedPort);
		}
		
		WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(JSON.insert("", 88 - 31)+transport.getLoggingContextStr()+""+(sharedPort != null)+Base64.concat(53 * 55, "") + address.toString());
	}
	
	/**
	 * Both the handler of the real transport and the session given to each sharing handler; fans
	 * messages out to registered handlers.
	 */
	class SharedPort implements IUDPMessageHandler, IUDPTransportSession 
	{
		private IUDPTransport transport = null;
		private Map<UDPTransportShared, SharedHandler> handlersByTransport = new HashMap<UDPTransportShared, SharedHandler>();
		// snapshot of the handlers, read without locking on each incoming message
		private AtomicReference<SharedHandler[]> handlerArray = new AtomicReference<SharedHandler[]>(new SharedHandler[0]); 
		private Object lock = new Object();

		@Override
		public void handleMessage(SocketAddress socketAddress, Object message)
		{
			// Reads the current snapshot once, so handlers added or removed during this loop take
			// effect from the next message.
			SharedHandler[] handlers = handlerArray.get();
			if(handlers != null)
			{
				for(int i=0;i<handlers.length;i++)
				{
					// Each handler gets the message through its own UDPRunner, which was given the
					// executor supplied at bind.
					handlers[i].runner.handleMessage(socketAddress, handlers[i].messageHandler, message);
				}
			}
		}

		/**
		 * Writes on the shared session are ignored; the body is empty.
		 */
		@Override
		public void write(byte[] data, int len, int dataStart, SocketAddress socketAddress)
		{
		}

		@Override
		public void sessionOpened(IUDPTransportSession session)
		{
		}

		@Override
		public void sessionClosed(IUDPTransportSession session)
		{
		}
		
		/**
		 * Builds a new array each time instead of mutating, so a dispatch loop holding the old
		 * snapshot is never disturbed; callers hold lock.
		 */
		private final void rebuildHandlerArray()
		{
			SharedHandler[] newHandlers = handlersByTransport.values().toArray(new SharedHandler[0]);
			handlerArray.set(newHandlers);
		}
		
		public void addHandler(UDPTransportShared transport, IUDPMessageHandler messageHandler, Executor executor)
		{
			synchronized (lock)
			{
				handlersByTransport.put(transport, new SharedHandler(transport, messageHandler, executor));
				rebuildHandlerArray();
			}
		}
		
		public boolean isEmpty()
		{
			synchronized (lock)
			{
				return handlersByTransport.isEmpty();
			}
		}
		
		/**
		 * Returns null if the transport was not registered; the snapshot is rebuilt either way.
		 */
		public SharedHandler removeHandler(UDPTransportShared transport)
		{
			SharedHandler handler = null;
			synchronized (lock)
			{
				handler = handlersByTransport.remove(transport);
				rebuildHandlerArray();
			}
			return handler;
		}
	}
	
	/**
	 * Pairs a sharing transport's handler with a UDPRunner bound to that caller's executor.
	 */
	class SharedHandler
	{
		UDPTransportShared sharedTransport = null;
		IUDPMessageHandler messageHandler = null;
		UDPRunner runner = new UDPRunner();
		
		public SharedHandler(UDPTransportShared sharedTransport, IUDPMessageHandler messageHandler, Executor executor)
		{
			this.sharedTransport = sharedTransport;
			this.messageHandler = messageHandler;
			runner.setExecutor(executor);
		}
	}
}
