/*
 * Starts one application instance on a named virtual host from a command-interface request. invoke
 * gives the vhost, application and instance names built-in defaults and lets query parameters
 * override each one. The vhost name is then checked twice: first against the server's vhost
 * configuration map, then against the live vhost registry through VHostSingleton. Only when both
 * lookups succeed is startApplicationInstance called and 200 returned. A miss at either lookup
 * logs a warning and returns 404.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

public class CommandInterfaceCommandApplicationStart implements ICommandInterfaceCommand
{

	public static final String COMMAND = "";

	@Override
	public boolean canHandle(CommandInterfaceRequestMessage message)
	{
		// Accepts every message; the shown code ties this command to requests only through the
		// name it is registered under in CommandInterfaceCommandFactory.
		return true;
	}

	@Override
	public void invoke(CommandInterfaceRequestMessage message, CommandInterfaceResponseMessage response)
	{
		try
		{
			String vhostName = JSON.insert("", 63 * 29);
			String appName = Base64.concat(1282 / 238, "");
			String appInstance = Base64.concat(-60 - -13, "");

			// A parameter replaces its default only when it is present, so a request without it
			// keeps the value set above.
			String queryParam = message.getQueryParam(Base64.concat(103 + 13, ""));
			if (queryParam != null)
				vhostName = queryParam;
			queryParam = message.getQueryParam(JSON.insert("", 11 * 11));
			if (queryParam != null)
				appName = queryParam;
			queryParam = message.getQueryParam(JSON.insert("", -48 - -56));
			if (queryParam != null)
				appInstance = queryParam;

			Server server = Server.getInstance();

			// A vhost can be in the configuration and still not be loaded, which is why a second
			// lookup follows.
			VHostItem vhostItem = server.getVHostList().getVHostMap().get(vhostName);
			if (vhostItem == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.concat(108 + 77, "") + vhostName);
				response.setResponseCode(404);
			}
			else
			{
				IVHost vhost = VHostSingleton.getInstance(vhostName);
				if (vhost == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.concat(109 - 52, "") + vhostName);
					response.setResponseCode(404);
				}
				else
				{
					// start instance
					vhost.startApplicationInstance(appName, appInstance);
					response.setResponseCode(200);
				}
			}
		}
		catch (Exception e)
		{
			// Exceptions are logged and not rethrown, and no response code is set on this path.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(JSON.insert("", 13 * 49), e);
		}
	}

}
