package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.SocketAddress;
import java.util.concurrent.Executor;

/**
 * One joined multicast group of a listener: counts its packets and hands them to its handler.
 */
public class RTPMulticastGroup
{
	private String address = null;
	private int port = 0;
	private IUDPMessageHandler messageHandler = null;
	private long packetCount = 0;

	public RTPMulticastGroup(String address, int port, IUDPMessageHandler messageHandler)
	{
		this.address = address;
		this.port = port;
		this.messageHandler = messageHandler;
	}

	/**
	 * Synchronized so that counts from several threads are not lost.
	 */
	public synchronized long incPacketCount()
	{
		return ++packetCount;
	}

	/**
	 * With an executor, the handler runs on the executor's thread and this call returns at once;
	 * without one, it runs on the caller. Errors are logged and go no further.
	 */
	public void handleMessage(Executor executor, final SocketAddress socketAddress, final Object message)
	{
		Runnable task = new Runnable()
		{
			public void run()
			{
				try
				{
					messageHandler.handleMessage(socketAddress, message);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPMulticastGroup.class).error("handleMessage: " + address + ":" + port, e);
				}
			}
		};
		if (executor != null)
			executor.execute(task);
		else
			task.run();
	}

	public String getAddress()
	{
		return address;
	}

	public int getPort()
	{
		return port;
	}
}
