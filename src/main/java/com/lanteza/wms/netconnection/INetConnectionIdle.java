package com.lanteza.wms.netconnection;

import org.apache.mina.common.IoSession;

/*
 * Session events of a NetConnection.
 */
public interface INetConnectionIdle
{
	/**
	 * From NetConnection.doIdle, session is null when connect was never called.
	 */
	public void onIdle(INetConnection netConnection, IoSession session);

	public void onSessionOpened(INetConnection netConnection, IoSession session);

	public void onSessionClosed(INetConnection netConnection, IoSession session);
}
