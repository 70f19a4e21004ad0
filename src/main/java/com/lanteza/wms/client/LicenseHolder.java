package com.lanteza.wms.client;

/**
 * One user's slot in a license counter: records whether it was counted (grabbed) and accepted.
 */
public class LicenseHolder
{
	private boolean grabbed = false;
	private boolean accepted = false;

	/**
	 * A new holder starts uncounted and not valid.
	 */
	public LicenseHolder()
	{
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
		// Reading and clearing under one lock means a license is released only once. isValid is
		// false afterwards.
		boolean[] ret = new boolean[] {grabbed, accepted};
		grabbed = false;
		accepted = false;
		return ret;
	}

	// true while the holder has an accepted license
	public synchronized boolean isValid()
	{
		return grabbed && accepted;
	}
}
