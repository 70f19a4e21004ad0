/*
 * Holds machine-wide resource usage in three slots of the inherited data array: CPU in slot 0,
 * memory in slot 1 and disk in slot 2. The dateTime constructor passes the time to StatsEntry
 * before the slots are set up.
 */
package com.lanteza.wms.stats.entry;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import org.joda.time.DateTime;

public class StatsEntryMachine extends StatsEntry
{
	/**
	 * Both constructors call this after the superclass constructor, so data always ends up as a
	 * fresh three-slot array of zeros.
	 */
	private final void initData()
	{
		data = new int[3];
		for(int i=0;i<3;i++)
			data[i] = 0;
	}
	
	public StatsEntryMachine()
	{
		initData();
	}

	public StatsEntryMachine(DateTime dateTime)
	{
		super(dateTime);
		initData();
	}

	public void setCPUUsage(int cpuUsage)
	{
		data[0] = cpuUsage;
	}
	
	public int getCPUUsage()
	{
		return data[0];
	}

	public void setMemoryUsage(int memoryUsage)
	{
		data[1] = memoryUsage;
	}
	
	public int getMemoryUsage()
	{
		return data[1];
	}

	public void setDiskUsage(int diskUsage)
	{
		data[2] = diskUsage;
	}
	
	public int getDiskUsage()
	{
		return data[2];
	}
	
	@Override
	public String toString()
	{
		// Prints dateTime, then CPU, memory and disk, each after a looked-up label.
		StringBuilder sb = new StringBuilder(Utils.concat("",48 - -5)+dateTime);
		sb.append(Utils.concat("",0x66-0x5d)+getCPUUsage()+Severity.indexOf(9*0x27, "")+getMemoryUsage()+Utils.concat("",25*0x21)+getDiskUsage());
		return sb.toString();
	}

}
