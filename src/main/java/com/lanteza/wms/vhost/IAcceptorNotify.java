package com.lanteza.wms.vhost;

import java.util.Map;

/**
 * Listener told when a host port's acceptor is created or destroyed; objects is a raw Map passed
 * with each call.
 */
public interface IAcceptorNotify
{
	public void onAcceptorCreate(HostPort hostPort, Map objects);

	public void onAcceptorDestroy(HostPort hostPort, Map objects);
}
