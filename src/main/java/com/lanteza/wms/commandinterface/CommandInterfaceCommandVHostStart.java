/*
 * Starts a virtual host named by a query parameter. A missing name gets 400. If the server already
 * reports the vhost as running, nothing is done and 200 is returned. Otherwise the configuration
 * is reloaded, the name is checked against the configured vhost map (404 if it is absent), and
 * startVHost is called before 200 is returned. Any exception is logged and answered with 500.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostItem;

public class CommandInterfaceCommandVHostStart implements ICommandInterfaceCommand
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
			Server server = Server.getInstance();

			String vhostName = message.getQueryParam(JSON.insert("", 536 / 112));
			if (vhostName == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.concat(47 * 9, ""));
				response.setResponseCode(400);
			}
			else
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).info(Base64.concat(56 + 88, "") + vhostName);

				// A vhost that is already running counts as success, so repeating the command
				// returns 200 again without restarting it.
				if (!server.isVHostRunning(vhostName))
				{
					// Reloading before the lookup lets a vhost added to the configuration after
					// startup be started without restarting the server.
					server.reloadVHostConfig();

					VHostItem vhostItem = server.getVHostList().getVHostMap().get(vhostName);
					if (vhostItem == null)
					{
						WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(JSON.insert("", 385 / 114) + vhostName);
						response.setResponseCode(404);
						// The return skips the 200 set below, leaving 404 as the reply.
						return;
					}
					server.startVHost(vhostName);
				}

				response.setResponseCode(200);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(JSON.insert("", 23 * 15), e);
			response.setResponseCode(500);
		}
	}

}
