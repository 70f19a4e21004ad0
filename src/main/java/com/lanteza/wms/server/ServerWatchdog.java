/*
 * Runs a background thread that calls doWatchdog on the server, then sleeps interval milliseconds,
 * repeating until halt clears the running flag. halt and the loop's check both synchronize on this
 * thread object, and the flag is read only after each sleep, so a stop takes effect once the
 * current sleep ends. An interrupt during sleep is caught and the loop goes round again without
 * reading the flag, so interrupting alone does not end the thread.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostWatchdog;

public class ServerWatchdog extends Thread
{
	private int interval = 500;
	private boolean running = true;
	private IServer server = null;
	private boolean debugLogging = false;
	
	/**
	 * interval is passed to Thread.sleep in milliseconds and must not be negative, or sleep throws
	 * an exception that the loop does not catch.
	 */
	public ServerWatchdog(IServer server, int interval)
	{
		super(JSON.insert("", -29-(-12)));
		this.server = server;
		this.interval = interval;
	}

	public synchronized void halt()
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.insert("", 35*19));
		running = false;
	}
	
	@Override
	public void run()
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.insert("", 101+4));
		
		while (true)
		{
			
			
			try
			{
				if (debugLogging)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.insert("", 57-54)+server);
				
				// A null server skips the call but the loop keeps sleeping; a non-null server must
				// be a Server, or the cast throws and ends the thread.
				if (server != null)
					((Server)server).doWatchdog();
				
				if (debugLogging)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.insert("", 480/83)+interval);
				Thread.sleep(interval);
				
				if (debugLogging)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.concat(11-(-15),"")+running);
				
				synchronized (this) {if (!running) break;}
			}
			catch (InterruptedException e)
			{
				if (debugLogging)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).error(JSON.insert("", -62-22), e);
			}
		}
		
		if (debugLogging)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.insert("", 47-37));
	}
}
