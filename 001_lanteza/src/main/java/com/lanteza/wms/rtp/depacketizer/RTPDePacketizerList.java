package com.lanteza.wms.rtp.depacketizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The depacketizers a VHost's RTP context chooses from, in order; each item keeps an instance used to ask
 * whether it can handle a track. Starts with the built-in H.264, AAC and MPEG-TS depacketizers.
 */
public class RTPDePacketizerList
{
	private Map<String, RTPDePacketizerItem> items = new LinkedHashMap<String, RTPDePacketizerItem>();

	public RTPDePacketizerList()
	{
		addDePacketizerItem(RTPDePacketizerRFC3984H264.class, new RTPDePacketizerRFC3984H264());
		addDePacketizerItem(RTPDePacketizerMPEG4AAC.class, new RTPDePacketizerMPEG4AAC());
		addDePacketizerItem(RTPDePacketizerMPEGTS.class, new RTPDePacketizerMPEGTS());
	}

	private void addDePacketizerItem(Class<?> cls, IRTPDePacketizer instance)
	{
		RTPDePacketizerItem item = new RTPDePacketizerItem(cls.getSimpleName(), cls.getName());
		item.setInstance(instance);
		putDePacketizerItem(item);
	}

	public synchronized void putDePacketizerItem(RTPDePacketizerItem item)
	{
		items.put(item.getName(), item);
	}

	public synchronized RTPDePacketizerItem getDePacketizerItem(String name)
	{
		if (name == null)
			return null;
		return items.get(name);
	}

	public synchronized List<String> getDePacketizerItemNames()
	{
		return new ArrayList<String>(items.keySet());
	}
}
