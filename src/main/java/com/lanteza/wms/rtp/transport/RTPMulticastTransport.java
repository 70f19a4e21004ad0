/*
 * Keeps one RTPMulticastListener thread per bound address in a map keyed by the address that bind
 * returns, so later unbind and packet-count calls must pass an equal InetSocketAddress. bind picks
 * one of two address/port pairs by bindMode, binds a new listener, registers it, applies the
 * inherited time-to-live and interface settings, and starts it as a top-priority daemon thread.
 * unbind removes and unbinds a single entry, and unbindAll unbinds every entry and then empties
 * the map. Exceptions in bind and unbind are logged rather than thrown.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPMulticastTransport extends UDPTransportBase implements IUDPTransport
{
	// map keyed by multicast address
	private Map<InetSocketAddress, MulticastListener> listeners = new HashMap<InetSocketAddress, MulticastListener>();
	
	class MulticastListener
	{
		public InetSocketAddress socketAddress = null;
		public RTPMulticastListener listener = null;
		
		public MulticastListener(InetSocketAddress socketAddress, RTPMulticastListener listener)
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
			String address = null;
			int listeningPort = 0;
			
			// A bindMode of 1 selects the first pair and any other value selects the second; for
			// example, bindMode 2 with a null addressPattern2 and port2 5000 listens on the
			// wildcard address at port 5000.
			if (bindMode == 1)
			{
				address = addressPattern;
				listeningPort = port;
				retAddress = address == null ? new InetSocketAddress(port) : new InetSocketAddress(address, port);
			}
			else
			{
				address = addressPattern2;
				listeningPort = port2;
				retAddress = address == null ? new InetSocketAddress(port2) : new InetSocketAddress(address, port2);
			}
			RTPMulticastListener listener = new RTPMulticastListener();
            Executor unicastExecutor = getExecutor();
			listener.setLoggingContextStr(loggingContextStr);
            listener.bind(config, unicastExecutor, handler, address, listeningPort, bindMode);
			
			// The entry is added before the TTL, interface and start calls, so if one of those
			// throws, the map still holds a listener that was bound but never started.
			listeners.put(retAddress, new MulticastListener(retAddress, listener));

			listener.setTimeToLive(timeToLive);
			listener.setInterfaceAddress(multicastInterfaceAddress);
			listener.setDaemon(true);
            listener.setPriority(Thread.MAX_PRIORITY);
			listener.start();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(Base64.concat(7 + 120, ""), e);
		}
		// When the address itself cannot be built, the exception is logged and null is returned;
		// after that point, the address is returned even if later steps failed.
		return retAddress;
	}
	
	@Override
	public void unbindAll() 
	{
		try
		{
			// The map is cleared only after the loop, so an exception from one listener's unbind
			// skips the clear and leaves every entry in place.
			for (InetSocketAddress address : listeners.keySet())
			{
				MulticastListener udpListener = listeners.get(address);
				if (udpListener != null)
					udpListener.listener.unbind();
			}
			listeners.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(Base64.concat(25 * 39, ""), e);
		}
	}
	
	@Override
	public void unbind(InetSocketAddress address) 
	{
		try
		{
			// The entry is removed before unbind is called, so it is gone even if unbind throws.
			MulticastListener udpListener = listeners.remove(address);
			if (udpListener != null)
				udpListener.listener.unbind();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(Base64.concat(55 * 55, ""), e);
		}
	}
	
	@Override
	public long getReceivedPacketCount(InetSocketAddress address)
	{
		// An address with no registered listener reports 0 rather than failing.
		long receviedPacketCount = 0;
		MulticastListener listener = listeners.get(address);
		if (listener != null)
			receviedPacketCount = listener.listener.getReceivedPacketCount();
		return receviedPacketCount;
	}
	
	@Override
	public long getSentPacketCount(InetSocketAddress address)
	{
		long sentPacketCount = 0;
		MulticastListener listener = listeners.get(address);
		if (listener != null)
			sentPacketCount = listener.listener.getSentPacketCount();
		return sentPacketCount;
	}
}
