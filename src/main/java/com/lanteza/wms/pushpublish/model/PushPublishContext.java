/*
 * Shared state for one virtual host, held by the push publishers running in it. It keeps profile
 * parameter maps by key, a counter for map indexes, and cross-session objects by key. Each of the
 * two groups has its own lock, so profile access never waits on cross-session access. doWatchdog
 * must be called repeatedly to prune cross sessions that report themselves invalid.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PushPublishContext
{
	public static final Class<PushPublishContext> CLASS = PushPublishContext.class;
	public static final String CLASSNAME = "PushPublishContext";

	private IVHost vhost = null;
	private Map<String, HashMap<String, String>> profileDataMap = new HashMap<String, HashMap<String, String>>();
	/**
	 * Guards both profileDataMap and mapIndexCounter; the stored HashMap is returned and kept by
	 * reference, not copied.
	 */
	private Object profileLock = new Object();
	private int mapIndexCounter = 0;

	/**
	 * The value -1 means no scan has run yet, so the first doWatchdog call always scans.
	 */
	private long lastWatchdogTime = -1;
	
	private Map<String, IPushPublishCrossSession> crossSessions = new HashMap<String, IPushPublishCrossSession>();
	private Object crossSessionLock = new Object();

	
	public PushPublishContext(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public HashMap<String, String> getProfileData(String profileDataKey)
	{
		synchronized (profileLock)
		{
			return profileDataMap.get(profileDataKey);
		}
	}

	public void putProfileData(String profileDataKey, HashMap<String, String> profileDataHash)
	{
		synchronized (profileLock)
		{
			profileDataMap.put(profileDataKey, profileDataHash);
		}
	}

	public int getNextMapIndex()
	{
		synchronized (profileLock)
		{
			// Pre-increment, so the first index handed out is 1, then 2, 3 and so on.
			int nextIndex = ++mapIndexCounter;
			return nextIndex;
		}
	}

	public void putCrossSession(String crossSessionKey, IPushPublishCrossSession crossSessionData)
	{
		synchronized (crossSessionLock)
		{
			crossSessions.put(crossSessionKey, crossSessionData);
		}
	}

	public IPushPublishCrossSession getCrossSession(String crossSessionKey)
	{
		synchronized (crossSessionLock)
		{
			IPushPublishCrossSession crossSessionData = crossSessions.get(crossSessionKey);
			return crossSessionData;
		}
	}
	
	public IPushPublishCrossSession removeCrossSession(String crossSessionKey)
	{
		synchronized (crossSessionLock)
		{
			IPushPublishCrossSession crossSessionData = crossSessions.remove(crossSessionKey);
			return crossSessionData;
		}
	}

	public void doWatchdog()
	{
		// At most every 5 seconds, drop cross sessions that are no longer valid
		try
		{
			long now = System.currentTimeMillis();
			// Example: with the last scan at 10000 ms, a call at 14000 (gap 4000) skips and one at
			// 15001 (gap 5001) scans; a gap of exactly 5000 skips.
			if (lastWatchdogTime < 0 || (now-lastWatchdogTime) > 5000)
			{
				lastWatchdogTime = now;
				synchronized (crossSessionLock)
				{
					// An explicit iterator lets entries be removed during the loop without a
					// ConcurrentModificationException.
					for (Iterator<Map.Entry<String, IPushPublishCrossSession>> i = crossSessions.entrySet().iterator(); i.hasNext();)
					{
						IPushPublishCrossSession crossSessionData = i.next().getValue();
						if (!crossSessionData.isSessionValid())
						{
							i.remove();	// remove this session
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// The timestamp was already updated, so after a failure the next scan waits the full 5
			// seconds.
			WMSLoggerFactory.getLogger(CLASS).info(JSON.insert("",804/130),e);
		}
		
	}

	/**
	 * Callers can synchronize on this to make several cross-session calls one atomic step; Java
	 * monitors are reentrant, so the methods above still work inside that block.
	 */
	public Object getCrossSessionLock()
	{
		return crossSessionLock;
	}

}
