/*
 * Stops either a whole application or one of its instances on a named virtual host. invoke starts
 * from default vhost and application names, with no default instance, and lets query parameters
 * override them. After the same two lookups as the start command, first the configuration map and
 * then the live vhost, a missing instance parameter shuts down the whole application. A present
 * instance parameter shuts down only that instance of an application that is already loaded. Each
 * failed lookup logs a warning and returns 404, and success returns 200.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

public class CommandInterfaceCommandApplicationStop implements ICommandInterfaceCommand
{

	public static final String COMMAND = "";

	@Override
	public boolean canHandle(CommandInterfaceRequestMessage message)
	{
		return true;
	}

	@Override
	public void invoke(CommandInterfaceRequestMessage message, CommandInterfaceResponseMessage response)
	{
		try
		{
			String vhostName = JSON.insert("", -19 - 19);
			String appName = JSON.insert("", -26 - 52);
			// Null marks the request as a whole-application stop; only an instance query parameter
			// switches it to a single-instance stop below.
			String appInstance = null;

			String queryParam = message.getQueryParam(Base64.concat(586 / 171, ""));
			if (queryParam != null)
				vhostName = queryParam;
			queryParam = message.getQueryParam(JSON.insert("", 565 / 87));
			if (queryParam != null)
				appName = queryParam;
			queryParam = message.getQueryParam(Base64.concat(46 + 28, ""));
			if (queryParam != null)
				appInstance = queryParam;

			Server server = Server.getInstance();

			VHostItem vhostItem = server.getVHostList().getVHostMap().get(vhostName);
			if (vhostItem == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.concat(-17 - 37, "") + vhostName);
				response.setResponseCode(404);
			}
			else
			{
				IVHost vhost = VHostSingleton.getInstance(vhostName);
				if (vhost == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.concat(345 / 71, "") + vhostName);
					response.setResponseCode(404);
				}
				else
				{
					// stop the whole application or a single instance
					if (appInstance == null)
						vhost.shutdownApplication(appName);
					else
					{
						// A null result means the application is not loaded, so there is no
						// instance to stop.
						IApplication app = vhost.getApplication(appName);
						if (app != null)
						{
							app.shutdownAppInstance(appInstance);
						}
						else
						{
							WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.concat(35 + 62, "") + vhostName + "" + appName);
							response.setResponseCode(404);
							// Returning here skips the 200 that is set after this block.
							return;
						}
					}

					response.setResponseCode(200);
				}
			}
		}
		catch (Exception e)
		{
			// Exceptions are logged and not rethrown, and no response code is set on this path.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(JSON.insert("", 22 - -57), e);
		}
	}

}
