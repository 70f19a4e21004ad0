package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.timedtext.live.model.LiveTimedTextProviderItem;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A VHost's timed text definitions by name: timed text types, output types, VOD and live providers and live ingest types.
 */
public class TimedTextProviderConfiguration
{
	/**
	 * Insertion ordered, so definitions iterate in the order they were added.
	 */
	private Map<String, TimedTextTypeItem> timedTextTypeDefs = new LinkedHashMap<String, TimedTextTypeItem>();
	private Map<String, TimedTextOutputTypeItem> timedTextOutputTypeDefs = new LinkedHashMap<String, TimedTextOutputTypeItem>();
	private Map<String, VODTimedTextProviderItem> vodTimedTextProviderDefs = new LinkedHashMap<String, VODTimedTextProviderItem>();
	private Map<String, LiveTimedTextProviderItem> liveTimedTextProviderDefs = new LinkedHashMap<String, LiveTimedTextProviderItem>();
	private Map<String, TimedTextLiveIngestTypeItem> timedTextLiveIngestTypeDefs = new LinkedHashMap<String, TimedTextLiveIngestTypeItem>();

	/**
	 * Returns the live map, not a copy, so changes made through it change this configuration.
	 */
	public Map<String, TimedTextTypeItem> getTimedTextTypeDefs()
	{
		return timedTextTypeDefs;
	}

	/**
	 * A null name gives null without a map lookup.
	 */
	public TimedTextTypeItem getTimedTextTypeDef(String name)
	{
		return name == null ? null : timedTextTypeDefs.get(name);
	}

	public Map<String, TimedTextOutputTypeItem> getTimedTextOutputTypeDefs()
	{
		return timedTextOutputTypeDefs;
	}

	public TimedTextOutputTypeItem getTimedTextOutputTypeDef(String name)
	{
		return name == null ? null : timedTextOutputTypeDefs.get(name);
	}

	public Map<String, VODTimedTextProviderItem> getVODTimedTextProviderDefs()
	{
		return vodTimedTextProviderDefs;
	}

	public VODTimedTextProviderItem getVODTimedTextProviderDef(String name)
	{
		return name == null ? null : vodTimedTextProviderDefs.get(name);
	}

	/**
	 * A null name is never contained.
	 */
	public boolean containsVODTimedTextProviderDef(String name)
	{
		return name != null && vodTimedTextProviderDefs.containsKey(name);
	}

	public Map<String, LiveTimedTextProviderItem> getLiveTimedTextProviderDefs()
	{
		return liveTimedTextProviderDefs;
	}

	public Map<String, TimedTextLiveIngestTypeItem> getTimedTextLiveIngestTypeDefs()
	{
		return timedTextLiveIngestTypeDefs;
	}
}
