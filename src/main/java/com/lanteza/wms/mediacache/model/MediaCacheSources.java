package com.lanteza.wms.mediacache.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The media cache's sources by name; a media name goes to the first source that can handle it.
 */
public class MediaCacheSources
{
	/**
	 * Insertion order is kept, so getSource tries sources in the order they were added. Re-adding
	 * a name replaces the source in its old place.
	 */
	private Map<String, IMediaCacheSource> sources = new LinkedHashMap<String, IMediaCacheSource>();

	public synchronized void addSource(String name, IMediaCacheSource source)
	{
		sources.put(name, source);
	}

	public synchronized IMediaCacheSource removeSource(String name)
	{
		return sources.remove(name);
	}

	/**
	 * Returns the first source whose canHandle accepts the name, or null when none does or the
	 * name is null.
	 */
	public synchronized IMediaCacheSource getSource(String mediaName)
	{
		if (mediaName == null)
			return null;
		for (IMediaCacheSource source : sources.values())
		{
			if (source.canHandle(mediaName))
				return source;
		}
		return null;
	}

	public synchronized IMediaCacheSource getSourceByName(String name)
	{
		return sources.get(name);
	}

	public synchronized List<String> getSourceNames()
	{
		// Returns a copy, so callers can iterate it without holding this object's lock.
		return new ArrayList<String>(sources.keySet());
	}
}
