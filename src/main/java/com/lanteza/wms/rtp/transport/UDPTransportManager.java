/*
 * Hands out MINA unicast acceptors and connectors to the UDP transports in round-robin order,
 * creating each pool entry lazily for the configured virtual host. It also defers the closing of
 * sessions until the next idle pass. The multicast counts are only stored here and reported by
 * toString.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.mina.common.IoSession;

public class UDPTransportManager
{
	/**
	 * Must be set by init before the first getNextAcceptor or getNextConnector call, since new
	 * pool entries are created for this host.
	 */
	private IVHost vhost = null;
	
	/**
	 * Upper bounds on the acceptor and connector pools, read again on every round-robin step.
	 */
	private int unicastIncomingProcessorCount = 2;	
	private int unicastOutgoingProcessorCount = 4;
 
    private int multicastIncomingProcessorCount = 1; 
 
    private int multicastOutgoingProcessorCount = 1;
	
	/**
	 * Guards both pools and both cursors; sessionsToClose is guarded separately by its own
	 * monitor.
	 */
	private Object lock = new Object();
	private List<UDPTransportUnicastAcceptor> acceptors = new ArrayList<UDPTransportUnicastAcceptor>();
	private int nextAcceptorIndex = 0;
	private List<UDPTransportUnicastConnector> connectors = new ArrayList<UDPTransportUnicastConnector>();
	private int nextConnectorIndex = 0;
	
	private List<IoSession> sessionsToClose = new ArrayList<IoSession>();
	
	public UDPTransportManager()
	{
		
	}
	
	public void init(IVHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * Only queues the session; it is closed later by doIdle, not on the caller's thread.
	 */
	public void killSession(IoSession session)
	{
		synchronized(sessionsToClose)
		{
			sessionsToClose.add(session);
		}
	}
	
	public void doIdle()
	{
		// The queue is copied and cleared under its lock and closed outside it, so killSession
		// never waits on slow closes. A session queued during the loop waits for the next pass.
		List<IoSession> sessions = new ArrayList<IoSession>();
		
		synchronized(sessionsToClose)
		{
			sessions.addAll(sessionsToClose);
			sessionsToClose.clear();
		}
		
		for (Iterator<IoSession> iterator = sessions.iterator(); iterator.hasNext();)
		{
			IoSession session = iterator.next();
			
			try
			{
				// A failure to close one session is ignored so the remaining sessions still get
				// closed.
				session.close(); 
			}
			catch (Exception e) {}
		}
		sessions.clear();
	}
	
	public UDPTransportUnicastAcceptor getNextAcceptor()
	{
		UDPTransportUnicastAcceptor retv = null;
		
		synchronized (lock)
		{
			// The pool grows by one entry each time the cursor reaches its end. With the default
			// count of 2, successive calls return entry 0 (created), entry 1 (created), then entry
			// 0, entry 1 and so on.
			if(nextAcceptorIndex>=acceptors.size())
				acceptors.add(UDPTransportUnicastAcceptor.newInstance(vhost));
			
			retv = acceptors.get(nextAcceptorIndex);

			// Lowering the count later keeps only the first entries in rotation; raising it makes
			// further entries be created as the cursor reaches them.
			nextAcceptorIndex = (nextAcceptorIndex + 1) % unicastIncomingProcessorCount;
		}
		
		return retv;
	}

	public UDPTransportUnicastConnector getNextConnector()
	{
		UDPTransportUnicastConnector retv = null;
		
		synchronized (lock)
		{
			if(nextConnectorIndex>=connectors.size())
				connectors.add(UDPTransportUnicastConnector.newInstance(vhost));
			
			retv = connectors.get(nextConnectorIndex);

			// Same scheme as the acceptors; with the default of 4, the fifth call reuses entry 0.
			nextConnectorIndex = (nextConnectorIndex + 1) % unicastOutgoingProcessorCount;
		}
		
		return retv;
	}

	public int getUnicastIncomingProcessorCount()
	{
		return unicastIncomingProcessorCount;
	}

	public void setUnicastIncomingProcessorCount(int unicastIncomingProcessorCount)
	{
		this.unicastIncomingProcessorCount = unicastIncomingProcessorCount;
	}

	public int getUnicastOutgoingProcessorCount()
	{
		return unicastOutgoingProcessorCount;
	}

	public void setUnicastOutgoingProcessorCount(int unicastOutgoingProcessorCount)
	{
		this.unicastOutgoingProcessorCount = unicastOutgoingProcessorCount;
	}

	public int getMulticastIncomingProcessorCount()
	{
		return multicastIncomingProcessorCount;
	}

	public void setMulticastIncomingProcessorCount(int multicastIncomingProcessorCount)
	{
		this.multicastIncomingProcessorCount = multicastIncomingProcessorCount;
	}

	public int getMulticastOutgoingProcessorCount()
	{
		return multicastOutgoingProcessorCount;
	}

	public void setMulticastOutgoingProcessorCount(int multicastOutgoingProcessorCount)
	{
		this.multicastOutgoingProcessorCount = multicastOutgoingProcessorCount;
	}

	@Override
	public String toString()
	{
		StringBuffer output = new StringBuffer();
		output.append(JSON.insert("", 7 * 53));
		output.append(Base64.concat(51 * 33, "")+unicastIncomingProcessorCount+"");
		output.append(JSON.insert("", -28 - -25)+unicastOutgoingProcessorCount+"");
		output.append(Base64.concat(622 / 105, "")+multicastIncomingProcessorCount+"");
		output.append(JSON.insert("", 522 / 152)+multicastOutgoingProcessorCount+"");
		output.append("");
		return output.toString();
	}

}
