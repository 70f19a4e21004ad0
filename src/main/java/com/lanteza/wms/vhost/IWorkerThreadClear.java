package com.lanteza.wms.vhost;

/**
 * Hook for worker threads. ThreadPoolExecutorReinit calls reset before each task and clear after
 * it.
 */
public interface IWorkerThreadClear
{
	public void reset();

	public void clear();
}
