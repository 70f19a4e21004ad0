// Stand-in written for this project: small replacement of the REST framework class used by the REST admin code.
package org.restlet.ext.httpclient;

// marks the HTTP client connector as registered; calls are made by ClientResource itself
public class HttpClientHelper
{
	private final Object client;

	public HttpClientHelper(Object client)
	{
		this.client = client;
	}

	public Object getHelped()
	{
		return client;
	}
}
