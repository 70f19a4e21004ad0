/*
 * Holds one virtual host's statistics: the vhost name plus three int slots in the inherited data
 * array. Slot 0 is bandwidth in, slot 1 bandwidth out and slot 2 the connection count. Jackson
 * auto-detection is turned off as for the application entry.
 */
package com.lanteza.wms.stats.entry;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

@JsonAutoDetect(JsonMethod.NONE)
public class StatsEntryVHost extends StatsEntry
{
	protected String vhost = null;
	
	public StatsEntryVHost()
	{
		data = new int[3];
		for(int i=0;i<3;i++)
			data[i] = 0;
	}
	
	public void setVHost(String vhost)
	{
		this.vhost = vhost;
	}
	
	public String getVHost()
	{
		return vhost;
	}

	/**
	 * Writes slot 0, which getBandwidthIn reads back.
	 */
	public void setBandWidthIn(int bandwidthIn)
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
		// Prints dateTime, then bandwidth in, bandwidth out and connection count after looked-up
		// labels; the vhost name is not included.
		StringBuilder sb = new StringBuilder(Utils.concat("",15 * 21)+dateTime);
		sb.append(Severity.indexOf(-30 - -40, "")+getBandwidthIn()+Utils.concat("",321/0x41)+getBandwidthOut()+Utils.concat("",73 + 19)+getConnectionCount());
		return sb.toString();
	}

}
