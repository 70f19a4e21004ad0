package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The depacketizers a VHost's RTP context chooses from, in order; each item keeps an instance used to ask
 * whether it can handle a track. The configured depacketizers come first; the built-in H.264, AAC and MPEG-TS
 * depacketizers only fill in after them.
 */
public class RTPDePacketizerList
{
	private static final String[] DEFAULT_DEPACKETIZERS = {"RTPDePacketizerRFC3984H264", "RTPDePacketizerMPEG4AAC", "RTPDePacketizerMPEGTS"};

	private Map<String, RTPDePacketizerItem> items = new LinkedHashMap<String, RTPDePacketizerItem>();
	private Map<String, RTPDePacketizerItem> defaultItems = new LinkedHashMap<String, RTPDePacketizerItem>();

	/**
	 * A default whose class fails to load is logged and left out, so lookups for that name return
	 * null unless one is configured.
	 */
	public RTPDePacketizerList()
	{
		String packageName = RTPDePacketizerList.class.getPackage().getName();
		for (String name : DEFAULT_DEPACKETIZERS)
		{
			try
			{
				RTPDePacketizerItem item = new RTPDePacketizerItem(name, packageName + "." + name);
				// The cast fails unless the class implements IRTPDePacketizer; that too only drops
				// this one default.
				item.setInstance((IRTPDePacketizer)Class.forName(item.getBaseClass()).newInstance());
				defaultItems.put(item.getName(), item);
			}
			catch (Throwable e)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerList.class).warn("RTPDePacketizerList: " + name + ": " + e.toString());
			}
		}
	}

	/**
	 * Replaces any configured item with the same name, and shadows a default of that name.
	 */
	public synchronized void putDePacketizerItem(RTPDePacketizerItem item)
	{
		items.put(item.getName(), item);
	}

	/**
	 * A configured item wins over a default with the same name; a null name gives null.
	 */
	public synchronized RTPDePacketizerItem getDePacketizerItem(String name)
	{
		if (name == null)
			return null;
		RTPDePacketizerItem item = items.get(name);
		return item != null ? item : defaultItems.get(name);
	}

	/**
	 * Configured names come first in insertion order, then the defaults not shadowed by one. A new
	 * list is returned each time.
	 */
	public synchronized List<String> getDePacketizerItemNames()
	{
		List<String> names = new ArrayList<String>(items.keySet());
		for (String name : defaultItems.keySet())
		{
			if (!items.containsKey(name))
				names.add(name);
		}
		return names;
	}
}
