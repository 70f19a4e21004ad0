package com.lanteza.wms.server;

/**
 * Lifecycle callbacks for listeners added through IServer.addServerListener.
 */
public interface IServerNotify
{
	public void onServerCreate(IServer server);

	public void onServerInit(IServer server);

	public void onServerShutdownStart(IServer server);

	public void onServerShutdownComplete(IServer server);
}
