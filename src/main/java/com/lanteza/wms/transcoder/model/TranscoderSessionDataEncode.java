package com.lanteza.wms.transcoder.model;

// The data (metadata) output of one transcoder destination.
public class TranscoderSessionDataEncode
{
	protected String name = null;
	protected Object lock = new Object();
	protected boolean setup = false;

	public TranscoderSessionDataEncode(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public Object getLock()
	{
		return lock;
	}

	/**
	 * Replaces the lock that getLock() hands out. Threads already synchronized on the old lock are
	 * not excluded by the new one.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public void setSetup(boolean setup)
	{
		this.setup = setup;
	}
}
