package com.lanteza.wms.client;

import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.request.RequestProcessFunctions;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * Processes a client's RTMP request data: decodes the functions in it and runs them.
 */
public class ClientWorker implements Runnable
{
	private Client client = null;
	private boolean running = false;
	private Thread thread = null;

	public ClientWorker(Client client)
	{
		this.client = client;
	}

	/**
	 * Every function in the given range is decoded before any of them runs. The client is touched
	 * between decoding and running.
	 */
	public static void processNextReq(IVHost vhost, Client client, ByteBuffer byteBuffer, int offset, int len)
	{
		List functions = new ArrayList();
		RequestProcessData.processNextRequest(vhost, client, byteBuffer, offset, len, functions);
		client.touch();
		RequestProcessFunctions.processFunctions(vhost, client, functions);
	}

	/**
	 * Drains the client's queue until it returns null. The finally block clears thread and
	 * running, so isRunning reads false even if processing throws.
	 */
	public void run()
	{
		synchronized (this)
		{
			thread = Thread.currentThread();
		}
		try
		{
			while (true)
			{
				RequestData requestData = client.getNextRequestData();
				if (requestData == null)
					break;
				ByteBuffer byteBuffer = requestData.getByteBuffer();
				processNextReq(client.getVHost(), client, byteBuffer, byteBuffer.position(), byteBuffer.remaining());
			}
		}
		finally
		{
			synchronized (this)
			{
				thread = null;
				running = false;
			}
		}
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	/**
	 * Set by whoever starts the worker. run only clears it, on exit.
	 */
	public synchronized void setRunning(boolean running)
	{
		this.running = running;
	}

	public synchronized Thread getThread()
	{
		return thread;
	}
}
