/*
 * Keeps a registry of RTP sessions for one virtual host, keyed by session id, with ids drawn from
 * and returned to the server-wide client id generator. Sessions added here are bound to this
 * registry's host. Lifecycle events go to registered listeners first, then to the application
 * instance, then to its module functions. Both the map and the listener list are locked on their
 * own objects, so callers may use them from several threads.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessions
{
	/**
	 * Guarded by locking on this map itself; every read and write goes through a synchronized
	 * block.
	 */
	private Map<String, RTPSession> sessions = new HashMap<String, RTPSession>();
	private IVHost vHost = null;
	private List<IRTPSessionNotify> sessionListeners = new ArrayList<IRTPSessionNotify>();
	
	public RTPSessions(IVHost vHost)
	{
		this.vHost = vHost;
	}
	
	public String getNextSessionId()
	{
    	return Server.getInstance().getClientIdGenerator().getNextId()+"";
	}

	/**
	 * Returns a copy of the keys, so callers can iterate it without holding the lock or seeing
	 * later changes.
	 */
	public List<String> getSessionIds()
	{
		List<String> sessionIds = new ArrayList<String>();
		synchronized(sessions)
		{
			sessionIds.addAll(sessions.keySet());
		}
		return sessionIds;		
	}
	
	/**
	 * Ids that do not parse as integers, or that parse as negative, are silently kept: "42" calls
	 * releaseId(42), while "abc" or "-3" leave the value at -1 or below and skip the release.
	 */
	public void releaseSessionId(String sessionId)
	{
		int nSessionId = -1;
		try
		{
			nSessionId = Integer.parseInt(sessionId);
		}
		catch(Exception e)
		{}

		if (nSessionId >= 0 )
		{
	    	Server.getInstance().getClientIdGenerator().releaseId(nSessionId);
		}
	}
	
	public RTPSession getSession(String sessionId)
	{
		RTPSession session = null;
		synchronized(sessions)
		{
			session = sessions.get(sessionId);
		}
		
		return session;
	}
	
	public RTPSession removeSession(String sessionId)
	{
		RTPSession session = null;
		synchronized(sessions)
		{
			session = sessions.remove(sessionId);
		}
		// The id goes back to the generator even if no session was mapped under it.
		releaseSessionId(sessionId);
		return session;
	}

	public RTPSession removeSession(RTPSession session)
	{
		RTPSession removedSession = null;
		synchronized(sessions)
		{
			removedSession = sessions.remove(session.getSessionId());
		}
		releaseSessionId(session.getSessionId());
		return removedSession;
	}
	

	/**
	 * A session whose id is already mapped replaces the earlier entry.
	 */
	public RTPSession addSession(RTPSession session)
	{
		synchronized(sessions)
		{
			// Binds the session to this registry's host before it becomes visible to getSession.
			session.setVHost(vHost);
			sessions.put(session.getSessionId(), session);
		}
		return session;
	}


	public IVHost getVHost() {
		return vHost;
	}
	
	public void addSessionListener(IRTPSessionNotify listener)
	{
		synchronized(sessionListeners)
		{
			sessionListeners.add(listener);
		}	
	}

	public void removeSessionListener(IRTPSessionNotify listener)
	{
		synchronized(sessionListeners)
		{
			sessionListeners.remove(listener);
		}	
	}

	/**
	 * Each of the three stages has its own try block, so a failure in one is logged and the later
	 * stages still run.
	 */
	public void notifySessionCreate(IApplicationInstance appInstace, RTPSession session)
	{
		try
		{
			notifySessionCreate(session);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(JSON.insert("", 47 * 33), e);
		}
		
		try
		{
			appInstace.notifyRTPSessionCreate(session);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(JSON.insert("", 119 - 54), e);
		}

		try
		{
			appInstace.getModFunctions().onRTPSessionCreate(session);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.concat(-19 - -41, ""), e);
		}
	}

	public void notifySessionDestroy(IApplicationInstance appInstace, RTPSession session)
	{
		try
		{
			notifySessionDestroy(session);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(JSON.insert("", 87 + 103), e);
		}
		
		try
		{
			appInstace.notifyRTPSessionDestroy(session);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(JSON.insert("", 42 - 63), e);
		}

		try
		{
			appInstace.getModFunctions().onRTPSessionDestroy(session);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.concat(49 * 39, ""), e);
		}
	}

	
	/**
	 * Copies the listener list under the lock, then calls listeners outside it, so a listener can
	 * add or remove listeners during the callback. An exception from one listener skips the rest
	 * of the loop and propagates to the caller.
	 */
	public void notifySessionCreate(RTPSession session)
	{
		List<IRTPSessionNotify> sessionListenersCopy;
		synchronized(sessionListeners)
		{
			sessionListenersCopy = new ArrayList<IRTPSessionNotify>(sessionListeners);
		}	
		for(IRTPSessionNotify listener : sessionListenersCopy)
		{
			listener.onRTPSessionCreate(session);
		}	
	}

	/**
	 * Follows the same copy-then-call pattern as notifySessionCreate, with the same effect when a
	 * listener throws.
	 */
	public void notifySessionDestroy(RTPSession session)
	{
		List<IRTPSessionNotify> sessionListenersCopy;
		synchronized(sessionListeners)
		{
			sessionListenersCopy = new ArrayList<IRTPSessionNotify>(sessionListeners);
		}	
		for(IRTPSessionNotify listener : sessionListenersCopy)
		{
			listener.onRTPSessionDestroy(session);
		}	
	}

}
