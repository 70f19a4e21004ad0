// Stand-in written for this project: small replacement of the REST framework class used by the REST admin code.
package org.restlet.data;

public class Protocol
{
	public static final Protocol HTTP = new Protocol("http");
	public static final Protocol HTTPS = new Protocol("https");

	private final String schemeName;

	public Protocol(String schemeName)
	{
		this.schemeName = schemeName;
	}

	public String getSchemeName()
	{
		return schemeName;
	}

	public String toString()
	{
		return schemeName.toUpperCase();
	}
}
