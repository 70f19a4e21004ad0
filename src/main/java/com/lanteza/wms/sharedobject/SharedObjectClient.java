package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

import java.io.ByteArrayOutputStream;

/*
 * A client connected to a shared object and the events not yet sent to it.
 */
public class SharedObjectClient
{
	private IClient client;
	private ByteArrayOutputStream events = new ByteArrayOutputStream();

	public SharedObjectClient(IClient client)
	{
		this.client = client;
	}

	public IClient getClient()
	{
		return client;
	}

	// event: type(1) length(4) data
	public synchronized void addEvent(int type, byte[] data)
	{
		// Only the low 8 bits of each write are kept, so type takes one byte and the length is
		// written big-endian over four bytes. Example: 300 is written as 00 00 01 2C.
		events.write(type);
		events.write(data.length >> 24);
		events.write(data.length >> 16);
		events.write(data.length >> 8);
		events.write(data.length);
		events.write(data, 0, data.length);
	}

	// pending events, cleared; null if none
	public synchronized byte[] takeEvents()
	{
		if (events.size() == 0)
			return null;
		// Copying and resetting under the same lock means no event is lost or returned twice.
		byte[] b = events.toByteArray();
		events.reset();
		return b;
	}
}
