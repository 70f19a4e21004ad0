/*
 * Background thread that calls module.doWork repeatedly, sleeping interval milliseconds (500 by
 * default) between calls, until stopWorker clears the running flag.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class BuyDRMWorker extends Thread
{
	private boolean running = true;
	private int interval = 500;
	private ModuleDRMBuyDRM module = null;
	
	public BuyDRMWorker(ModuleDRMBuyDRM module)
	{
		this.module = module;
	}
	
	public void stopWorker()
	{
		synchronized (this)
		{
			running = false;
		}
	}	
	
	public int getInterval()
	{
		return interval;
	}

	public void setInterval(int interval)
	{
		this.interval = interval;
	}
	
	@Override
	public void run()
	{
		while(true)
		{
			synchronized (this)
			{
				// The flag is checked under the same lock before and after each doWork, so a stop
				// ends the loop after the current call without starting another.
				if (!running)
					break;
			}
						
			try
			{
				module.doWork();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(BuyDRMWorker.class).error(Base64.concat(37 - -36, ""), e);				
			}
			
			synchronized (this)
			{
				if (!running)
					break;
			}
		
			// An interrupted sleep is logged and the loop continues; only stopWorker ends it.
			try{Thread.sleep(interval);}catch(Exception e){WMSLoggerFactory.getLogger(BuyDRMWorker.class).error(JSON.insert("", -8 - 22), e);}	
		}
	}
}
