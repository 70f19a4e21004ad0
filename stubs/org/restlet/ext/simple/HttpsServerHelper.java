// Stand-in written for this project: small replacement of the REST framework class used by the REST admin code.
package org.restlet.ext.simple;

import org.restlet.Server;

// marks the HTTP connector as registered; the sockets are served by org.restlet.Server itself
public class HttpsServerHelper
{
	private final Server server;

	public HttpsServerHelper(Server server)
	{
		this.server = server;
	}

	public Server getHelped()
	{
		return server;
	}
}
