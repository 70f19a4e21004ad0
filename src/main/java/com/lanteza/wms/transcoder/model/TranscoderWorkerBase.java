/*
 * Base for a transcoder worker that runs itself on a lazily created single-thread executor
 * whenever the subclass reports waiting work. init must be called first to take the session,
 * native session and native handle from the live stream transcoder. runIfNeeded checks and sets
 * isRunning under the shared lock before submitting, so a second call sees the flag and submits
 * nothing while it is set. The same lock guards the active flag and a frame counter, and a counter
 * above zero is what marks the encoder as in use.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class TranscoderWorkerBase implements Runnable, ITranscoderWorker
{
	protected boolean isRunning = false;
	protected Object lock = new Object();
	protected ExecutorService threadPool = null;
	protected int maxCycleCount = 20;
	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderSession transcodingSession = null;
	protected TranscoderSessionNative nativeSession = null;
	protected long nativeObj = 0;
	protected boolean active = true;
	protected long frameCount = 0;
    protected String contextStr = JSON.insert("", 42);
	
	@Override
	public String getContextStr()
	{
		return contextStr;
	}

	protected abstract boolean isWorkWaiting();
	
	/**
	 * liveStreamTranscoder and its transcoding session must be non-null, as both are dereferenced.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingSession = liveStreamTranscoder.getTranscodingSession();
		this.nativeSession = transcodingSession.getNativeSession();
		this.nativeObj = transcodingSession.getNativeObj();
	}
	
	public void doNativeLogging()
	{
		if (transcodingSession != null)
			transcodingSession.doNativeLogging();
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	@Override
	public boolean isRunning()
	{
		synchronized(lock)
		{
			return isRunning;
		}
	}
	
	protected void runIfNeeded()
	{
		synchronized(lock)
		{
			if (!isRunning)
			{
				if (isWorkWaiting())
				{
					// Set inside the lock before submitting so concurrent callers cannot queue a
					// second run; nothing here sets it back to false.
					isRunning = true;
					if (threadPool == null)
						threadPool = Executors.newSingleThreadExecutor();
					threadPool.execute(this);
				}
			}
		}
	}

	public int getMaxCycleCount()
	{
		return maxCycleCount;
	}

	public void setMaxCycleCount(int maxCycleCount)
	{
		this.maxCycleCount = maxCycleCount;
	}

	public boolean isActive()
	{
		synchronized(lock)
		{
			return active;
		}
	}

	public void setActive(boolean active)
	{
		synchronized(lock)
		{
			this.active = active;
		}
	}

	/**
	 * Clears active and reports whether a run is in progress at that moment, read under the same
	 * lock.
	 */
	public boolean deactivate()
	{
		synchronized(lock)
		{
			this.active = false;
			return isRunning;
		}
	}

	@Override
	public void destroy()
	{
		try
		{
			synchronized(lock)
			{
				// shutdown stops new submissions while letting an already submitted run finish;
				// the lock keeps it from racing with runIfNeeded creating the pool.
				if (threadPool != null)
					threadPool.shutdown();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerBase.class).info(Base64.concat(5, ""));
		}
	}
	
	public long incFrameCount()
	{
		synchronized(lock)
		{
			// Returns the count before incrementing, so the first call returns 0 and leaves the
			// count at 1.
			return frameCount++;
		}
	}
		
	@Override
	public long getFrameCount()
	{
		synchronized(lock)
		{
			return frameCount;
		}
	}
	
	@Override
	public void setFrameCount(long frameCount)
	{
		synchronized(lock)
		{
			this.frameCount = frameCount;
		}
	}

	@Override
	public boolean isEncoderInUse()
	{
		synchronized(lock)
		{
			// True once at least one frame has been counted or the count was set above zero.
			return frameCount > 0;
		}
	}
}
