// Stand-in written for this project: small replacement of the REST framework class used by the REST admin code.
package org.restlet;

import java.util.concurrent.CopyOnWriteArrayList;

import org.restlet.data.Protocol;
import org.restlet.routing.TemplateRoute;
import org.restlet.routing.VirtualHost;

// a set of servers handing their calls to the default host
public class Component extends Restlet
{
	public class ServerList extends CopyOnWriteArrayList<Server>
	{
		private static final long serialVersionUID = 1L;

		/**
		 * Calls go straight to the default host; Restlet's own component routes them through its
		 * server router by virtual host.
		 */
		public Server add(Protocol protocol, int port)
		{
			Server server = new Server(protocol, port, defaultHost);
			add(server);
			return server;
		}
	}

	private final VirtualHost defaultHost = new VirtualHost(new Context());
	private final ServerList servers = new ServerList();

	public Component()
	{
		super(new Context());
	}

	public ServerList getServers()
	{
		return servers;
	}

	public VirtualHost getDefaultHost()
	{
		return defaultHost;
	}

	public synchronized void start() throws Exception
	{
		for (TemplateRoute route : defaultHost.getRoutes())
		{
			if (route.getNext() != null)
				route.getNext().start();
		}
		for (Server server : servers)
		{
			try
			{
				server.start();
			}
			catch (Exception e)
			{
				for (Server s : servers)
					s.stop();
				throw e;
			}
		}
		super.start();
	}

	public synchronized void stop() throws Exception
	{
		for (Server server : servers)
			server.stop();
		super.stop();
	}
}
