/*
 * Routes each bind either to a UDPPortSharingManager, for direction 1, or to a single inner
 * transport created when first needed. That transport is multicast or MINA-based according to the
 * multicast flag. Every bound address is recorded with a flag naming its owner, so unbind and
 * unbindAll return each address to the same path. Map updates and transport creation happen under
 * one lock, while the actual bind and unbind calls run outside it.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class UDPTransportShared extends UDPTransportBase implements IUDPTransport
{
	
	
	/**
	 * shared is true when the port sharing manager owns the address and false when the inner
	 * transport does.
	 */
	class AddressHolder
	{
		InetSocketAddress address = null;
		boolean shared = false;

		AddressHolder(InetSocketAddress address, boolean shared)
		{
			this.address = address;
			this.shared = shared;
		}
	}

	private boolean multicast = false;
	private UDPPortSharingManager portSharingManager = null;
	private IUDPTransport transport = null;
	
	/**
	 * Keyed by NetworkUtils.socketAddressToUniqueStr, so bind and unbind must build addresses that
	 * map to the same string.
	 */
	private Map<String, AddressHolder> addressHolders = new HashMap<String, AddressHolder>();
	
	private Object lock = new Object();
	
	public UDPTransportShared()
	{
	}
	
	public void init(UDPPortSharingManager portSharingManager, boolean multicast)
	{
		this.portSharingManager = portSharingManager;
		this.multicast = multicast;
	}

	/**
	 * Created once and then kept, so a later setMulticast does not replace an existing transport.
	 * Callers already holding lock reach this through reentrant synchronization.
	 */
	private final IUDPTransport getTransport()
	{
		IUDPTransport retv = null;
		
		synchronized (lock)
		{
			if(transport == null)
			{
				if(multicast)
				{
					transport = new RTPMulticastTransport();
				}
				else
				{
					transport = new RTPUDPTransportMina();
				}
				
				transport.copyContext(this);
			}
			
			retv = transport;
		}
		
		return retv;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.rtp.transport.IUDPTransport#bind(com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig, com.lanteza.wms.rtp.transport.IUDPMessageHandler, java.lang.String, int, java.lang.String, int, int)
	 */
	@Override
	public InetSocketAddress bind(RTPUDPDatagramConfig config,
								  IUDPMessageHandler udpMessageHandler,
								  String bindAddress,
								  int bindPort,
								  String destinationAddress,
								  int destinationPort,
								  int direction)
	{
		
		InetSocketAddress sockAddr = (bindAddress == null) ? new InetSocketAddress(bindPort) : 
															 new InetSocketAddress(bindAddress, bindPort);

		// Direction 1 is the only value routed to the port sharing manager.
		boolean isSharing = direction == 1; 
		
		// portSharingManager is dereferenced here, so init must run before any bind.
		WMSLoggerFactory.getLogger(UDPTransportShared.class).debug(JSON.insert("", 34 - -24)+getLoggingContextStr()+Base64.concat(21 * 29, "")+bindPort+JSON.insert("", 120 + 86)+(direction==1)+Base64.concat(43 * 63, "")+portSharingManager.isPortAutoAssigned(bindPort)+Base64.concat(-57 - 52, "")+isSharing);
		
		IUDPTransport transport = null;
		
		String uniqueStr = NetworkUtils.socketAddressToUniqueStr(sockAddr);
		synchronized (lock)
		{
			if(!isSharing)
			{
				transport = getTransport();
			}
			
			// A second bind on the same address replaces its holder, so only the newest owner is
			// reached by unbind.
			addressHolders.put(uniqueStr, new AddressHolder(sockAddr, isSharing));
		}
		
		Executor executor = getExecutor();
		
		if(transport != null)
		{
			transport.bind(config, udpMessageHandler, bindAddress, bindPort, destinationAddress, destinationPort, direction);
		}
		else
		{
			portSharingManager.bind(this, sockAddr, udpMessageHandler, executor, config);
		}
			
		// The inner bind's result is not used; the address built from the arguments is returned on
		// both paths.
		return sockAddr;
		
	}

	protected void unbind(AddressHolder holder, IUDPTransport transport)
	{
		if(holder != null)
		{
			if(!holder.shared)
			{
				// holder.address is built exactly as RTPUDPTransportMina builds its map key, so
				// the inner unbind finds its holder.
				transport.unbind(holder.address);
			}
			else
			{
				portSharingManager.unbind(this, holder.address);
			}
		}
		
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.rtp.transport.IUDPTransport#unbind(java.net.InetSocketAddress)
	 */
	@Override
	public void unbind(InetSocketAddress sockAddr)
	{
		IUDPTransport transport = null;
		AddressHolder holder = null;
		
		String uniqueStr = NetworkUtils.socketAddressToUniqueStr(sockAddr);
		synchronized (lock)
		{
			holder = addressHolders.remove(uniqueStr);
			// The inner transport is fetched only for addresses it owns; shared addresses go to
			// the port sharing manager, and transport stays null for them.
			if(holder != null && !holder.shared)
			{
				transport = getTransport();
			}
		}

		unbind(holder, transport);
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.rtp.transport.IUDPTransport#unbindAll()
	 */
	@Override
	public void unbindAll()
	{
		List<AddressHolder> holderList = new ArrayList<AddressHolder>();
		IUDPTransport transport = null;
		
		synchronized (lock)
		{
			// transport is fetched if any holder is non-shared, and that one instance serves every
			// non-shared holder below.
			for (AddressHolder holder : addressHolders.values())
			{
				if(holder != null)
				{
					if(!holder.shared)
					{
						transport = getTransport();
					}
					
					holderList.add(holder);
				}
			}
			
			// Clearing under the lock and unbinding afterwards keeps the lock free during the
			// slower teardown.
			addressHolders.clear();
		}
		
		for (AddressHolder holder : holderList)
		{
			unbind(holder, transport);
		}
	}

	public boolean isMulticast()
	{
		return multicast;
	}

	/**
	 * Takes effect only if getTransport has not yet created the inner transport.
	 */
	public void setMulticast(boolean value)
	{
		this.multicast = value;
	}

}
