package com.lanteza.wms.transcoder.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// One transcoding session's data track: its outputs by destination name.
public class TranscoderSessionData
{
	/**
	 * Subclasses guard their own state with this same lock.
	 */
	protected Object lock = new Object();
	/**
	 * LinkedHashMap keeps outputs in the order they were added.
	 */
	private Map<String, TranscoderSessionDataEncode> encodes = new LinkedHashMap<String, TranscoderSessionDataEncode>();

	public Object getLock()
	{
		return lock;
	}

	protected TranscoderSessionDataEncode createEncode(String name)
	{
		return new TranscoderSessionDataEncode(name);
	}

	public TranscoderSessionDataEncode addEncodeSession(String name)
	{
		synchronized(lock)
		{
			TranscoderSessionDataEncode encode = createEncode(name);
			// Adding a name again replaces the earlier output but keeps its place in the order.
			encodes.put(name, encode);
			return encode;
		}
	}

	public TranscoderSessionDataEncode getEncode(String name)
	{
		synchronized(lock)
		{
			return encodes.get(name);
		}
	}

	protected List<TranscoderSessionDataEncode> getEncodeList()
	{
		synchronized(lock)
		{
			// Returns a snapshot, so callers can iterate without holding the lock.
			return new ArrayList<TranscoderSessionDataEncode>(encodes.values());
		}
	}
}
