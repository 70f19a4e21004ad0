/*
 * Receives multicast UDP by starting one MulticastListener thread per bound group address and
 * port, and tracks each as a MulticastIncomingConnection. init must run first, because it takes
 * the executor handed to every listener from the virtual host's transport thread pool. bind and
 * unbind change the connection list and count under one lock. unbind then stops the listener
 * outside that lock.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * <p>MulticastIncoming</p>
 */
public class MulticastIncoming implements IUDPTransportIncoming
{
	@SuppressWarnings("unused")
	private IVHost vhost = null;
	@SuppressWarnings("unused")
	private int bindingIndex = -1;
	/**
	 * Guarded by lock together with connectionCount; bind and unbind change both in the same step,
	 * so the count matches the list size.
	 */
	private List<MulticastIncomingConnection> connections = new ArrayList<MulticastIncomingConnection>();
	private Object lock = new Object();
	private Executor executor = null;	
	private long connectionCount = 0;
	
	/**
	 * Initialize the class
	 * @param bindingIndex connector index for this binding
	 * @param vhost virtual host this is bound to
	 */
	public void init(int bindingIndex, IVHost vhost)
	{
		this.vhost = vhost;
		this.executor = this.vhost.getTransportThreadPool().getExecutor();
	}

	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String destinationAddress, int destinationPort)
	{
		MulticastIncomingConnection connection = null;
		try
		{
			synchronized(lock)
			{
				MulticastListener listener = new MulticastListener();
				// listener.bind only stores the settings; the socket is opened later on the
				// listener's own thread in run.
				listener.bind(config, executor, messageHandler, destinationAddress, destinationPort);

				connection = new MulticastIncomingConnection(this,listener);
				connections.add(connection);
				connectionCount++;
				
				// Daemon status, which must be set before start, keeps a listener from holding the
				// JVM open at shutdown.
				listener.setDaemon(true);
				listener.setPriority(Thread.MAX_PRIORITY);
				listener.start();				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.concat((23 * 31),""),e);
		}
		
		// Null is returned when creating, binding or starting the listener throws.
		return connection;
	}

	/**
	 * Closes socket, stops thread
	 */
	public void unbind(IUDPTransportIncomingConnection connection)
	{
		MulticastIncomingConnection multicastConnection = null;
		
		try
		{
			synchronized(lock)
			{
				// Connections of another type, or ones already removed, are ignored, so a second
				// unbind of the same connection does nothing.
				if (connection instanceof MulticastIncomingConnection)
				{
					if (connections.contains(connection))
					{
						multicastConnection = (MulticastIncomingConnection)connection;
						connectionCount--;
						connections.remove(multicastConnection);
						
					}
				}
			}
			
			if (multicastConnection != null)
			{
				// listener.unbind only requests the stop; the listener thread exits after its next
				// receive returns or times out.
				synchronized(multicastConnection)
				{
					multicastConnection.isOpen = false;
					multicastConnection.listener.unbind();
				}
				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(JSON.insert("",(-28 - -40)),e);
		}
	}
	
	/**
	 * Return the number of connections for this transport provider
	 */
	public long getConnectionCount()
	{
		synchronized(lock)
		{
			return connectionCount;
		}
	}	
}
