package com.lanteza.wms.response;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/*
 * Outgoing messages waiting to be written to a connection.
 */
public class ResponseFunctions
{
	private List<ResponseFunction> functions = new ArrayList<ResponseFunction>();

	public synchronized void add(ResponseFunction function)
	{
		functions.add(function);
	}

	public synchronized void clear()
	{
		functions.clear();
	}

	public synchronized boolean isPending()
	{
		return !functions.isEmpty();
	}

	public synchronized int size()
	{
		return functions.size();
	}

	// writes the pending messages up to and including the first one marked doBreak
	public synchronized int output(OutputStream out, int chunkSize)
	{
		int written = 0;
		while (!functions.isEmpty())
		{
			// Messages are taken from the front to keep their order. A message marked doBreak is
			// written before the loop stops, and the later ones stay queued.
			ResponseFunction function = functions.remove(0);
			written += function.write(out, chunkSize);
			if (function.doBreak)
				break;
		}
		return written;
	}
}
