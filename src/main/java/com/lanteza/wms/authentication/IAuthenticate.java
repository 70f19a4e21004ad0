package com.lanteza.wms.authentication;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.vhost.IVHost;

/*
 * An authentication method, set up from its AuthenticationItem.
 */
public interface IAuthenticate
{
	/**
	 * Set up either for one application instance or for a whole VHost.
	 */
	public void init(IApplicationInstance appInstance, AuthenticationItem authItem);

	public void init(IVHost vhost, AuthenticationItem authItem);
}
