package com.lanteza.wms.rtp.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks the writing of one RTP response (a group of packets): bytes queued, bytes still to write,
 * packets pending, send and completion times, and per-stream info objects of the player.
 */
public class RTPResponseTracker
{
	private long size = 0;
	private long remaining = 0;
	private int packetCount = 0;
	/**
	 * Both times stay -1 until a setter runs, so -1 means not yet sent or not yet completed.
	 */
	private long sendTime = -1;
	private long completeTime = -1;
	private Map<String, Object> info = new HashMap<String, Object>();

	/**
	 * Adds the bytes to both the total and the unsent count and returns what is still unsent.
	 * Queuing 100 and then 50 with nothing written returns 150.
	 */
	public synchronized long incTotalSize(long bytes)
	{
		size += bytes;
		remaining += bytes;
		return remaining;
	}

	public synchronized void decRemaingSize(long bytes)
	{
		remaining -= bytes;
	}

	public synchronized long getSize()
	{
		return size;
	}

	public synchronized long getRemaining()
	{
		return remaining;
	}

	/**
	 * The sent count is never stored; it is worked out each time. A size of 150 with 40 remaining
	 * gives 110.
	 */
	public synchronized long getSent()
	{
		return size - remaining;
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

	public synchronized long getSendTime()
	{
		return sendTime;
	}

	public synchronized void setSendTime(long sendTime)
	{
		this.sendTime = sendTime;
	}

	public synchronized long getCompleteTime()
	{
		return completeTime;
	}

	public synchronized void setCompleteTime(long completeTime)
	{
		this.completeTime = completeTime;
	}

	public synchronized Object getInfo(String key)
	{
		return info.get(key);
	}

	public synchronized void putInfo(String key, Object value)
	{
		info.put(key, value);
	}
}
