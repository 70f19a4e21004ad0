package com.lanteza.wms.client;

/**
 * Hands out client ids, counting up from a start value.
 */
public class ClientID
{
	private int nextId = 0;

	public ClientID(int startId)
	{
		this.nextId = startId;
	}

	/**
	 * Returns the current id, then advances it. It is synchronized so concurrent callers never
	 * share an id. Past Integer.MAX_VALUE it wraps to negative values.
	 */
	public synchronized int getNextId()
	{
		return nextId++;
	}
}
