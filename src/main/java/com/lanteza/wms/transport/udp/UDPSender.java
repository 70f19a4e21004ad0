package com.lanteza.wms.transport.udp;

import java.util.concurrent.Executor;

// sends datagrams off the caller's thread, in order, on an executor
public class UDPSender
{
	private Executor executor = null;
	private Object lock = new Object();
	private java.util.ArrayDeque<Runnable> queue = new java.util.ArrayDeque<Runnable>();
	private boolean running = false;

	public UDPSender(Executor executor)
	{
		this.executor = executor;
	}

	public void handleMessage(final IUDPSender sender, byte[] buffer, int offset, int length)
	{
		// The bytes are copied so the caller can reuse its buffer before the datagram is sent.
		final byte[] data = new byte[length];
		System.arraycopy(buffer, offset, data, 0, length);
		synchronized (lock)
		{
			queue.add(new Runnable()
			{
				public void run()
				{
					sender.handleSendMessage(data, 0, data.length);
				}
			});
			// At most one drain task runs at a time, which keeps datagrams in the order they were
			// queued.
			if (running)
				return;
			running = true;
		}
		executor.execute(new Runnable()
		{
			public void run()
			{
				while (true)
				{
					Runnable next;
					synchronized (lock)
					{
						next = queue.poll();
						if (next == null)
						{
							// running is cleared under the same lock as the queue, so a datagram
							// added afterwards starts a new drain task.
							running = false;
							return;
						}
					}
					try
					{
						next.run();
					}
					catch (RuntimeException e)
					{
						// drop this datagram and keep draining the queue
					}
				}
			}
		});
	}
}
