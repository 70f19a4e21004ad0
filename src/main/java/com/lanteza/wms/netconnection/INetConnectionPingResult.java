package com.lanteza.wms.netconnection;

/*
 * Answer (or time out) of a ping sent on a NetConnection.
 */
public interface INetConnectionPingResult
{
	/**
	 * sendTime is in milliseconds; pingCmd is the value sent in the ping event.
	 */
	public void onResult(INetConnection netConnection, long sendTime, int pingCmd, boolean isTimeout);
}
