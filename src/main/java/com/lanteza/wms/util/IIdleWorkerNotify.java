package com.lanteza.wms.util;

/*
 * Told when a virtual host's idle worker threads are created and destroyed.
 */
public interface IIdleWorkerNotify
{
	/**
	 * Called after the worker thread has started, and for existing workers when a listener is
	 * added.
	 */
	public void onIdleWorkerCreate(IdleWorkerUtil idleWorkerUtil);

	/**
	 * Called after halt was requested. The thread may still be running.
	 */
	public void onIdleWorkerDestroy(IdleWorkerUtil idleWorkerUtil);
}
