package com.lanteza.wms.client;

import com.lanteza.wms.module.IModulePingResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Pending pings of a client by ping id: a pong hands the result to its handler, a ping left unanswered past the
 * client's ping timeout is reported as failed.
 */
public class ClientPingResults
{
	class PingEntry
	{
		long time;
		int pingId;
		IModulePingResult result;
	}

	/**
	 * Insertion order keeps the oldest pings first. A reused ping id replaces the earlier entry.
	 */
	private Map<Integer, PingEntry> pending = new LinkedHashMap<Integer, PingEntry>();

	public synchronized void add(long time, int pingId, IModulePingResult result)
	{
		PingEntry entry = new PingEntry();
		entry.time = time;
		entry.pingId = pingId;
		entry.result = result;
		pending.put(pingId, entry);
	}

	/**
	 * Removing the entry under the lock means each ping is answered at most once. The callback
	 * runs outside the lock, and a quick ping is reported as 1.
	 */
	public void handleResult(Client client, int pingId, boolean quickPing)
	{
		PingEntry entry;
		synchronized (this)
		{
			entry = pending.remove(pingId);
		}
		if (entry != null && entry.result != null)
			entry.result.onResult(client, pingId, quickPing ? 1 : 0, true);
	}

	/**
	 * A timeout of zero or less turns expiry off. Expired entries are removed under the lock and
	 * reported after it, with 0 and false.
	 */
	public void checkPingTimeout(Client client, long time)
	{
		int timeout = client.getPingTimeout();
		if (timeout <= 0)
			return;
		List<PingEntry> expired = new ArrayList<PingEntry>();
		synchronized (this)
		{
			Iterator<PingEntry> iter = pending.values().iterator();
			while (iter.hasNext())
			{
				PingEntry entry = iter.next();
				// Expiry needs strictly more than the timeout: a ping sent at 1000 with a timeout
				// of 5000 expires from 6001 on.
				if (time - entry.time > timeout)
				{
					expired.add(entry);
					iter.remove();
				}
			}
		}
		for (PingEntry entry : expired)
		{
			if (entry.result != null)
				entry.result.onResult(client, entry.pingId, 0, false);
		}
	}
}
