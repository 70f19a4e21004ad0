package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.SocketAddress;
import java.util.concurrent.Executor;

/**
 * Hands a received UDP message to its handler, on the executor when one is set, else in the caller's thread.
 */
public class UDPRunner
{
	private Executor executor = null;

	public void setExecutor(Executor executor)
	{
		this.executor = executor;
	}

	public Executor getExecutor()
	{
		return executor;
	}

	public void handleMessage(final SocketAddress socketAddress, final IUDPMessageHandler messageHandler, final Object message)
	{
		Runnable task = new Runnable()
		{
			public void run()
			{
				// A handler exception is logged here so it never reaches the executor thread or
				// the caller.
				try
				{
					messageHandler.handleMessage(socketAddress, message);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(UDPRunner.class).error("handleMessage", e);
				}
			}
		};
		// With no executor the handler runs in the receiving thread, which waits until it returns.
		if (executor != null)
			executor.execute(task);
		else
			task.run();
	}
}
