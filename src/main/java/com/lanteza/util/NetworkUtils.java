package com.lanteza.util;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

/*
 * Network address helpers.
 */
public class NetworkUtils
{
	/*
	 * Whether host (an IP address or name) is a multicast address.
	 */
	public static boolean isAddressMulticast(String host)
	{
		// Null or empty input counts as not multicast, with no lookup.
		if (host == null || host.length() == 0)
			return false;
		try
		{
			// A host name may need a DNS lookup here, which can block. Any failure counts as not
			// multicast.
			return InetAddress.getByName(host.trim()).isMulticastAddress();
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/*
	 * address:port text that is the same for equal socket addresses.
	 */
	public static String socketAddressToUniqueStr(SocketAddress address)
	{
		if (address instanceof InetSocketAddress)
		{
			InetSocketAddress inet = (InetSocketAddress)address;
			String host = inet.getAddress() != null ? inet.getAddress().getHostAddress() : inet.getHostString();
			return host + ":" + inet.getPort();
		}
		return String.valueOf(address);
	}
}
