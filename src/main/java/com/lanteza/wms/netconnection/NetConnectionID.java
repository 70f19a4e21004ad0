package com.lanteza.wms.netconnection;

/*
 * Hands out NetConnection ids.
 */
public class NetConnectionID
{
	private int nextId;

	public NetConnectionID(int firstId)
	{
		this.nextId = firstId;
	}

	public synchronized int incNetConnectionID()
	{
		// Returns the current value and then increments it, so the first call gives firstId;
		// synchronized, so ids do not repeat across threads.
		return nextId++;
	}
}
