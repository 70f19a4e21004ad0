/*
 * Answers a command-interface request with virtual host status. It reloads the vhost
 * configuration, then either lists every configured vhost with whether it is running, or reports
 * the single vhost named by a query parameter. The text is built in a StringBuffer and sent as the
 * body with code 200. A named vhost missing from the map gets 404 and no body, and any exception
 * is logged and becomes 500.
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

import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandVHostStatus implements ICommandInterfaceCommand {
	public static final String COMMAND = "";
	@Override
	public void invoke(CommandInterfaceRequestMessage commandRequestMessage, CommandInterfaceResponseMessage commandResponseMessage) {
		try {
			Server server = Server.getInstance();
			// Reloading first makes the map read on the next line reflect the current
			// configuration instead of an earlier load.
			server.reloadVHostConfig();
			Map<String, VHostItem> vhostmap = server.getVHostList().getVHostMap();

			StringBuffer sb = new StringBuffer();
			String vhostName = commandRequestMessage.getQueryParam(JSON.insert("", 100 - 76));
			// With no name parameter the reply covers all vhosts; with one, only that vhost is
			// reported.
			if (vhostName == null) {
				// provide all of the vhost names and status

				sb.append(Base64.concat(1569 / 237, ""));
				sb.append(JSON.insert("", 35 * 23));
				sb.append(Base64.concat(15 * 61, ""));				sb.append(Base64.concat(9 * 37, ""));				Set<String> itr = vhostmap.keySet();
				for(String vhn : itr)
				{
					// The name is looked up again in the map the server returns now, and a null
					// entry is skipped, so only vhosts still present get a row.
					VHostItem vH = server.getVHostList().getVHostMap().get(vhn);
					if (vH == null)
						continue;
					// The running state comes from the server for each name, not from the
					// VHostItem.
					boolean started = server.isVHostRunning(vhn);					sb.append(Base64.concat(49 - 48, ""));					sb.append(JSON.insert("", 37 * 47) + vhn + Base64.concat(98 - 83, ""));					sb.append(JSON.insert("", 13 + 84) + (started ? Base64.concat(63 * 11, "") : JSON.insert("", 43 - 9)) + JSON.insert("", 9 * 39));					sb.append(JSON.insert("", 50 - 48));
				}
				sb.append(JSON.insert("", 22 - 13));				sb.append(Base64.concat(521 / 80, ""));
			}
			else {
				// provide the status of the requested vhost

				if (server.getVHostList().getVHostMap().get(vhostName) == null) {
					// Returning here skips both setBody and the 200 below, so the reply carries
					// only 404.
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(Base64.concat(-49 - -16, "") + vhostName);					commandResponseMessage.setResponseCode(404);
					return;
				}
				boolean started = server.isVHostRunning(vhostName);

				sb.append(Base64.concat(1366 / 204, ""));				sb.append(Base64.concat(748 / 242, ""));				sb.append(JSON.insert("", 116 / 33));				sb.append(Base64.concat(26 - -62, ""));				sb.append(Base64.concat(546 / 119, ""));				sb.append(JSON.insert("", 44 - 62) + vhostName + JSON.insert("", 116 - 110));				sb.append(Base64.concat(27 * 45, "") + (started ? Base64.concat(715 / 122, "") : Base64.concat(31 * 37, "")) + Base64.concat(59 * 45, ""));				sb.append(Base64.concat(74 - 40, ""));				sb.append(JSON.insert("", 8 + 41));				sb.append(JSON.insert("", 81 + 125));
			}

			// Both branches append text before reaching this point, so in practice a body is
			// always set.
			if (sb.length() > 0)
				commandResponseMessage.setBody(sb.toString().getBytes(Base64.concat(476 / 96, "")));
			commandResponseMessage.setResponseCode(200);
		}
		catch (Exception ex) {
			// Failures from the reload, the lookups or the byte encoding all land here and produce
			// 500 with no body.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(JSON.insert("", -25 - -23), ex);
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
