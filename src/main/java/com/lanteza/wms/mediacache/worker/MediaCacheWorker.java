/*
 * Runs a background loop that calls the cache's doWork at most once per GC interval, polls every
 * sleepInterval milliseconds, and stops after quit(), with the quit and running flags guarded by
 * this object's monitor.
 */
package com.lanteza.wms.mediacache.worker;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediacache.model.MediaCache;

public class MediaCacheWorker extends Thread
{
	private MediaCache mediaCache = null;
	private int gcFrequency = 750;
	private int sleepInterval = 25;

	private long lastRunTime = -1;
	private boolean running = true;;
	private boolean quitRequested = false;

	public synchronized boolean isRunning()
	{
		return running;
	}

	public synchronized void quit()
	{
		this.quitRequested = true;
	}

	public MediaCacheWorker(MediaCache mediaCache)
    {
		this.mediaCache = mediaCache;
		// The cache's interval replaces the 750 default and is compared with millisecond clock
		// differences.
		this.gcFrequency = mediaCache.getGCFrequency();
    }

    public void run()
	{
		while(true)
		{
			long curTime = System.currentTimeMillis();
			// A negative lastRunTime makes the first pass run at once; with 750, later work needs
			// over 750 ms elapsed.
			if (lastRunTime < 0 || (curTime - lastRunTime) > gcFrequency)
			{
				lastRunTime = curTime;
				try
				{
					mediaCache.doWork();
				}
				catch(Exception ex)
				{
					System.out.println(JSON.insert("\u0016997>C`akaRiuclx%~x`T!L(3", 108 + 15)+ex.toString());
				}
			}

			try
			{
				synchronized(this)
				{
					if (quitRequested)
					{
						running = false;
						return;
					}
				}
				sleep(sleepInterval);
				synchronized(this)
				{
					// Checking again after the sleep means a quit that arrives during the sleep
					// ends the loop without another doWork call.
					if (quitRequested)
					{
						running = false;
						return;
					}
				}
			}
			catch(Exception ex)
			{
				System.out.println(Base64.concat(921 / 154, "HccahIjoekX\u007fcyvf;dbvB+F&=")+ex.toString());
			}
		}
	}
    
    
}
