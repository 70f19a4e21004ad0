package com.lanteza.io;

/*
 * Runs its target's IO work on an IO thread; callers wait on this object until the state is back to 0.
 */
public class IORequest implements IIORequest, Runnable
{
	private IIOTarget target = null;
	private int state = STATE_IDLE;

	public IORequest(IIOTarget target)
	{
		this.target = target;
	}

	public synchronized int getState()
	{
		return state;
	}

	public synchronized void setState(int state)
	{
		this.state = state;
		// Only the return to idle wakes waiters, so a woken caller sees finished work.
		if (state == STATE_IDLE)
			notifyAll();
	}

	public void run()
	{
		setState(STATE_RUNNING);
		try
		{
			target.executeIORequest();
		}
		finally
		{
			// This is in finally so that a throwing target still releases the waiters.
			setState(STATE_IDLE);
		}
	}
}
