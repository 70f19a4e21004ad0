package com.lanteza.wms.client;

/**
 * One session's slot in the connection counters: records whether it was counted (grabbed) and accepted,
 * so that its release is counted once.
 */
public class ConnectionHolder
{
	private IClient client = null;
	private int connectionType = 0;
	private boolean grabbed = false;
	private boolean accepted = false;

	public ConnectionHolder(IClient client)
	{
		this.client = client;
	}

	public IClient getClient()
	{
		return client;
	}

	public int getConnectionType()
	{
		return connectionType;
	}

	public void setConnectionType(int connectionType)
	{
		this.connectionType = connectionType;
	}

	// returns false if this holder was already counted
	public synchronized boolean grabConnection(boolean isAccept)
	{
		if (grabbed)
			return false;
		grabbed = true;
		accepted = isAccept;
		return true;
	}

	// returns {was counted, was accepted} and frees the slot
	public synchronized boolean[] releaseConnection()
	{
		// Reading and clearing under one lock means two concurrent releases cannot both see
		// grabbed as true.
		boolean[] ret = new boolean[] {grabbed, accepted};
		grabbed = false;
		accepted = false;
		return ret;
	}
}
