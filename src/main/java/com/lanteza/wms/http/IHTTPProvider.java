package com.lanteza.wms.http;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

/*
 * Handles HTTP requests on a host port.
 */
public interface IHTTPProvider
{
	/**
	 * Called for each request on a bound host port; the answer is written into resp.
	 */
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp);

	public void setProperties(WMSProperties properties);

	/**
	 * onBind and onUnbind report each host port the provider is attached to or detached from.
	 */
	public void onBind(IVHost vhost, HostPort hostPort);

	public void onUnbind(IVHost vhost, HostPort hostPort);
}
