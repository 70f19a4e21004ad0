/*
 * Keeps a running byte total of outstanding requests, checked against a fixed maximum. Callers
 * reserve space with incPendingRequestSizeIfOK, which refuses an amount that would push the total
 * past the maximum, or with incPendingRequestSize, which always adds. They release it with
 * decPendingRequestSize when the work finishes. Every read and write of the total goes through
 * lock.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaCachePendingRequestTracker
{
    /**
     * Default of 200 MiB, which the only constructor always replaces.
     */
    private long maxSize = 200*1024*1024L;
	private Object lock = new Object();

	private long pendingSize = 0;
	
	private boolean debugLog = false;
	private String contextStr = Base64.concat(53+70, "");
	
	private long lastLogTime = -1;
	
	public MediaCachePendingRequestTracker(long maxSize)
	{
        this.maxSize = maxSize; 
	}
	
	/**
	 * Check and add run under one lock, so two callers cannot both pass the limit; with max 100
	 * and pending 80, adding 20 succeeds (total 100), while adding 21 is refused and leaves the
	 * total unchanged.
	 */
	public boolean incPendingRequestSizeIfOK(long newPendingDataSize)
	{
		boolean canAdd = false;
		
		synchronized (lock)
		{
			// only add if the total stays within the max pending size
			if ((this.pendingSize+newPendingDataSize)<=maxSize)
			{
				this.pendingSize += newPendingDataSize;
				canAdd = true;
			}
		}
		
		return canAdd;
	}
	
	public long incPendingRequestSize(long newPendingDataSize)
	{
		long noteSize = 0;
		synchronized (lock)
		{
			// The add is unconditional, so the total may exceed maxSize; the returned value is the
			// total after the add.
			this.pendingSize += newPendingDataSize;
			noteSize = this.pendingSize;
		}
		
		return noteSize;
	}
	
	public long decPendingRequestSize(long completedDataSize)
	{
		boolean doLog = false;
		long noteSize = 0;
		
		long now = -1;
		// The clock is read only when debug logging is on, and outside the lock.
		if (debugLog)
			now = System.currentTimeMillis();
		
		synchronized (lock)
		{
			this.pendingSize -= completedDataSize;
			noteSize = this.pendingSize;
			
			if (now>0)
			{
				// Logging happens on the first call and then at most once per 5000 ms.
				if (this.lastLogTime<0 || ((now-this.lastLogTime)>5000L)) 
				{
					doLog = true;
					this.lastLogTime = now;
				}
			}
		}
		
		if (doLog)
		{
			// The percentage uses integer division: 50 pending of 200 gives 25. A maxSize of 0
			// would throw ArithmeticException here.
			WMSLoggerFactory.getLogger(null).info(JSON.insert("", 59*39)+contextStr+JSON.insert("", 405/110)+noteSize+Base64.concat(91-57, "")+maxSize+Base64.concat(386/72, "")+((100*noteSize)/maxSize)+"");
		}
		
		return noteSize;
	}

	public long getPendingRequestSize()
	{
		long noteSize = 0;
		
		synchronized (lock)
		{
			noteSize = this.pendingSize;
		}
		
		return noteSize;
	}

	public long getMaxSize()
	{
		return maxSize;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}
	
	public String getContextStr()
	{
		return contextStr;
	}
	
	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}
}
