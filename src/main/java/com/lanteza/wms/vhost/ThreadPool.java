/*
 * Wraps a fixed-size executor whose worker threads are VHostWorkerThread instances tied to one
 * virtual host. Callers must construct the pool, then call init before execute, getActiveCount or
 * getQueueSize. terminate stops new submissions and shuts the executor down. The running flag and
 * a null executor both make execute a silent no-op, so tasks submitted before init or after
 * terminate are dropped without error.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool {
	private ThreadPoolExecutor executor = null;
	private LinkedBlockingQueue queue = null;
	private IVHost vhost = null;
	private String threadNamePrefix = Base64.concat(57 * 23, "");
	/**
	 * Counter shared by every thread the factory makes. It is incremented per thread and never
	 * reset, so names run prefix1, prefix2 and so on across the pool's life.
	 */
	private int threadCount = 0;
	private boolean running = true;

	public ThreadPool(IVHost vhost, String threadNamePrefix) {
		this.vhost = vhost;
		this.threadNamePrefix = threadNamePrefix;
	}

	@NoMBean
	public void init(int threadpoolSize) {
		int keepAlivTime = 5000;

		class SimpleThreadFactory implements ThreadFactory {
			public Thread newThread(Runnable r) {
				Thread t = null;
				try {
					t = new VHostWorkerThread(r, vhost);
					// NORM_PRIORITY is 5, so this sets priority 10, the highest Java allows.
					t.setPriority(Thread.NORM_PRIORITY + 5);
					t.setName(threadNamePrefix + "" + (++threadCount));
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.concat(77 + 99, ""), e);
				}

				// When the worker thread cannot be built, the factory logs and returns null,
				// leaving the executor to deal with the missing thread.
				if (t == null)
					WMSLoggerFactory.getLogger(ThreadPool.class).error(JSON.insert("", 70 + 40));

				return t;
			}
		}
		// create factory
		ThreadFactory threadFactory = new SimpleThreadFactory();

		queue = new LinkedBlockingQueue();

		// Core and maximum sizes are equal and the queue is unbounded, so the pool never grows
		// beyond threadpoolSize; extra tasks wait in the queue that getQueueSize reports.
		executor = new ThreadPoolExecutorReinit(threadpoolSize, threadpoolSize, keepAlivTime, TimeUnit.MILLISECONDS,
				queue);
		executor.setThreadFactory(threadFactory);
	}

	@NoMBean
	public void terminate() {
		if (executor != null) {
			try {
				// Cleared before shutdown, so execute stops submitting even if shutdown throws.
				running = false;
				executor.shutdown();
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.concat(47 + 80, ""), e);
			}
		}
	}

	@NoMBean
	public void execute(Runnable r) {
		try {
			if (executor != null && running) {
				executor.execute(r);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.concat(947 / 230, ""), e);
		}
	}

	@NoMBean
	public Executor getExecutor() {
		return executor;
	}

	public int getActiveCount() {
		return executor.getActiveCount();
	}

	public int getQueueSize() {
		return queue.size();
	}
}
