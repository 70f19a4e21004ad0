/*
 * Binds RTP UDP endpoints through MINA: a connector session for direction 2, and an acceptor on
 * the local address for any other direction. Each bind first reserves the local address with the
 * inherited acquireSocketAddress under the shared socket lock. It hands the address back with
 * releaseSocketAddress if the endpoint never starts, or when it is unbound. Running endpoints are
 * tracked in acceptorHolders under the address the caller asked for, which can differ from the
 * address actually bound. Their RTPUDPHandler supplies the packet counters and the active sessions
 * closed at teardown.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class RTPUDPTransportMina extends UDPTransportBase implements IUDPTransport
{	
	/**
	 * Pairs the handler with the acceptor, which stays null for connector endpoints, and with the
	 * address really bound, which unbind needs to release the acceptor.
	 */
	class AcceptorHolder
	{
		public RTPUDPHandler handlerAdapter = null;
		public DatagramAcceptor acceptor = null;
		public int direction = 0;
		public InetSocketAddress bindAddress = null;
		
		public AcceptorHolder(RTPUDPHandler clientAdapter,DatagramAcceptor acceptor, int direction, InetSocketAddress bindAddress)
		{
			this.acceptor = acceptor;
			this.handlerAdapter = clientAdapter;
			this.direction = direction;
			this.bindAddress = bindAddress;
		}
	}

	/**
	 * Keyed by the requested address (sockAddrInit), not the fallback; bind, unbind and unbindAll
	 * change it only while synchronized on the map itself.
	 */
	Map<InetSocketAddress, AcceptorHolder> acceptorHolders = new HashMap<InetSocketAddress, AcceptorHolder>();
	
	/**
	 * Probes the address by opening a DatagramSocket on it and closing it at once; any failure to
	 * open yields false.
	 */
	private final boolean isAddressAvailable(InetSocketAddress addr)
	{
		boolean result = false;
		DatagramSocket ds = null;
		try
		{
			ds = new DatagramSocket(addr);
			result = true;
		}
		catch (Exception ex)
		{
		}

		try
		{
			if(ds != null)
				ds.close();
			ds = null;
		}
		catch (Exception ex)
		{
		}
		
		return result;
	}
	

	@Override
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler udpMessageHandler, String bindAddress, int bindPort, String destinationAddress,
			int destinationPort, int direction)
	{
		
		// A null bindAddress means the wildcard address on bindPort.
		InetSocketAddress sockAddrInit = (bindAddress == null) ? new InetSocketAddress(bindPort) : 
																 new InetSocketAddress(bindAddress, bindPort);
		
		InetSocketAddress sockAddr = sockAddrInit;
		
		boolean hasLock = false;
		synchronized (getSocketLock())
		{
			// Reserving and probing happen inside one synchronized block, so other binds using
			// this lock cannot claim the address in between. For example, if a specific host on
			// port 5000 cannot be opened here, the endpoint binds the wildcard address on port
			// 5000. The reservation, the map key and the return value all stay the requested host
			// and port.
			if(acquireSocketAddress(sockAddr))
			{
				// fall back to the wildcard address if the specific address cannot be bound
				if(bindAddress != null && !isAddressAvailable(sockAddr))
					sockAddr = new InetSocketAddress(bindPort);
				
				hasLock = true;
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(
						JSON.insert("", 33 - -63)+loggingContextStr+Base64.concat(-21 + 70, "")+sockAddr.toString());
			}
		}
		
		// A failed reservation returns null before anything is created, so nothing has to be
		// released.
		if(!hasLock)
			return null;
		
		Executor executor = getExecutor();
		
		boolean started = false;
		try
		{
			// Direction 2 opens a session from the local address toward the destination; every
			// other value binds an acceptor that receives on the local address.
			if(direction == 2)
			{
				InetSocketAddress destinationSockAddr = null;
	
				// With destinationPort zero or negative the destination stays null and is passed
				// to connect as null; a null destinationAddress with a positive port targets the
				// wildcard address on that port.
				if(destinationPort > 0)
					destinationSockAddr = destinationAddress==null?new InetSocketAddress(destinationPort):new InetSocketAddress(destinationAddress, destinationPort);
				
				DatagramConnectorConfig conConfig = new DatagramConnectorConfig();
				// Connectors and acceptors come round-robin from the manager's pools, so several
				// endpoints can share one MINA service and its session recycler.
				UDPTransportUnicastConnector connector = rtpContext.getUDPTransportManager().getNextConnector();				
				// MANUAL stops MINA from adding its own thread pool; the ExecutorFilter added next
				// runs handler events on the inherited executor instead.
				conConfig.setThreadModel(ThreadModel.MANUAL);
				conConfig.getFilterChain().addLast(Base64.concat(59 * 9, ""), new ExecutorFilter(new ExecutorExecutor(executor)));
				conConfig.setSessionRecycler(connector.getRecycler());

				IoSessionConfig ioConfig = conConfig.getSessionConfig();
				// The optional datagram settings are applied only when MINA supplies a datagram
				// session config.
				if (config != null && ioConfig instanceof DatagramSessionConfig)
					config.configureSessionConfig((DatagramSessionConfig)ioConfig);
				
				RTPUDPHandler udpHandler = new RTPUDPHandler(udpMessageHandler, sockAddr, rtpContext);

				DatagramConnector datagramConnector = connector.getConnector();

				boolean hasError = false;
				String messageText = Base64.concat(15 * 9, "");
				try
				{
					datagramConnector.connect(destinationSockAddr, sockAddr, udpHandler, conConfig);
					hasError = false;
				}
				catch (Exception e)
				{
					hasError = true;
					messageText = e.toString();
				}
				
				if (!hasError)
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.insert("", 57 * 51)+loggingContextStr+JSON.insert("", 63 - 25)+sockAddr.toString()+Base64.concat(44 - 22, "")+(destinationSockAddr==null?Base64.concat(11 * 49, ""):destinationSockAddr.toString()));
				else
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.concat(61 * 41, "")+loggingContextStr+Base64.concat(9 + 114, "")+sockAddr.toString()+JSON.insert("", 19 * 51)+messageText);

				started = true;
				synchronized (acceptorHolders)
				{
					acceptorHolders.put(sockAddrInit, new AcceptorHolder(udpHandler,null,direction,sockAddr));
				}
					
			}
			else
			{
				DatagramAcceptorConfig acConfig = new DatagramAcceptorConfig();
				UDPTransportUnicastAcceptor acceptor = rtpContext.getUDPTransportManager().getNextAcceptor();
				
				acConfig.setThreadModel(ThreadModel.MANUAL);
				acConfig.getFilterChain().addLast(Base64.concat(45 * 51, ""), new ExecutorFilter(new ExecutorExecutor(executor)));
				// Unbinding this acceptor then leaves its sessions open, which is why unbind
				// closes the handler's active sessions itself.
				acConfig.setDisconnectOnUnbind(false);
				acConfig.setSessionRecycler(acceptor.getRecycler());

				IoSessionConfig ioConfig = acConfig.getSessionConfig();
				if (config != null && ioConfig instanceof DatagramSessionConfig)
					config.configureSessionConfig((DatagramSessionConfig)ioConfig);
				
				RTPUDPHandler udpHandler = new RTPUDPHandler(udpMessageHandler, sockAddr, rtpContext);
				
				DatagramAcceptor datagramAcceptor = acceptor.getAcceptor();
				
				boolean hasError = false;
				String messageText = JSON.insert("", -34 - 7);
				try
				{
					datagramAcceptor.bind(sockAddr, udpHandler, acConfig);
					hasError = false;
				}
				catch (Exception e)
				{
					hasError = true;
					messageText = e.toString();
				}
				
				if (!hasError)
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.concat(132 / 36, "")+loggingContextStr+Base64.concat(974 / 144, "")+sockAddr.toString());
				else
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.concat(1258 / 213, "")+loggingContextStr+JSON.insert("", 41 * 55)+sockAddr.toString()+JSON.insert("", 59 * 45)+messageText);

				// Only a successful acceptor bind counts as started; on failure no holder is
				// stored and the reservation is released below.
				started = !hasError;
				
				if (started)
				{
					synchronized (acceptorHolders)
					{
						acceptorHolders.put(sockAddrInit, new AcceptorHolder(udpHandler,datagramAcceptor,direction,sockAddr));
					}
				}
				
			}

		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.concat(48 - -31, "")+loggingContextStr+Base64.concat(104 + 87, ""), ex);
		}		
		
		// Releases sockAddrInit, the same address that was reserved, even when the bind used the
		// wildcard fallback.
		if(started == false && sockAddrInit != null)
		{
			// release the acquired socket address on error
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.insert("", 33 + 103)+loggingContextStr+JSON.insert("", -58 - -62)+sockAddrInit.toString());
			releaseSocketAddress(sockAddrInit);
		}
		
		// Callers get the requested address back, and that is the key they must later pass to
		// unbind.
		return started ? sockAddrInit : null;
	}

	@Override
	public void unbind(InetSocketAddress sockAddr)
	{
		AcceptorHolder holder = null;
		synchronized (acceptorHolders)
		{
			// Removing under the map lock means only one of several concurrent unbind calls on an
			// address gets the holder and tears it down.
			holder = acceptorHolders.remove(sockAddr);
		}
		
		try
		{
			if(holder != null)
			{
				// The counters are read before teardown, so the log line reports totals for the
				// whole life of the endpoint.
				long rpCount = holder.handlerAdapter.getReceivedPacketCount();
				long spCount = holder.handlerAdapter.getSentPacketCount();
				
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.concat(55 * 5, "")+loggingContextStr+JSON.insert("", 72 - 59)+sockAddr.toString()+Base64.concat(700 / 124, "")+spCount+JSON.insert("", 616 / 168)+rpCount);
				// The reservation is released before the MINA resources are closed, and errors
				// while closing them are ignored.
				releaseSocketAddress(sockAddr);
				
				try
				{
					// Connector endpoints have no acceptor; an acceptor is unbound from the
					// address it really bound, which can be the wildcard fallback.
					if(holder.acceptor != null)
						holder.acceptor.unbind(holder.bindAddress);
					holder.handlerAdapter.unbind();
					List<IoSession> sessions = holder.handlerAdapter.getActiveSessions();
					for (IoSession ioSession : sessions)
					{
						ioSession.close();
					}
				}
				catch(Exception ex){}				
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.concat(599 / 146, "")+loggingContextStr+Base64.concat(11 * 11, ""), ex);
		}		
		
	}

	@Override
	public void unbindAll()
	{
		Map<InetSocketAddress, AcceptorHolder> holders = null;
		
		try
		{
			holders = new HashMap<InetSocketAddress, AcceptorHolder> ();
			
			synchronized (acceptorHolders)
			{
				// The map is snapshotted and cleared under the lock, and teardown happens outside
				// it, so binds and unbinds on other threads do not wait while sessions close.
				holders.putAll(acceptorHolders);
				acceptorHolders.clear();
			}
			
			Set<InetSocketAddress> addrs = holders.keySet();
			for (Iterator<InetSocketAddress> iterator = addrs.iterator(); iterator.hasNext();)
			{
				InetSocketAddress sockAddr = iterator.next();
				AcceptorHolder holder = holders.get(sockAddr);
				
				if(holder != null)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.insert("", 555 / 116)+loggingContextStr+Base64.concat(64 + 2, "")+sockAddr.toString());
					releaseSocketAddress(sockAddr);
					
					try
					{
						if(holder.acceptor != null)
							holder.acceptor.unbind(holder.bindAddress);
						holder.handlerAdapter.unbind();
						List<IoSession> sessions = holder.handlerAdapter.getActiveSessions();
						for (IoSession ioSession : sessions)
						{
							ioSession.close();
						}
					}
					catch(Exception ex){}
					
				}
				
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(JSON.insert("", 23 + 89)+loggingContextStr+JSON.insert("", 924 / 139), ex);
		}		
		
	}

	@Override
	public long getReceivedPacketCount(InetSocketAddress addr)
	{
		// Unknown or already unbound addresses report zero; getSentPacketCount does the same.
		long result = 0;
		
		AcceptorHolder holder = acceptorHolders.get(addr);
		if(holder != null)
		{
			result = holder.handlerAdapter.getReceivedPacketCount();
		}
		
		return result;
	}

	@Override
	public long getSentPacketCount(InetSocketAddress addr)
	{
		long result = 0;
		
		AcceptorHolder holder = acceptorHolders.get(addr);
		if(holder != null)
		{
			result = holder.handlerAdapter.getSentPacketCount();
		}
		
		return result;
	}

}
