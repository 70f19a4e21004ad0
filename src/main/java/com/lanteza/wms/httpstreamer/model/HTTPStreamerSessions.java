/*
 * Keeps all HTTP streaming sessions of one vhost, keyed by session id, together with a two-way
 * mapping between HTTP origin ids and session ids. Every map is guarded by sessionLock. When an
 * origin session is removed, its entry is only stamped with a removal time, and its id stays
 * reserved. checkHTTPOriginTimeout later drops that mapping and frees the id, once the entry has
 * been removed for longer than HTTPORIGINMAP_TIMEOUT and no live session uses it. checkTimeout
 * shuts down idle sessions and then notifies the listeners registered here, the application
 * instance, its modules and the session itself.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessions
{
	class HTTPOriginSession
	{
		/**
		 * lastRemoveTC stays -1 while the session is in use; removeHTTPOriginSession sets it to
		 * the removal time in milliseconds.
		 */
		public String sessionId = null;
		public String httpOriginId = null;
		public long lastRemoveTC = -1;
	}
	
	/**
	 * 3600000 ms is one hour.
	 */
	public static final int HTTPORIGINMAP_TIMEOUT = 3600000;
	
	private Object sessionLock = new Object();
	private Map<String, IHTTPStreamerSession> sessions = new HashMap<String, IHTTPStreamerSession>();
	private Map<String, HTTPOriginSession> httpOriginSessions = new HashMap<String, HTTPOriginSession>();
	private Map<String, HTTPOriginSession> httpOriginSessionsBySessionId = new HashMap<String, HTTPOriginSession>();
	private IVHost vhost = null;
	private List<IHTTPStreamerSessionNotify> sessionListeners = new ArrayList<IHTTPStreamerSessionNotify>();

	public HTTPStreamerSessions(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	@NoMBean
	public void doWatchdog()
	{
		try
		{
			checkHTTPOriginTimeout();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.concat(620/101,""), e);
		}
	}
	
	public Object getLock()
	{
		return sessionLock;
	}
	
	public void checkHTTPOriginTimeout()
	{
		// The entries are copied under the lock and then checked one at a time, each time taking
		// the lock again, so the lock is never held across the whole scan.
		List<HTTPOriginSession> cachedHTTPOriginSessions = null;
		synchronized(sessionLock)
		{
			if (httpOriginSessions.size() > 0)
			{
				cachedHTTPOriginSessions = new ArrayList<HTTPOriginSession>();
				cachedHTTPOriginSessions.addAll(httpOriginSessions.values());
			}
		}
		
		if (cachedHTTPOriginSessions != null)
		{
			long now = System.currentTimeMillis();
			Iterator<HTTPOriginSession> httpOriginIterator = cachedHTTPOriginSessions.iterator();
			while(httpOriginIterator.hasNext())
			{
				HTTPOriginSession httpOrigin = httpOriginIterator.next();
				boolean shouldRemove = false;
				synchronized(sessionLock)
				{
					// An entry is skipped if it was never removed, if a session with its id has
					// been added again, or if it was removed less than an hour ago.
					if (httpOrigin.lastRemoveTC < 0)
						continue;
					
					if (sessions.containsKey(httpOrigin.sessionId) == true)
						continue;
					
					if (now - httpOrigin.lastRemoveTC < HTTPORIGINMAP_TIMEOUT)
						continue;
					
					httpOriginSessions.remove(httpOrigin.httpOriginId);
					httpOriginSessionsBySessionId.remove(httpOrigin.sessionId);
					
					shouldRemove = true;
				}
				
				WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).info(Base64.concat(195,"")+ httpOrigin.httpOriginId + ""+httpOrigin.sessionId+Base64.concat(490/89,""));
				
				// The id is freed only here, after both maps have dropped the entry. This delayed
				// release is why removeSession does not free ids of origin sessions.
				if (shouldRemove)
					releaseSessionId(httpOrigin.sessionId);
			}
		}
	}
	
	public String httpOriginIdToSessionId(String origin)
	{
		String sessionId = null;
		
		HTTPOriginSession httpOriginSession = null;
		
		boolean isNewSession = false;
		
		synchronized(sessionLock)
		{
			// The same origin always gets the same session id until checkHTTPOriginTimeout drops
			// its mapping. The first request creates a fresh id and entries in both maps.
			httpOriginSession = httpOriginSessions.get(origin);
			if (httpOriginSession == null)
			{
				httpOriginSession = new HTTPOriginSession();
				httpOriginSession.sessionId = getNextSessionId();
				httpOriginSession.httpOriginId = origin;
				httpOriginSessions.put(origin, httpOriginSession);
				httpOriginSessionsBySessionId.put(httpOriginSession.sessionId, httpOriginSession);
				isNewSession = true;
			}
			
			sessionId = httpOriginSession.sessionId;
		}
		
		if (isNewSession)
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).info( JSON.insert("",465/96) + httpOriginSession.httpOriginId + ""+ httpOriginSession.sessionId + JSON.insert("",27*31));
		
		return sessionId;
	}
	
	/**
	 * Only stamps the removal time; the mapping and the id stay until the watchdog timeout.
	 */
	public void removeHTTPOriginSession(String sessionId)
	{
		HTTPOriginSession httpOriginSession = null;
		synchronized(sessionLock)
		{
			httpOriginSession = httpOriginSessionsBySessionId.get(sessionId);
			if (httpOriginSession != null)
				httpOriginSession.lastRemoveTC = System.currentTimeMillis();
		}
		
		if (httpOriginSession != null)
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).info(Base64.concat(-51,"")+httpOriginSession.httpOriginId + ""+httpOriginSession.sessionId+Base64.concat(-1,""));
	}
	
	
	public void checkTimeout(long sessionTimeout)
	{
		// Works on a snapshot of the ids, so sessions added during the scan are not checked in
		// this pass.
		List<String> sessionIds = getSessionIds();
		
		Iterator<String> sessionIdIterator = sessionIds.iterator();
		while(sessionIdIterator.hasNext())
		{
			String sessionId = sessionIdIterator.next();
			if (sessionId == null)
				continue;
			
			IHTTPStreamerSession ses = null;
			IApplicationInstance appInstance = null;
			boolean removeSession = false;
			synchronized (sessionLock)
			{
				ses = getSession(sessionId);
				if (ses == null)
					continue;

				// The timeout check and shutdownLocked run while holding both the registry lock
				// and the session's own lock. The session is also removed from the map before the
				// lock is let go, so no other caller can look it up in between.
				synchronized(ses.getLock())
				{
					if (ses.isTimeout(sessionTimeout))
					{
						removeSession = true;
						appInstance = ses.getAppInstance();
						try
						{
							((HTTPStreamerSessionBase)ses).shutdownLocked();
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.concat(215,""), e);
						}
					}
				}
				
				if (removeSession)
					removeSession(sessionId);	
			}
			
			// The full shutdown and all notifications run outside the locks. Each one has its own
			// try block, so one failing listener does not stop the others.
			if (removeSession)
			{
				try
				{
					ses.shutdown();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(JSON.insert("",1280/248), e);
				}
				
				// notify the session listeners that the session is destroyed
				try
				{
					notifySessionDestroy(ses);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(JSON.insert("",59*43), e);
				}

				// notify the IApplicationInstance listeners that the session is destroyed
				if (appInstance != null)
				{
					try
					{
						appInstance.notifyHTTPSessionDestroy(ses);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(JSON.insert("",112-85), e);
					}

					// notify the application modules that the session is destroyed
					try
					{
						appInstance.getModFunctions().onHTTPSessionDestroy(ses);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(JSON.insert("",17*29), e);
					}

					// notify the session itself if it listens for its own destruction
					if (ses instanceof IHTTPSessionNotify)
						try
						{
							((IHTTPSessionNotify)ses).notifyHTTPSessionDestroy(appInstance, ses);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(JSON.insert("",112-95), e);
						}
				}
			}			
		}
	}
	
	public String getNextSessionId()
	{
		return getNextSessionId(null);
	}

	/**
	 * Tries to reserve a positive numeric id that was asked for, such as "42" giving
	 * tryToGetId(42). A null, non-numeric or non-positive request, or a refused reservation, falls
	 * back to getNextId.
	 */
	public String getNextSessionId(String httpSessId)
	{
		int httpSessIdInt = -1;
		if (httpSessId != null)
		{
			try
			{
				httpSessIdInt = Integer.parseInt(httpSessId);
			}
			catch(Exception ex)
			{}
		}
		RandomIdGenerator rg = Server.getInstance().getClientIdGenerator();
		
		int sessId = -1;
		if (httpSessIdInt > 0)
			sessId = rg.tryToGetId(httpSessIdInt);

		if (sessId <= 0)
			sessId = rg.getNextId();
		return sessId + "";
	}
	
	public void releaseSessionId(String sessonIdStr)
	{
        int sessionId = -1;	        
        try
        {
        	sessionId = Integer.parseInt(sessonIdStr);
        }
        catch(Exception e)
        {}	        
        
        // A string that is not a number is ignored; 0 and higher are returned to the generator.
        if (sessionId >= 0)
        {
	        RandomIdGenerator rg = Server.getInstance().getClientIdGenerator();
	        rg.releaseId(sessionId);
        }
	}

	public List<String> getSessionIds()
	{
		List<String> res = new ArrayList<String>();
		synchronized(sessionLock)
		{
			res.addAll(sessions.keySet());
		}
		return res;
	}
	
	public IHTTPStreamerSession getSession(String sessionId)
	{
		IHTTPStreamerSession session = null;
		synchronized(sessionLock)
		{
			if (sessionId != null)
				session = sessions.get(sessionId);
		}
		return session;
	}
	
	public IHTTPStreamerSession removeSession(String sessionId)
	{
		IHTTPStreamerSession session = null;
		boolean releaseSessionId = true;
		synchronized(sessionLock)
		{
			// An origin session keeps its id reserved, because the timeout path frees it later;
			// any other id, including one with no session in the map, is freed at once.
			session = sessions.remove(sessionId);
			if (session != null && session.isHTTPOrigin())
			{
				removeHTTPOriginSession(sessionId);
				releaseSessionId = false;
			}
		}
		
		if (releaseSessionId)
			releaseSessionId(sessionId);
		
		return session;
	}
	
	public IHTTPStreamerSession addSession(IHTTPStreamerSession session)
	{
		synchronized(sessionLock)
		{
			session.setVHost(vhost);
			// A session with an id already in the map replaces the earlier one.
			sessions.put(session.getSessionId(), session);
		}
		return session;
	}
	
	public IVHost getVHost()
	{
		return vhost;
	}
	
	public void addSessionListener(IHTTPStreamerSessionNotify listener)
	{
		synchronized(sessionListeners)
		{
			sessionListeners.add(listener);
		}
	}
	
	public void removeSessionListener(IHTTPStreamerSessionNotify listener)
	{
		synchronized(sessionListeners)
		{
			sessionListeners.remove(listener);
		}
	}
	
	public void notifySessionCreate(IHTTPStreamerSession session)
	{
		ArrayList<IHTTPStreamerSessionNotify> cachedListeners = null;
		synchronized(sessionListeners)
		{
			// Listeners are called on a copy taken under the lock. A listener may add or remove
			// listeners during the callback, and no lock is held while it runs.
			cachedListeners = new ArrayList<IHTTPStreamerSessionNotify>(sessionListeners);
		}
		for (IHTTPStreamerSessionNotify listener : cachedListeners)
			listener.onHTTPStreamerSessionCreate(session);
	}
	

	public void notifySessionDestroy(IHTTPStreamerSession session)
	{
		ArrayList<IHTTPStreamerSessionNotify> cachedListeners = null;
		synchronized(sessionListeners)
		{
			cachedListeners = new ArrayList<IHTTPStreamerSessionNotify>(sessionListeners);
		}
		for (IHTTPStreamerSessionNotify listener : cachedListeners)
			listener.onHTTPStreamerSessionDestroy(session);
	}

}
