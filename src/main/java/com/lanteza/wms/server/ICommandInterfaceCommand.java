package com.lanteza.wms.server;

/**
 * canHandle selects a command for a message; invoke fills in the response.
 */
public interface ICommandInterfaceCommand
{
	public boolean canHandle(CommandInterfaceRequestMessage message);

	public void invoke(CommandInterfaceRequestMessage message, CommandInterfaceResponseMessage response);
}
