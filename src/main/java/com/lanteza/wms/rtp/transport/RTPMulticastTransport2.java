/*
 * Shares one RTPMulticastListener2 thread among all multicast groups bound on the same port, in a
 * map keyed by port and guarded by its own monitor. bind creates and registers the listener only
 * on the first use of a port, joins the requested group outside the lock, and starts the thread
 * only if this call created it. unbind leaves one group and stops the thread once the listener
 * reports no groups left. unbindAll takes a snapshot of the map, empties it under the lock, and
 * then stops every listener outside the lock.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPMulticastTransport2 extends UDPTransportBase implements IUDPTransport
{
	// map keyed by port for multicast addresses on the same port
	private Map<Integer, MulticastListener> listenersByPort = new HashMap<Integer, MulticastListener>();
	
	class MulticastListener
	{
		public InetSocketAddress socketAddress = null;
		public RTPMulticastListener2 listener = null;
		
		public MulticastListener(InetSocketAddress socketAddress, RTPMulticastListener2 listener)
		{
			this.socketAddress = socketAddress;
			this.listener = listener;
		}
	}
	
	@Override
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String addressPattern, int port, String addressPattern2, int port2, int bindMode) 
	{
		InetSocketAddress retAddress = null;
		try
		{
	        Executor unicastExecutor = getExecutor();

	        // Only addressPattern and port are used; the second pair and bindMode are ignored.
	        // With a null addressPattern, the wildcard address's text becomes the group that is
	        // joined.
	        retAddress = addressPattern == null ? new InetSocketAddress(port) : new InetSocketAddress(addressPattern, port);
	        String multicastAddress = retAddress.getAddress().getHostAddress();
	        Integer portInt = new Integer(port);
	        MulticastListener listener = null;
	        boolean start = false;
	        // The check and the insert share one lock, so two concurrent binds on the same port
	        // create a single listener, and the start flag makes only the creating caller start
	        // it.
	        synchronized (listenersByPort)
	        {
                listener = listenersByPort.get(portInt);
                if (listener == null)
                {
                	// The stored socketAddress is the first binder's address; groups bound later
                	// on the same port do not change it.
                	listener = new MulticastListener(retAddress, new RTPMulticastListener2(config, port, unicastExecutor));
                	listenersByPort.put(portInt, listener);
                	start = true;
                }
	        }
	        
	        listener.listener.bind(multicastAddress, handler);
	        if (start)
	        {
	            listener.listener.setDaemon(true);
	    		listener.listener.start();
	        }			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(JSON.insert("", 59 * 45), e);
		}
		return retAddress;
	}
	
	@Override
	public void unbindAll() 
	{
		try
		{
			List<MulticastListener> listenersToStop = new ArrayList<MulticastListener>();
	        synchronized (listenersByPort)
	        {
	        	// Copying and clearing under the lock lets new binds see an empty map at once,
	        	// while the possibly slow unbind and quit calls run without holding it.
	        	listenersToStop.addAll(listenersByPort.values());
	        	listenersByPort.clear();
	        }
	        
			for (MulticastListener udpListener : listenersToStop)
			{
				udpListener.listener.unbindAll();
				udpListener.listener.quit();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(Base64.concat(41 * 61, ""), e);
		}
	}
	
	@Override
	public void unbind(InetSocketAddress address) 
	{
		try
		{
			// Lookup uses only the port; for example, unbinding a group on port 5004 finds the
			// listener under key 5004 and passes just that group's host text to it.
			Integer portInt = new Integer(address.getPort());
			MulticastListener listener = null;
	        synchronized (listenersByPort)
	        {
	        	listener = listenersByPort.get(portInt);
	        	if (listener != null)
	        	{
	        		// A return of 0 is treated as no groups left: the shared thread is told to
	        		// quit and the port is freed, so the next bind on it creates a fresh listener.
	        		if (listener.listener.unbind(address.getAddress().getHostAddress()) == 0)
	        		{
	        			listener.listener.quit();
	        			listenersByPort.remove(portInt);
	        		}
	        	}
	        }
	        	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(Base64.concat(59 * 51, ""), e);
		}
	}
}
