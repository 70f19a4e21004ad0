package com.lanteza.wms.authentication;

import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.vhost.IVHost;

/*
 * Authentication of HTTP provider requests; false when the request may not go on.
 */
public interface IAuthenticateHTTPProvider
{
	/**
	 * Gets the response along with the request, so it can write to the response itself.
	 */
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest request, IHTTPResponse response);
}
