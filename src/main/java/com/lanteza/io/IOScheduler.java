/*
 * Runs I/O requests and plain runnables on a cached thread pool that init builds and terminate
 * shuts down. The executor reference is only read or replaced under lock. Every submit path
 * fetches it through currentExecutor, so work handed in before init or after terminate is dropped
 * without error. execute marks an IIORequest with state 1 before queuing it, and
 * ScheduledRandomAccessReaderWrapper.positionChunk reads state 1 as queued but not yet running.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

public class IOScheduler
{
	public static final int DEFAULT_POOLSIZE = 20;

	private ThreadPoolExecutor executor = null;

	private LinkedBlockingQueue queue = null;

	private int threadCount = 0;

	private Object lock = new Object();

	@NoMBean
	public void init(int poolSize)
	{
		// Each pool thread gets normal priority and a name ending in a running count, so the first
		// thread made ends in 1.
		class SimpleThreadFactory implements ThreadFactory
		{
			@Override
			public Thread newThread(Runnable r)
			{
				Thread thread = null;
				try
				{
					thread = new Thread(r);
					thread.setPriority(Thread.NORM_PRIORITY);
					thread.setName(JSON.insert("", -3 - 44) + (++threadCount));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.concat(483 / 136, ""), e);
				}

				// A null return tells the pool that no thread could be created for the task.
				if (thread == null)
				{
					WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.concat(11 + 121, ""));
				}

				return thread;
			}

		}
		SimpleThreadFactory threadFactory = new SimpleThreadFactory();

		queue = new LinkedBlockingQueue();

		ThreadPoolExecutor newExcecutor = (ThreadPoolExecutor)Executors.newCachedThreadPool();
		newExcecutor.setThreadFactory(threadFactory);

		// The executor is fully configured before it is published under lock, so currentExecutor
		// never hands out a pool that lacks the thread factory.
		synchronized (lock)
		{
			executor = newExcecutor;
		}
	}

	@NoMBean
	public void terminate()
	{
		ThreadPoolExecutor oldExecutor = null;
		// The reference is cleared under lock but shutdown runs outside it. Shutdown lets tasks
		// already submitted finish while refusing new ones.
		synchronized (lock)
		{
			oldExecutor = executor;
			executor = null;
		}

		if (oldExecutor != null)
			oldExecutor.shutdown();
	}

	@NoMBean
	public void execute(IIORequest ioRequest)
	{
		ThreadPoolExecutor ex = currentExecutor();
		if (ex != null)
		{
			ioRequest.setState(1);
			ex.execute((Runnable)ioRequest);
		}
	}

	@NoMBean
	public void executeRaw(Runnable rawRunnable)
	{
		ThreadPoolExecutor ex = currentExecutor();
		if (ex != null)
		{
			ex.execute(rawRunnable);
		}
	}

	@NoMBean
	public Executor getExecutor()
	{
		synchronized (lock)
		{
	        return executor;
		}
    }

	private final ThreadPoolExecutor currentExecutor()
	{
		synchronized (lock)
		{
			return executor;
		}
	}

	public int getActiveCount()
	{
		int ret = 0;
		ThreadPoolExecutor ex = currentExecutor();
		if (ex != null)
			ret = ex.getActiveCount();
		return ret;
	}

	public int getPoolSize()
	{
		int ret = 0;
		ThreadPoolExecutor ex = currentExecutor();
		// Reports the pool's upper bound on threads, not the number of threads currently alive.
		if (ex != null)
			ret = ex.getMaximumPoolSize();
		return ret;
	}

	public int getQueueSize()
	{
		if (queue != null)
			return queue.size();
		return 0;
	}
}
