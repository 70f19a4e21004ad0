package com.lanteza.wms.vhost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stream types of a VHost, by name.
 */
public class StreamList
{
	/**
	 * Synchronized map. A caller that iterates the map returned by getStreamDefs must hold the
	 * map's lock itself.
	 */
	private Map<String, StreamItem> streamDefs = Collections.synchronizedMap(new HashMap<String, StreamItem>());

	public StreamList()
	{
	}

	public Map<String, StreamItem> getStreamDefs()
	{
		return streamDefs;
	}

	public StreamItem getStreamDef(String name)
	{
		// A null name returns null and never reaches the map.
		return name == null ? null : streamDefs.get(name);
	}

	public List<String> getStreamTypeNames()
	{
		// Holding the map lock while copying the keys keeps a concurrent put from breaking the
		// copy. The copy is sorted, so callers get a stable order.
		synchronized (streamDefs)
		{
			List<String> names = new ArrayList<String>(streamDefs.keySet());
			Collections.sort(names);
			return names;
		}
	}
}
