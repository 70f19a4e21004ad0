/*
 * Tracks a virtual host's network sessions, keyed by their MINA session object, from connection
 * until removal. addSession records a holder with a start time. notifySessionOpen later attaches
 * the client, the protocol and a protocol-specific idle handler, and registers that handler with
 * the host's idle workers; removeSession unregisters it. Sessions that never reach
 * notifySessionOpen keep no idle handler, and getUnidentifiedSessions reports them once their age
 * passes a timeout. The other methods sum or maximise MINA queue statistics over a copy of the
 * keys taken under the map lock, so the per-session calls run unlocked.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

/**
 * Tracks sessions by associated IoSession object
 *
 */
public class VHostSessionMap
{
	private IVHost vhost = null;
	/**
	 * Keyed by the session object itself, and every method reads or changes the map only while
	 * holding this object's monitor.
	 */
	private Map<Object, VHostSessionHolder> sessionHolders = new HashMap<Object, VHostSessionHolder>();

	public VHostSessionMap(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	public synchronized void addSession(Object ioSession)
	{
		VHostSessionHolder holder = new VHostSessionHolder();
		// The cast means callers must pass a MINA BaseIoSession; anything else throws
		// ClassCastException before the holder is stored.
		holder.session = (BaseIoSession)ioSession;
		holder.vhost = vhost;
		holder.startTime = System.currentTimeMillis();
		
		// Adding the same session again replaces the earlier holder and restarts its age.
		sessionHolders.put(ioSession, holder);
	}
	
	/**
	 * Returns sessions that have no idle handler and are either older than timeout milliseconds or
	 * carry a negative start time. When there are none it returns null, not an empty list. Holders
	 * are copied under the lock so the age checks don't block addSession or removeSession.
	 * Example: with a start of 10000, a current time of 15500 and a timeout of 5000, the age is
	 * 5500, which exceeds 5000, so the session is reported; an age of exactly 5000 is not.
	 */
	public List<Object> getUnidentifiedSessions(int timeout)
	{
		List<Object> sessions = null;
		List<VHostSessionHolder> holders = new ArrayList<VHostSessionHolder>();
		synchronized (this)
		{
			holders.addAll(sessionHolders.values());
		}

		long currentTime = System.currentTimeMillis();
		for (VHostSessionHolder holder : holders)
		{
			if (holder.idleNotify == null)
			{
				// a negative start time marks a session that was opened without an idle handler
				if (holder.startTime < 0 || (currentTime - holder.startTime) > timeout)
				{
					if (sessions == null)
						sessions = new ArrayList<Object>();

					sessions.add(holder.session);
				}
			}
		}
		return sessions;
	}
	
	public synchronized void removeSession(Object ioSession)
	{
		// Unregistering only when a handler was attached mirrors the conditional registration in
		// notifySessionOpen.
		VHostSessionHolder holder = sessionHolders.remove(ioSession);
		if (holder != null && holder.idleNotify != null)
			this.vhost.getIdleWorkers().unregisterIdleClient(holder.idleNotify);		
	}

	/**
	 * Returns without change for unknown sessions or ones already given a handler, so a repeated
	 * call cannot register a second idle handler. The start time becomes -1 even when the protocol
	 * matches no case; idleNotify then stays null, so getUnidentifiedSessions reports the session
	 * on its next scan.
	 */
	public synchronized void notifySessionOpen(Object ioSession, int protocol, IClient client)
	{
		VHostSessionHolder holder = sessionHolders.get(ioSession);
		if (holder == null || holder.idleNotify != null)
			return;

		holder.startTime = -1;

		IIdleNotify idleNotify = null;
		
		// Protocol codes not listed here leave idleNotify null, and nothing is registered for
		// them.
		switch (protocol)
		{
			case 1:
			case 4:
				idleNotify = new VHostSessionIdleRTMP(holder);
				break;
			case 3:
			case 32:
			case 33:
				idleNotify = new VHostSessionIdleHTTP(holder);
				break;
			case 16:
				idleNotify = new VHostSessionIdleMediaCaster(holder);
				break;
			case 17:
				idleNotify = new VHostSessionIdleNetConnection(holder);
				break;
			case 34:
			case 38:
				idleNotify = new VHostSessionIdleRTSP(holder);
				break;
			case 37:
				idleNotify = new VHostSessionIdleHTTPStreamer(holder);
				break;
			case 40:
				idleNotify = new VHostSessionIdleSIP(holder);
				break;
		}
		
		// Setting the three fields under the holder's monitor makes them visible together to other
		// threads that lock the same holder.
		synchronized(holder)
		{
			holder.client = (Client)client;
			holder.protocol = protocol;
			holder.idleNotify = idleNotify;
		}
		
		// Registration comes after the fields are filled, so the registered handler's holder
		// already has its client and protocol.
		if (idleNotify != null)
			this.vhost.getIdleWorkers().registerIdleClient(idleNotify);
	}	
	
	public synchronized List<Object> getSessions()
	{
		return new ArrayList<Object>(sessionHolders.keySet());
	}	
	
	/**
	 * Largest count of queued write bytes in any single session; 0 when there are no sessions or
	 * none has bytes queued.
	 */
	public long getScheduledWriteMaxSessionBytes()
	{
		long maxBytes = 0;
		Map.Entry<Object, VHostSessionHolder> maxHolder = null;
		List<Object> sessions = null;
		synchronized (this)
		{
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}
		
		if (sessions != null)
		{
			for(Object session : sessions)
			{
				long bytes = ((IoSession)session).getScheduledWriteBytes();
				if (bytes > maxBytes)
				{
					maxBytes = bytes;
				}
			}
		}
		return maxBytes;
	}

	/**
	 * Client id of the session with the most queued write bytes, read from its RtmpSessionInfo
	 * attribute. id is reset to 0 at each new maximum, so a top session without that attribute
	 * yields 0. The strict comparison keeps the earlier session on a tie. Example: sessions with
	 * 100 and 300 bytes, where only the first has the attribute, return 0.
	 */
	public int getScheduledWriteMaxSessionClientId()
	{
		int id = 0;
		long maxBytes = 0;
		Map.Entry<Object, VHostSessionHolder> maxHolder = null;
		List<Object> sessions = null;
		synchronized (this)
		{
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}

		if (sessions != null)
		{
			for(Object session : sessions)
			{
				IoSession ioSession = (IoSession) session;
				long bytes = ioSession.getScheduledWriteBytes();
				if (bytes > maxBytes)
				{
					{
						RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) ioSession.getAttribute(Base64.concat(835 / 191, ""));
						id = 0;
						if (rtmpSessionInfo != null)
							id = rtmpSessionInfo.getClientId();
						
						maxBytes = bytes;
					}
				}
			}
		}
		return id;
	}
	
	/**
	 * Same scan as the write maximum, but over MINA's count of received message bytes still
	 * waiting.
	 */
	public long getScheduledReadMaxSessionBytes()
	{
		long maxBytes = 0;
		Map.Entry<Object, VHostSessionHolder> maxHolder = null;
		List<Object> sessions = null;
		synchronized (this)
		{
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}
		
		if (sessions != null)
		{
			for(Object session : sessions)
			{
				long bytes = ((IoSession)session).getMessageBytesWaiting();
				if (bytes > maxBytes)
				{
					maxBytes = bytes;
				}
			}
		}
		return maxBytes;
	}
	
	
	/**
	 * Counts sessions with at least one queued write request, not the requests themselves.
	 */
	public long getScheduledWriteSessions()
	{
		long sessionCount = 0;
		List<Object> sessions = null;
		synchronized (this)
		{
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}
		
		if (sessions != null)
		{
			for(Object session : sessions)
			{
				if (((IoSession)session).getScheduledWriteRequests() > 0)
					sessionCount++;
			}
		}
		return sessionCount;
	}
	
	public long getScheduledWriteRequests()
	{
		long requestCount = 0;
		List<Object> sessions = null;
		synchronized (this)
		{
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}
		
		if (sessions != null)
		{
			for(Object session : sessions)
			{
				requestCount += ((IoSession)session).getScheduledWriteRequests();
			}
		}
		return requestCount;
	}

	/**
	 * Each session is read at a different moment, so under load the total is a snapshot, not an
	 * exact figure.
	 */
	public long getScheduledWriteBytes()
	{
		long bytesCount = 0;
		List<Object> sessions = null;
		synchronized (this)
		{
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}
		
		if (sessions != null)
		{
			for(Object session : sessions)
			{
				bytesCount += ((IoSession)session).getScheduledWriteBytes();
			}
		}

		return bytesCount;
	}

	public long getWaitingReadBytes()
	{
		long bytesCount = 0;
		List<Object> sessions = null;
		synchronized (this)
		{
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}
		
		if (sessions != null)
		{
			for(Object session : sessions)
			{
				bytesCount += ((IoSession)session).getMessageBytesWaiting();
			}
		}

		return bytesCount;
	}
	
}
