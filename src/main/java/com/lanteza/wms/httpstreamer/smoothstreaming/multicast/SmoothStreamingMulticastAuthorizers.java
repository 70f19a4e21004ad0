/*
 * Reference-counts listener threads by name through one process-wide registry reached via
 * getInstance. Each acquire returns a new id, and the first id for a name creates and starts its
 * listener. Each release drops one id, and dropping a name's last id removes the name and stops
 * its thread. Both maps change under one lock, while thread start and stop happen outside it.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SmoothStreamingMulticastAuthorizers 
{
	/**
	 * Guards lazy creation in getInstance, so concurrent callers all get the same instance.
	 */
	public static Object staticLock = new Object();
	public static SmoothStreamingMulticastAuthorizers instance = null;

	/**
	 * One entry per name. ids holds every outstanding id for that name, and authorizer is the
	 * thread they share.
	 */
	class AuthorizerEntry
	{
		Set<Long> ids = new HashSet<Long>();
		String name = null;
		SmoothStreamingMulticastAuthorizer authorizer = null;
	}

	/**
	 * Starts at 1 and only increases, so an id is never reissued, even after release.
	 */
	private long nextId = 1L;
	private Map<Long, AuthorizerEntry> entriesById = new HashMap<Long, AuthorizerEntry>();
	private Map<String, AuthorizerEntry> entriesByName = new HashMap<String, AuthorizerEntry>();
	private Object lock = new Object();

	public static SmoothStreamingMulticastAuthorizers getInstance()
	{
		synchronized (staticLock)
		{
			if (instance == null)
				instance = new SmoothStreamingMulticastAuthorizers();
			return instance;
		}
	}

	public SmoothStreamingMulticastAuthorizer getAuthorizer(long authorizerId)
	{
		SmoothStreamingMulticastAuthorizer authorizer = null;
		Long idObj = new Long(authorizerId);

		synchronized (lock)
		{
			AuthorizerEntry entry = entriesById.get(idObj);
			if (entry != null)
				authorizer = entry.authorizer;
		}

		return authorizer;
	}

	/**
	 * Unknown or already released ids return false and change nothing. For example, two acquires
	 * of one name give ids 1 and 2. Releasing 1 leaves the entry with {2}; releasing 2 empties it,
	 * removes the name and stops the thread, so a later acquire of that name gets id 3 and a new
	 * thread.
	 */
	public boolean releaseAuthorizer(long authorizerId)
	{
		boolean hasId = false;
		Long idObj = new Long(authorizerId);
		AuthorizerEntry entry = null;
		boolean shutdownAuthorizer = false;

		synchronized (lock)
		{
			entry = entriesById.remove(idObj);
			if (entry != null)
			{
				hasId = true;

				// Remove the id from the authorizer and check if it has work left to do
				entry.ids.remove(idObj);
				if (entry.ids.size() <= 0)
				{
					// Destroy and remove the authorizer
					entriesByName.remove(entry.name);
					shutdownAuthorizer = true;
				}
			}
		}

		// shutdown only clears a flag, and it is called after the lock is released.
		if (shutdownAuthorizer)
		{
			try
			{
				entry.authorizer.shutdown();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(JSON.insert("", 1325 / 206), e);
			}
		}

		return hasId;
	}

	public long acquireAuthorizer(String url)
	{
		return acquireAuthorizer(url,0);
	}
	
	/**
	 * port is not used; the name alone decides which entry is shared.
	 */
	public long acquireAuthorizer(String hostname, int port)
	{
		long authorizerId = -1;

		boolean initializeAuthorizer = false;
		AuthorizerEntry entry = null;
		synchronized (lock)
		{
			entry = entriesByName.get(hostname);
			if (entry == null)
			{
				entry = new AuthorizerEntry();
				entry.name = hostname;
				entry.authorizer = new SmoothStreamingMulticastAuthorizer(hostname);
				initializeAuthorizer = true;
				entriesByName.put(hostname, entry);
			}
			authorizerId = nextId;
			Long idObj = new Long(nextId);
			entry.ids.add(idObj);
			entriesById.put(idObj, entry);
			nextId++;
		}

		// init runs outside the lock and catches its own socket errors. A name whose socket failed
		// stays registered, and its id is still returned.
		if (initializeAuthorizer)
		{
			try
			{
				entry.authorizer.init();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(JSON.insert("", 90 - 33), e);
			}
		}

		return authorizerId;
	}
}
