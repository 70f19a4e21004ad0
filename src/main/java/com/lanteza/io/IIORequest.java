package com.lanteza.io;

/*
 * A request run by the IOScheduler; state 0 idle, 1 queued, 2 running.
 */
public interface IIORequest
{
	public static final int STATE_IDLE = 0;
	public static final int STATE_QUEUED = 1;
	public static final int STATE_RUNNING = 2;

	public int getState();

	/**
	 * In IORequest, setting STATE_IDLE is what wakes the waiting callers.
	 */
	public void setState(int state);
}
