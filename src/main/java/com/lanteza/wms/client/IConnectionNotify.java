package com.lanteza.wms.client;

import java.util.Date;

public interface IConnectionNotify
{
	/**
	 * Each callback gets the counter, the session's holder, and the session's start time and
	 * unique timestamp.
	 */
	public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, Date sessionStartTime, long uniqueTimeStamp);

	public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, int reason, Date sessionStartTime, long uniqueTimeStamp);

	public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, boolean isNormalShutdown, Date sessionStartTime, long uniqueTimeStamp);
}
