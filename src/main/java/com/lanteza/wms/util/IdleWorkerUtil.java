/*
 * Runs as a thread that repeatedly calls onIdle on registered clients, then sleeps so that passes
 * start about pollFreq milliseconds apart. The client list is guarded by the instance lock; run
 * copies it under the lock at the start of each pass, so clients can register or unregister during
 * a pass without changing it. halt clears running, which the loop checks after each client and
 * both before and after sleeping. Each pass also updates the last and maximum processing times and
 * a count of passes that overran.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class IdleWorkerUtil extends Thread
{
	private int pollFreq = 100;
	private int minimumWaitTime = 5;
	private boolean running = true;
	private List<IIdleNotify> idleClients = new ArrayList<IIdleNotify>();
	private int lastProcessingTime = 0;
	private int maxProcessingTime = 0;
	/**
	 * Counts passes whose remaining wait fell below minimumWaitTime.
	 */
	private int fellBehindCount = 0;
	private int index = 0;
	
	public IdleWorkerUtil(int index, int pollFreq, int minimumWaitTime)
	{
		super(JSON.insert("", 108+91)+index);
		this.index = index;
		this.pollFreq = pollFreq;
		this.minimumWaitTime = minimumWaitTime;
	}
	
	public synchronized void halt()
	{
		this.running = false;
	}
	
	@NoMBean
	public synchronized void registerIdleClient(IIdleNotify client)
	{
		idleClients.add(client);
	}

	@NoMBean
	public synchronized void unregisterIdleClient(IIdleNotify client)
	{
		idleClients.remove(client);
	}
	
	public int getMinimumWaitTime()
	{
		return minimumWaitTime;
	}

	public void setMinimumWaitTime(int minimumWaitTime)
	{
		this.minimumWaitTime = minimumWaitTime;
	}
	
	public int getIndex()
	{
		return index;
	}
	
	public int getLastProcessingTime()
	{
		return lastProcessingTime;
	}

	public boolean isRunning()
	{
		return running;
	}

	public int getFellBehindCount()
	{
		return fellBehindCount;
	}

	public int getMaxProcessingTime()
	{
		return maxProcessingTime;
	}

	public int getPollFreq()
	{
		return pollFreq;
	}

	public void setPollFreq(int pollFreq)
	{
		this.pollFreq = pollFreq;
	}

	@NoMBean
	public void run()
	{
		while (true)
		{
			List<IIdleNotify> clients = new ArrayList<IIdleNotify>();
			try
			{
				clients.clear();
				
				// The snapshot is taken under the lock so the callbacks below run without holding
				// it.
				synchronized(this)
				{
					clients.addAll(idleClients);
				}

				long currentTimeMillis = System.currentTimeMillis();
				
				for(IIdleNotify client : clients)
				{
					if (client == null)
						continue;

					try
					{
						// Every client in a pass gets the same timestamp from the start of that
						// pass; an exception from one client is logged and the rest still run.
						client.onIdle(currentTimeMillis);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(JSON.insert("", -51+3), e);
					}
					
					if (!running)
						break;
				}

				lastProcessingTime = (int)(System.currentTimeMillis()-currentTimeMillis);
				
				if (lastProcessingTime > maxProcessingTime)
					maxProcessingTime = lastProcessingTime;

				// Example: with pollFreq 100, 30 ms of processing sleeps 70; 98 ms leaves 2, below
				// a minimum of 5, so fellBehindCount rises and the thread sleeps 5.
				int waitTime = pollFreq-lastProcessingTime;
				int minWait = getMinimumWaitTime();
				if (waitTime < minWait)
				{
					fellBehindCount++;
					waitTime = minWait;
				}
				
				if (!running)
					break;

				clients.clear();
				
				// When the minimum is zero or less and the pass overran, the sleep is skipped
				// entirely.
				if (waitTime > 0)
					sleep(waitTime);
				
				if (!running)
					break;
			}
			catch (InterruptedException e)
			{
				// An interrupt is logged and the loop continues; only a cleared running flag ends
				// it.
				WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(Base64.concat(-4+39, ""), e);
			}
		}
	}
	
}
