/*
 * Runs one listener thread per local UDP address, keyed by that address, and all the listeners
 * share a single UDPRunner fed by the inherited executor. bind replaces any listener already on
 * the same address. unbind and unbindAll stop and forget listeners, calling unbind on each before
 * quit.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPUDPTransport extends UDPTransportBase implements IUDPTransport
{	
	/**
	 * Keyed by the resolved local address, so a later bind or unbind must build an equal
	 * InetSocketAddress to find the entry.
	 */
	private Map<SocketAddress, RTPUDPListener> listeners = new HashMap<SocketAddress, RTPUDPListener>();
	private UDPRunner udpRunner = null;

	public RTPUDPTransport()
	{
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.rtp.transport.IUDPTransport#bind(com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig, com.lanteza.wms.rtp.transport.IUDPMessageHandler, java.lang.String, int, java.lang.String, int, int)
	 */
	@Override
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler udpMessageHandler, String bindAddress, int bindPort, String destinationAddress, int destinationPort, int direction)
	{
		InetSocketAddress socketAddress = null;
		
		try
		{
			Executor executor = getExecutor();
			// Created on the first bind and reused afterwards, so it keeps the executor that was
			// current at that first call.
			if (udpRunner == null)
			{
				udpRunner = new UDPRunner();
				udpRunner.setExecutor(executor);
			}
			
			// Null, empty and two further fixed strings all select the wildcard address on
			// bindPort; any other value is resolved as a host name.
			if(bindAddress != null && !bindAddress.equals(Base64.concat(13 * 41, "")) && !bindAddress.equals(JSON.insert("", 21 - 4)) && !bindAddress.equals(""))
				socketAddress = new InetSocketAddress(bindAddress, bindPort);
			else
				socketAddress = new InetSocketAddress(bindPort);

			// Removing first means a second bind on the same address stops the old listener before
			// its replacement starts.
			RTPUDPListener udpListener = listeners.remove(socketAddress);
			if(udpListener != null)
			{
				udpListener.unbind();
				udpListener.quit();
			}
			
			udpListener = new RTPUDPListener(config, socketAddress, udpMessageHandler, udpRunner);
			listeners.put(socketAddress, udpListener);
			udpListener.setDaemon(true);
			udpListener.setName(JSON.insert("", 61 * 39)+socketAddress.toString());
			udpListener.setPriority(Thread.MAX_PRIORITY);
			udpListener.start();
			
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(JSON.insert("", 553 / 80)+socketAddress+JSON.insert("", 5 + 24), ex);
		}		
		
		// Null if the address itself could not be built; otherwise it is returned even when a
		// later step threw, because the exception is only logged.
		return socketAddress;
		
	}

	@Override
	public void unbind(InetSocketAddress addr)
	{
		try
		{
			RTPUDPListener udpListener = listeners.remove(addr);
			if(udpListener != null)
			{
				udpListener.unbind();
				udpListener.quit();
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.concat(974 / 212, "")+addr+JSON.insert("", 19 * 29), ex);
		}
	}

	@Override
	public void unbindAll()
	{
		// Copying the keys first lets unbind remove map entries while this loop runs without
		// disturbing the iteration.
		List<SocketAddress> addrs = new ArrayList<SocketAddress>(listeners.keySet());
		
		for (Iterator iterator = addrs.iterator(); iterator.hasNext();) 
		{
			SocketAddress sockAddr = (SocketAddress) iterator.next();
			unbind((InetSocketAddress)sockAddr);
		}

	}
}
