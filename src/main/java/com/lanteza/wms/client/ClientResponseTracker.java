package com.lanteza.wms.client;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks the bytes and packets of one response while MINA writes them out, plus per-stream info the players keep with it.
 */
public class ClientResponseTracker
{
	private long totalSize = 0;
	private long remaining = 0;
	private int packetCount = 0;
	/**
	 * -1 means not set yet. The same applies to completeTime.
	 */
	private long sendTime = -1;
	private long completeTime = -1;
	private Map<String, Object> infoMap = new HashMap<String, Object>();

	/**
	 * Adds to both the total and the remaining count, and returns the new remaining count.
	 */
	public synchronized long incTotalSize(int size)
	{
		totalSize += size;
		remaining += size;
		return remaining;
	}

	public synchronized void decRemaingSize(long size)
	{
		remaining -= size;
	}

	public synchronized long getRemaining()
	{
		return remaining;
	}

	public synchronized long getSize()
	{
		return totalSize;
	}

	/**
	 * For example, 10000 bytes queued with 2500 left gives 7500 sent.
	 */
	public synchronized long getSent()
	{
		return totalSize - remaining;
	}

	public synchronized void incPacketCount()
	{
		packetCount++;
	}

	public synchronized void decPacketCount()
	{
		packetCount--;
	}

	public synchronized int getPacketCount()
	{
		return packetCount;
	}

	public synchronized void setSendTime(long sendTime)
	{
		this.sendTime = sendTime;
	}

	public synchronized void setCompleteTime(long completeTime)
	{
		this.completeTime = completeTime;
	}

	public synchronized void putInfo(String key, Object info)
	{
		infoMap.put(key, info);
	}

	public synchronized Object getInfo(String key)
	{
		return infoMap.get(key);
	}
}
