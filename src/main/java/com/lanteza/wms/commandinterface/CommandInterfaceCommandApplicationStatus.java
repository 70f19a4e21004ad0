/*
 * Builds a status report of virtual hosts and their applications and returns it as the response
 * body. invoke reloads the vhost configuration and writes fixed opening text. It then calls
 * appendVHostStatus for every configured vhost, or only for the requested one. That method writes
 * the vhost's running flag and, when the vhost is loaded, calls appendApplicationStatus for each
 * application folder or for the single requested application. Each level writes its opening text,
 * then its fields, then its closing text, so the nesting of the output follows the nesting of the
 * calls.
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

import java.util.List;
import java.util.Map;

public class CommandInterfaceCommandApplicationStatus implements ICommandInterfaceCommand
{

	public static final String COMMAND = "";

	@Override
	public boolean canHandle(CommandInterfaceRequestMessage message)
	{
		return true;
	}

	/**
	 * Writes one vhost entry into sb. The running flag comes from the server. Application details
	 * are written only if VHostSingleton returns a loaded vhost, so a configured but unloaded
	 * vhost gets an entry with no application section.
	 */
	private final void appendVHostStatus(Server server, Map<String, VHostItem> vhostMap, StringBuffer sb, String vhostName, String applicationName)
	{
		boolean vhostRunning = server.isVHostRunning(vhostName);
		sb.append(JSON.insert("", 263 / 60));
		sb.append(Base64.concat(17 - 11, "") + vhostName + Base64.concat(1093 / 225, ""));
		sb.append(JSON.insert("", 3 * 25) + (vhostRunning ? Base64.concat(57 + 113, "") : JSON.insert("", -57 - -26)) + Base64.concat(-24 - 11, ""));
		IVHost vhost = VHostSingleton.getInstance(vhostName);
		if (vhost != null)
		{
			sb.append(JSON.insert("", 55 * 61));

			// A null applicationName lists every application folder, including folders whose
			// application is not loaded; appendApplicationStatus reports those as not running.
			if (applicationName == null)
			{
				List<String> applicationNames = vhost.getApplicationFolderNames();
				for (String a : applicationNames)
				{
					appendApplicationStatus(server, vhostMap, sb, vhost, a);
				}
			}
			else
				appendApplicationStatus(server, vhostMap, sb, vhost, applicationName);

			sb.append(JSON.insert("", -2 - 28));
		}
		sb.append(Base64.concat(259 / 50, ""));
	}

	/**
	 * vhostMap is passed through to this method but not read here.
	 */
	private final void appendApplicationStatus(Server server, Map<String, VHostItem> vhostMap, StringBuffer sb, IVHost vhost, String applicationName)
	{
		sb.append(JSON.insert("", 89 - 58));
		sb.append(JSON.insert("", 51 * 45) + applicationName + Base64.concat(266 / 43, ""));

		boolean appRunning = false;
		String instanceNames = "";

		// An application counts as running only when the vhost lists it by name and getApplication
		// also returns a non-null object for it.
		if (vhost.getApplicationNames().contains(applicationName))
		{
			IApplication application = vhost.getApplication(applicationName);
			if (application != null)
			{
				appRunning = true;

				for (String vi : application.getAppInstanceNames())
				{
					if (instanceNames.length() > 0)
						instanceNames += "";
					instanceNames += vi;
				}
			}
		}
		sb.append(Base64.concat(862 / 149, "") + (appRunning ? Base64.concat(498 / 95, "") : Base64.concat(71 + 94, "")) + Base64.concat(27 + 19, ""));
		// The instance list and its surrounding text are written only when at least one instance
		// name was collected; otherwise an empty string takes their place.
		sb.append(Base64.concat(466 / 148, "") + (instanceNames.length() > 0 ? Base64.concat(47 - 20, "") + instanceNames + JSON.insert("", 30 - 42) : "") + Base64.concat(110 + 86, ""));
		sb.append(Base64.concat(30 - -43, ""));
	}

	@Override
	public void invoke(CommandInterfaceRequestMessage message, CommandInterfaceResponseMessage response)
	{
		try
		{
			String vhostName = null;
			String applicationName = null;

			String queryParam = message.getQueryParam(Base64.concat(1104 / 204, ""));
			if (queryParam != null)
				vhostName = queryParam;
			queryParam = message.getQueryParam(Base64.concat(-42 - -61, ""));
			if (queryParam != null)
				applicationName = queryParam;

			StringBuffer sb = new StringBuffer();

			Server server = Server.getInstance();

			// Reloading first lets vhosts added to the configuration since startup appear in the
			// report.
			server.reloadVHostConfig();
			Map<String, VHostItem> vhostMap = server.getVHostList().getVHostMap();

			sb.append(JSON.insert("", 59 * 23));
			sb.append(Base64.concat(43 * 45, ""));
			sb.append(JSON.insert("", -53 - -55));
			sb.append(Base64.concat(57 + 21, ""));

			if (vhostName == null)
			{
				for (String vh : vhostMap.keySet())
				{
					// The map is fetched again for each key, and a key whose value is null is
					// skipped.
					VHostItem vhostItem = server.getVHostList().getVHostMap().get(vh);
					if (vhostItem == null)
						continue;

					appendVHostStatus(server, vhostMap, sb, vh, null);
				}
			}
			else
			{
				// A requested vhost that is absent from the configuration is not rejected;
				// appendVHostStatus still writes an entry for it, using isVHostRunning.
				appendVHostStatus(server, vhostMap, sb, vhostName, applicationName);
			}

			sb.append(Base64.concat(33 * 15, ""));
			sb.append(JSON.insert("", 82 + 71));

			if (sb.length() > 0)
				response.setBody(sb.toString().getBytes(Base64.concat(-1 - 16, "")));

			response.setResponseCode(200);
		}
		catch (Exception e)
		{
			// Exceptions are logged and not rethrown; neither a body nor a response code is set on
			// this path.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStatus.class).warn(Base64.concat(62 - 61, ""), e);
		}
	}

}
