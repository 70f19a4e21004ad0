package com.lanteza.wms.util;

/*
 * Called by an idle worker thread every poll period.
 */
public interface IIdleNotify
{
	/**
	 * currentTimeMillis is read once per pass and is shared by every client in that pass.
	 */
	public void onIdle(long currentTimeMillis);
}
