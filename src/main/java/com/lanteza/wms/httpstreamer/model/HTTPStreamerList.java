package com.lanteza.wms.httpstreamer.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// The VHost's HTTP streamer definitions by name, and the order adapters are asked in
public class HTTPStreamerList
{
	private Map<String, HTTPStreamerItem> httpStreamerDefs = new HashMap<String, HTTPStreamerItem>();
	/**
	 * Names in the order adapters are tried. The order is kept apart from the map because a
	 * HashMap iterates in no defined order.
	 */
	private List<String> order = new ArrayList<String>();

	public HTTPStreamerItem getHTTPStreamerDef(String name)
	{
		return this.httpStreamerDefs.get(name);
	}

	public boolean containsHTTPStreamerDef(String name)
	{
		return this.httpStreamerDefs.containsKey(name);
	}

	public Map<String, HTTPStreamerItem> getHTTPStreamerDefs()
	{
		return this.httpStreamerDefs;
	}

	public List<String> getOrder()
	{
		return this.order;
	}
}
