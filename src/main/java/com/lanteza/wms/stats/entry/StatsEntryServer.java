/*
 * Holds server-wide statistics in four slots of the inherited data array. Bandwidth in is slot 0,
 * bandwidth out slot 1, connection count slot 2 and heap memory slot 3. The accessors are written
 * in a different order from the slots, so the index inside each accessor is what counts. Jackson
 * auto-detection is turned off as in the other entry classes.
 */
package com.lanteza.wms.stats.entry;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.joda.time.DateTime;

@JsonAutoDetect(JsonMethod.NONE)
public class StatsEntryServer extends StatsEntry
{
	/**
	 * Runs after any superclass constructor, so each instance gets its own four-slot zeroed array.
	 */
	private final void initData()
	{
		data = new int[4];
		for(int i=0;i<4;i++)
			data[i] = 0;
	}
	
	public StatsEntryServer()
	{
		initData();
	}

	public StatsEntryServer(DateTime dateTime)
	{
		super(dateTime);
		initData();
	}
	
	public void setBandwidthIn(int bandwidthIn)
	{
		data[0] = bandwidthIn;
	}
	
	public int getBandwidthIn()
	{
		return data[0];
	}
	
	public void setBandwidthOut(int bandwidthOut)
	{
		data[1] = bandwidthOut;
	}
	
	public int getBandwidthOut()
	{
		return data[1];
	}
	
	public void setHeapMemory(int heapMemory)
	{
		// Heap memory uses slot 3 even though its accessors come before those for the connection
		// count in slot 2.
		data[3] = heapMemory;
	}
	
	public int getHeapMemory()
	{
		return data[3];
	}
	
	public void setConnectionCount(int connectionCount)
	{
		data[2] = connectionCount;
	}
	
	public int getConnectionCount()
	{
		return data[2];
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(Severity.indexOf(220 / 44, "")+dateTime);
		sb.append(Utils.concat("",54 + 39)+getBandwidthIn()+Severity.indexOf(0x2d*0x3d, "")+getBandwidthOut());
		// Heap memory is printed before the connection count, the reverse of their slot order.
		sb.append(Utils.concat("",17 * 19)+getHeapMemory()+Utils.concat("",17 * 47)+getConnectionCount());
		return sb.toString();
	}

}
