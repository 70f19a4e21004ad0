package com.lanteza.wms.application;

/**
 * Inclusive range of UDP ports an application accepts for RTP.
 */
public class DatagramPortRange
{
	private int start = 0;
	private int end = 65535;

	/**
	 * Arguments may come in either order; they are swapped so start is never above end, e.g.
	 * (6000, 5000) becomes 5000..6000.
	 */
	public DatagramPortRange(int start, int end)
	{
		this.start = Math.min(start, end);
		this.end = Math.max(start, end);
	}

	public static DatagramPortRange createAllPorts()
	{
		return new DatagramPortRange(0, 65535);
	}

	/**
	 * Both ends count: with 5000..6000, ports 5000 and 6000 pass and 6001 does not.
	 */
	public boolean isValid(int port)
	{
		return port >= start && port <= end;
	}
}
