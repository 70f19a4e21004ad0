package com.lanteza.wms.stream.livetranscoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The VHost's live stream transcoder types by name.
 */
public class LiveStreamTranscoderList
{
	private Map<String, LiveStreamTranscoderItem> liveStreamTranscoderDefs = new HashMap<String, LiveStreamTranscoderItem>();
	/**
	 * Stays -1 until set. This class gives the value no meaning of its own.
	 */
	private int maximumConcurrentTranscodes = -1;

	public int getMaximumConcurrentTranscodes()
	{
		return maximumConcurrentTranscodes;
	}

	public void setMaximumConcurrentTranscodes(int maximumConcurrentTranscodes)
	{
		this.maximumConcurrentTranscodes = maximumConcurrentTranscodes;
	}

	/**
	 * Returns the live map, so changes a caller makes are seen by every lookup here.
	 */
	public Map<String, LiveStreamTranscoderItem> getLiveStreamTranscoderDefs()
	{
		return liveStreamTranscoderDefs;
	}

	public List<String> getLiveStreamTranscoderNames()
	{
		// Returns a copy of the names. HashMap keys come in no defined order.
		return new ArrayList<String>(liveStreamTranscoderDefs.keySet());
	}

	public LiveStreamTranscoderItem getLiveStreamTranscoderDef(String name)
	{
		// A null name returns null without touching the map.
		return name == null ? null : liveStreamTranscoderDefs.get(name);
	}

	public boolean containsLiveStreamTranscoderDef(String name)
	{
		return name != null && liveStreamTranscoderDefs.containsKey(name);
	}
}
