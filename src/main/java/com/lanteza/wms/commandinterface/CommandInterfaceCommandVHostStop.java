/*
 * Stops a named virtual host on request. The name comes from a query parameter, and without it the
 * reply is 400. A running vhost that is present in the configured map is stopped. A running vhost
 * missing from the map gets 404. A vhost that is not running is left alone but still answered with
 * 200, so repeating the command does no harm. Exceptions are logged and answered with 500.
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

public class CommandInterfaceCommandVHostStop implements ICommandInterfaceCommand {
	public static final String COMMAND = "";
	@Override
	public void invoke(CommandInterfaceRequestMessage commandRequestMessage, CommandInterfaceResponseMessage commandResponseMessage) {
		try {
			Server server = Server.getInstance();
			String vhostName = commandRequestMessage.getQueryParam(Base64.concat(-66 - -12, ""));
			if (vhostName == null) {
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(JSON.insert("", 978 / 187));				commandResponseMessage.setResponseCode(400);
				return;
			}
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).info(Base64.concat(55 * 57, "") + vhostName);
			// The map check runs only for a running vhost, so an unknown name that is not running
			// gets 200 rather than 404.
			if (server.isVHostRunning(vhostName)) {
				if (server.getVHostList().getVHostMap().get(vhostName) == null) {
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(Base64.concat(19 * 33, "") + vhostName);					commandResponseMessage.setResponseCode(404);
					return;
				}
				server.stopVHost(vhostName);
			}
			commandResponseMessage.setResponseCode(200);
		}
		catch (Exception ex) {
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(JSON.insert("", -51 - 46), ex);
			commandResponseMessage.setResponseCode(500);
		}
	}
	/**
	 * Accepts every request regardless of its content.
	 */
	@Override
	public boolean canHandle(CommandInterfaceRequestMessage commandRequestMessage) {
		return true;
	} }
