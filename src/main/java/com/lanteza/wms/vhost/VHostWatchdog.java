/*
 * Runs a host's watchdog pass on a dedicated worker thread at a fixed interval until halted. Each
 * loop calls doWatchdog, sleeps, then checks the running flag under this object's lock, which halt
 * clears under the same lock.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Virtual Host specific watchdog
 *
 */
public class VHostWatchdog extends VHostWorkerThread
{
	private VHost vhost = null;
	private int intervalMillis = 1000;
	private boolean running = true;
	private boolean debug = false;
	/**
	 * Incremented once per loop before doWatchdog, so passes that throw still count.
	 */
	private long runCount = 0;
	
	public VHostWatchdog(VHost vhost, int intervalMillis)
	{
		super(vhost);
		this.vhost = vhost;
		this.intervalMillis = intervalMillis;
	}

	public synchronized void halt()
	{
		if (debug) WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.concat(43 + 102, ""));

		running = false;
	}
	
	public long getRunCount()
	{
		return runCount;
	}

	@Override
	public void run()
	{
		if (debug) WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.concat(140 / 36, ""));

		while(true)
		{
			// Exceptions from a pass are swallowed so one failure does not stop later passes.
			try
			{
				if (debug) WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.concat(40 - -22, "") + vhost);
				runCount++;
				if (vhost != null)
					vhost.doWatchdog();
			}
			catch(Exception e)
			{
				if (debug) WMSLoggerFactory.getLogger(VHostWatchdog.class).error(Base64.concat(37 + 113, ""), e);
			}
			try
			{
				if (debug) WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.concat(19 * 57, "") + intervalMillis);
				// An interrupt only cuts the sleep short. The loop ends only at the running check
				// after halt, so with an interval of 1000 a halt can take about a second plus one
				// pass to take effect.
				Thread.sleep(intervalMillis);
			}
			catch(InterruptedException e)
			{
			}
			if (debug) WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.concat(-38 - -34, "") + running);
			synchronized(this)
			{
				if (!running)
					break;
			}
		}
		
		if (debug) WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.insert("", 33 + 66));
	}
}
