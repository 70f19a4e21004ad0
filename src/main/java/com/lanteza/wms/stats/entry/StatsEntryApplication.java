/*
 * Holds one application's statistics, keyed by vhost and applicationName, in ten int slots of the
 * inherited data array. Slot 0 is bandwidth in and slot 1 is bandwidth out. Slots 2 to 9 hold
 * per-protocol connection counts, in the order RTMP, RTSP, SanJose, Cupertino, Smooth, WebRTC,
 * WebM, MPEGDash. JsonAutoDetect with NONE turns off Jackson's automatic detection, so these
 * getters are not picked up as JSON properties.
 */
package com.lanteza.wms.stats.entry;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

@JsonAutoDetect(JsonMethod.NONE)
public class StatsEntryApplication extends StatsEntry
{
	protected String vhost = null;
	protected String applicationName = null;
	
	public StatsEntryApplication()
	{
		// The array length fixes the slot count at 10, so the highest accessor index is 9 and any
		// new counter needs a larger array.
		data = new int[10];
		for(int i=0;i<10;i++)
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

	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}
	
	public String getApplicationName()
	{
		return applicationName;
	}
	
	public void setRTMPConnectionCount(int rtmpConnectionCount)
	{
		data[2] = rtmpConnectionCount;
	}
	
	public int getRTMPConnectionCount()
	{
		return data[2];
	}

	public void setRTSPConnectionCount(int rtspConnectionCount)
	{
		data[3] = rtspConnectionCount;
	}
	
	public int getRTSPConnectionCount()
	{
		return data[3];
	}
	
	public void setSanJoseConnectionCount(int sanJoseConnectionCount)
	{
		data[4] = sanJoseConnectionCount;
	}
	
	public int getSanJoseConnectionCount()
	{
		return data[4];
	}
	
	public void setCupertinoConnectionCount(int cupertinoConnectionCount)
	{
		data[5] = cupertinoConnectionCount;
	}
	
	public int getCupertinoConnectionCount()
	{
		return data[5];
	}

	public void setSmoothConnectionCount(int smoothConnectionCount)
	{
		data[6] = smoothConnectionCount;
	}
	
	public int getSmoothConnectionCount()
	{
		return data[6];
	}

	public void setWebRTCConnectionCount(int value)
	{
		data[7] = value;
	}
	
	public int getWebRTCConnectionCount()
	{
		return data[7];
	}

	public void setWebMConnectionCount(int value)
	{
		data[8] = value;
	}
	
	public int getWebMConnectionCount()
	{
		return data[8];
	}

	public void setMPEGDashConnectionCount(int value)
	{
		data[9] = value;
	}
	
	/**
	 * Reads slot 9, the value written by setMPEGDashConnectionCount.
	 */
	public int getMPEGDashCConnectionCount()
	{
		return data[9];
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
	
	@Override
	public String toString()
	{
		// Starts with the inherited dateTime, then appends each value after a looked-up label, in
		// pairs: bandwidth in/out, RTMP/RTSP, SanJose/Cupertino, Smooth/WebRTC, WebM/MPEGDash. The
		// vhost and application name are not included.
		StringBuilder sb = new StringBuilder(Severity.indexOf(0x23*0x27, "")+dateTime);
		sb.append(Severity.indexOf(0x72+0x21, "")+getBandwidthIn()+Utils.concat("",502/0x4c)+getBandwidthOut());
		sb.append(Severity.indexOf(0x3f*0x2b, "")+getRTMPConnectionCount()+Utils.concat("",0x5f+0xa)+getRTSPConnectionCount());
		sb.append(Severity.indexOf(59-0x3a, "")+getSanJoseConnectionCount()+Utils.concat("",1+0x1c)+getCupertinoConnectionCount());
		sb.append(Utils.concat("",0x2b*0x35)+getSmoothConnectionCount()+Severity.indexOf(0x284/0xab, "")+getWebRTCConnectionCount()); 
		sb.append(Utils.concat("",0x23*0x1f)+getWebMConnectionCount()+Severity.indexOf(-57-34, "")+getMPEGDashCConnectionCount()); 
		return sb.toString();
	}

}
