/*
 * Runs a background loop that calls the module's ping when a module has been set, then sleeps for
 * the interval in milliseconds (4000 by default). It repeats until doStop clears the running flag
 * under the shared lock. Any exception, including an interrupt during the sleep, is logged and the
 * loop goes on.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VerimatrixPinger extends Thread
{
	protected boolean running = true;
	protected Object lock = new Object();
	protected ModuleDRMVerimatrix module = null;
	protected int interval = 4000;
	
	public void setInterval(int interval)
	{
		this.interval = interval;
	}

	public void setModule(ModuleDRMVerimatrix module)
	{
		this.module = module;
	}
	
	public void doStop()
	{
		synchronized (lock)
		{
			running = false;
		}
	}

	@Override
	public void run()
	{
		do
		{
			try
			{
				if (module != null)
				{
					module.ping();
				}
				Thread.sleep(interval);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPinger.class).error(JSON.insert("", 61 * 47), e);
			}

			// The stop flag is checked only after the sleep, so a stop takes effect within about
			// one interval.
			synchronized (lock)
			{
				if (!running)
					break;
			}
		}
		while (true);
	}
}
