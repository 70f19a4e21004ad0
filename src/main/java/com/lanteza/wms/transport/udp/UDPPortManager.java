package com.lanteza.wms.transport.udp;

import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.util.HashSet;
import java.util.Set;

// hands out UDP port pairs (even port for data, odd for control) from a starting port, and tracks bound socket addresses
public class UDPPortManager
{
	private Object lock = new Object();
	private int datagramStartingPort = 6970;
	private boolean datagramPortSharing = false;
	private int nextPort = -1;
	private Set<Integer> usedPorts = new HashSet<Integer>();
	private Set<Integer> autoAssigned = new HashSet<Integer>();
	private Set<SocketAddress> socketAddresses = new HashSet<SocketAddress>();

	public Object getLock()
	{
		return lock;
	}

	public int getDatagramStartingPort()
	{
		return datagramStartingPort;
	}

	public void setDatagramStaringPort(int datagramStartingPort)
	{
		this.datagramStartingPort = datagramStartingPort;
	}

	public boolean isDatagramPortSharing()
	{
		return datagramPortSharing;
	}

	public void setDatagramPortSharing(boolean datagramPortSharing)
	{
		this.datagramPortSharing = datagramPortSharing;
	}

	private static boolean isFree(int port)
	{
		// Binding fails when the port is in use. The test socket is closed on leaving the block.
		try (DatagramSocket socket = new DatagramSocket(port))
		{
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	// next free even/odd port pair (the even port), -1 if none
	public int acquireUDPPortPair()
	{
		synchronized (lock)
		{
			// The start is rounded up to an even port, so 6971 becomes 6972.
			int start = datagramStartingPort + (datagramStartingPort & 1);
			// If nextPort is below a new, higher start, it jumps to that start. A nextPort above
			// the start is kept.
			if (nextPort < start)
				nextPort = start;
			// 32768 tries cover every even port up to 65534, after which nextPort wraps back to
			// the start.
			for (int tries = 0; tries < 32768; tries++)
			{
				int port = nextPort;
				nextPort += 2;
				if (nextPort > 65534)
					nextPort = start;
				if (usedPorts.contains(port) || usedPorts.contains(port + 1))
					continue;
				// With port sharing on, ports are not test-bound and only this manager's own
				// records decide.
				if (!datagramPortSharing && (!isFree(port) || !isFree(port + 1)))
					continue;
				usedPorts.add(port);
				usedPorts.add(port + 1);
				// Only pairs picked here are marked auto assigned. The pair form with a port
				// argument never marks them.
				autoAssigned.add(port);
				autoAssigned.add(port + 1);
				return port;
			}
			return -1;
		}
	}

	// takes the given pair if it is not in use: the port, or -1
	public int acquireUDPPortPair(int port)
	{
		synchronized (lock)
		{
			// The whole pair is reserved, but the port is returned as given: 5005 reserves 5004
			// and 5005 and returns 5005. No bind test is made.
			int[] pair = expandToPortPair(port);
			if (usedPorts.contains(pair[0]) || usedPorts.contains(pair[1]))
				return -1;
			usedPorts.add(pair[0]);
			usedPorts.add(pair[1]);
			return port;
		}
	}

	public void releaseUDPPortPair(int port)
	{
		synchronized (lock)
		{
			// Either port of a pair releases both.
			int[] pair = expandToPortPair(port);
			for (int p : pair)
			{
				usedPorts.remove(p);
				autoAssigned.remove(p);
			}
		}
	}

	// the even/odd pair a port belongs to
	public int[] expandToPortPair(int port)
	{
		// For example, 7 gives the pair 6 and 7.
		int even = port - (port & 1);
		return new int[] { even, even + 1 };
	}

	public boolean isPortAutoAssigned(int port)
	{
		synchronized (lock)
		{
			return autoAssigned.contains(port);
		}
	}

	// true if the address was not in use
	public boolean acquireSocketAddress(SocketAddress socketAddress)
	{
		synchronized (lock)
		{
			// Returns false when the address is already held, and leaves it held.
			return socketAddresses.add(socketAddress);
		}
	}

	public boolean releaseSocketAddress(SocketAddress socketAddress)
	{
		synchronized (lock)
		{
			return socketAddresses.remove(socketAddress);
		}
	}
}
