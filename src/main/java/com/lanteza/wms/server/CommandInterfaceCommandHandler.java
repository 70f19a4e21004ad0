/*
 * Keeps a registry from action names to ordered lists of commands and picks the command that
 * serves a request. Commands are registered as instances or by class name, placed in their
 * action's list at a priority index or appended. Lookup walks the list in order and returns the
 * first command whose canHandle accepts the request. One lock guards every read and write of the
 * map and its lists, and getters hand out copies.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandHandler
{

	/**
	 * List order is dispatch order; earlier entries are tried first.
	 */
	private Map<String, List<ICommandInterfaceCommand>> commandMap = new HashMap<String, List<ICommandInterfaceCommand>>();

	private Object lock = new Object();

	public CommandInterfaceCommandHandler()
	{
	}

	public void addCommand(String actionName, String commandClassName)
	{
		addCommand(actionName, commandClassName, -1);
	}

	public void addCommand(String actionName, ICommandInterfaceCommand cmd)
	{
		addCommand(actionName, cmd, -1);
	}

	/**
	 * Instantiates the class with its no-arg constructor; on any failure the error is logged and
	 * nothing is registered.
	 */
	public void addCommand(String actionName, String commandClassName, int priority)
	{
		ICommandInterfaceCommand cmd = null;
		try
		{
			Class cl = Class.forName(commandClassName);
			if (cl != null)
			{
				cmd = (ICommandInterfaceCommand) cl.newInstance();
				if (cmd == null)
					WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(Base64.concat(5 - 54, "") + commandClassName);
			}
			else
				WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(Base64.concat(57 * 29, "") + commandClassName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).error(Base64.concat(-49 - 27, ""), e);
		}

		if (cmd != null)
			addCommand(actionName, cmd, priority);
	}

	public void addCommand(String actionName, ICommandInterfaceCommand cmd, int priority)
	{
		synchronized (lock)
		{
			List<ICommandInterfaceCommand> list = commandMap.get(actionName);
			if (list == null)
			{
				list = new ArrayList<ICommandInterfaceCommand>();
				commandMap.put(actionName, list);
			}

			// E.g. with [A,B]: priority 0 gives [C,A,B], priority 1 gives [A,C,B], and -1 or 2 or
			// more gives [A,B,C]. The same command may be added twice.
			if (priority < 0 || priority >= list.size())
				list.add(cmd);
			else
				list.add(priority, cmd);
		}
	}

	/**
	 * Returns a snapshot, so later registrations do not change it.
	 */
	public Set<String> getCommandNames()
	{
		Set<String> set = new HashSet<String>();
		synchronized (lock)
		{
			set.addAll(commandMap.keySet());
		}
		return set;
	}

	/**
	 * Returns a copy, empty rather than null for an unknown action.
	 */
	public List<ICommandInterfaceCommand> getCommands(String actionName)
	{
		List<ICommandInterfaceCommand> cmds = new ArrayList<ICommandInterfaceCommand>();
		synchronized (lock)
		{
			List<ICommandInterfaceCommand> list = commandMap.get(actionName);
			if (list != null)
				cmds.addAll(list);
		}
		return cmds;
	}

	/**
	 * Returns null when no command accepts. canHandle runs while the lock is held, so slow checks
	 * delay registrations and other lookups.
	 */
	public ICommandInterfaceCommand getCommand(String actionName, CommandInterfaceRequestMessage request)
	{
		ICommandInterfaceCommand command = null;
		synchronized (lock)
		{
			List<ICommandInterfaceCommand> list = commandMap.get(actionName);
			if (list != null)
			{
				for (ICommandInterfaceCommand cmd : list)
				{
					boolean bCanHandle = false;
					try
					{
						bCanHandle = cmd.canHandle(request);
					}
					catch (Exception e)
					{
						// A canHandle that throws counts as declining, and the next command is
						// tried.
						bCanHandle = false;
					}

					if (bCanHandle)
					{
						command = cmd;
						break;
					}
				}
			}
		}
		return command;
	}
}
