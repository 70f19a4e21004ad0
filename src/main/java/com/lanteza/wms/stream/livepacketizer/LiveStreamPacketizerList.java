/*
 * Registry of packetizer definitions keyed by name in a HashMap, so each name maps to one
 * definition and putting a name again replaces the earlier one.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerList
{
	private Map<String, LiveStreamPacketizerItem> liveStreamPacketizerDefs = new HashMap<String, LiveStreamPacketizerItem>();

	public LiveStreamPacketizerList()
	{
	}

	/**
	 * Returns the backing map itself, so callers add or remove definitions through it.
	 */
	public Map<String, LiveStreamPacketizerItem> getLiveStreamPacketizerDefs()
	{
		return liveStreamPacketizerDefs;
	}

	public List<String> getLiveStreamPacketizerNames()
	{
		// A fresh copy of the names in the map's unspecified order; later changes to the map do
		// not affect it.
		return new ArrayList<String>(liveStreamPacketizerDefs.keySet());
	}

	public LiveStreamPacketizerItem getLiveStreamPacketizerDef(String packetizerName)
	{
		// Null for an unknown name.
		return liveStreamPacketizerDefs.get(packetizerName);
	}

	public boolean containsLiveStreamPacketizerDef(String packetizerName)
	{
		return liveStreamPacketizerDefs.containsKey(packetizerName);
	}

	@Override
	public String toString()
	{
		return String.format(JSON.insert("", 716 / 139), liveStreamPacketizerDefs);
	}
}
