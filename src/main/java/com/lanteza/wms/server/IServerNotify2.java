package com.lanteza.wms.server;

/**
 * Adds a callback for when the server configuration has been loaded.
 */
public interface IServerNotify2 extends IServerNotify
{
	public void onServerConfigLoaded(IServer server);
}
