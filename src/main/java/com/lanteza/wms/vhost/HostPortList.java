package com.lanteza.wms.vhost;

import java.util.ArrayList;
import java.util.List;

/**
 * The host ports a VHost listens on.
 */
public class HostPortList
{
	private List<HostPort> hostPorts = new ArrayList<HostPort>();

	public HostPortList()
	{
	}

	public synchronized void add(HostPort hostPort)
	{
		hostPorts.add(hostPort);
	}

	public synchronized List<HostPort> getHostPorts()
	{
		// Returns a copy, so callers can iterate without holding the lock while add runs.
		return new ArrayList<HostPort>(hostPorts);
	}
}
