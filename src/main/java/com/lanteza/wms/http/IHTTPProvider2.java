package com.lanteza.wms.http;

/*
 * HTTP provider that picks its requests by path filters and may ask for authentication.
 */
public interface IHTTPProvider2 extends IHTTPProvider
{
	public void init();

	/**
	 * Tells whether a request path falls under this provider's request filters.
	 */
	public boolean canHandle(String path);

	public void setRequestFilters(String filters);

	public String getRequestFilters();

	public String getAuthenticationMethod();

	public void setAuthenticationMethod(String authenticationMethod);
}
