/*
 * Collects one timed-text representation: the styles, regions and per-language renditions for a
 * source, plus a property set and a table of data-track indices. The style, region and rendition
 * maps are guarded by a shared lock object that callers can also take. The add methods ignore
 * empty keys or null values, lookups return null for missing keys, and the key listings return
 * copies so callers can iterate without holding the lock. Data-track indices are guarded by the
 * object's own monitor instead, through synchronized methods.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class TimedTextRepresentation
{	
	private static final Class<TimedTextRepresentation> logClass = TimedTextRepresentation.class;

	protected String name = null;

	protected String sourceType = null;
	protected String timedTextType = null;
	protected Map<String, TimedTextStyle> styles = new HashMap<String, TimedTextStyle>();
	protected Map<String, TimedTextRegion> regions = new HashMap<String, TimedTextRegion>();
	/**
	 * Renditions use a LinkedHashMap so getLanguageKeys lists languages in insertion order; styles
	 * and regions have no defined order.
	 */
	protected Map<String, TimedTextLanguageRendition> renditions = new LinkedHashMap<String, TimedTextLanguageRendition>();
	protected WMSProperties properties = new WMSProperties();
	
	/**
	 * Maps a track name to its index; only the synchronized methods below touch it, and they use
	 * the object's monitor rather than lock.
	 */
	private HashMap<String, Integer> dataTrackIndices = new HashMap<String, Integer>();

	protected Object lock = new Object();

	public TimedTextRepresentation(String timedTextType )
	{
		this.timedTextType = timedTextType;
	}

	public Object getLock()
	{
		return this.lock;
	}


	/**
	 * The live property set is returned, not a copy.
	 */
	public WMSProperties getProperties()
	{
		WMSProperties props;
		synchronized (lock)
		{
			props = properties;
		}
		return props;
	}

	public String getName()
	{
		String val;
		synchronized (lock)
		{
			val = this.name;
		}
		return val;
	}

	public void setName(String name)
	{
		synchronized (lock)
		{
			this.name = name;
		}
	}


	public TimedTextLanguageRendition getLanguageRendition(String langKey)
	{
		TimedTextLanguageRendition val = null;
		synchronized (lock)
		{
			// An empty map gives the same null result as a missing key.
			if ( renditions == null || renditions.isEmpty() )
				return val;
			
			val = this.renditions.get(langKey);
		}
		return val;
	}
	
	public void addLanguageRendition(String langKey, TimedTextLanguageRendition rendition)
	{
		synchronized (lock)
		{
			if( StringUtils.isEmpty(langKey) || rendition == null)
				return;
			
			// An existing key is replaced: adding "eng" twice keeps only the second rendition.
			renditions.put(langKey, rendition);
		}
	}
	
	public void removeLanguageRendition(String langKey)
	{
		synchronized (lock)
		{
			// Removing a key that is absent leaves the map unchanged.
			if( StringUtils.isEmpty(langKey))
				return;
			
			renditions.remove(langKey);
		}
	}

	public List<String> getLanguageKeys()
	{
		List<String> keys = new ArrayList<String>();
		synchronized (lock)
		{
			keys.addAll(this.renditions.keySet());
		}
		return keys;
	}

	public void clearLanguageRenditions()
	{
		synchronized (lock)
		{
			renditions.clear();
		}
	}
	
	public TimedTextStyle getStyle(String styleKey)
	{
		TimedTextStyle val;
		synchronized (lock)
		{
			if ( styles == null || styles.isEmpty() )
				return null;
			
			val = styles.get(styleKey);
		}
		return val;
	}
	
	public void addStyle(String styleKey, TimedTextStyle style)
	{
		synchronized (lock)
		{
			if( StringUtils.isEmpty(styleKey) || style == null)
				return;
			
			// As with renditions, a repeated style key replaces the earlier style.
			styles.put(styleKey, style);
		}
	}
	
	public void removeStyle(String styleKey)
	{
		synchronized (lock)
		{
			if( StringUtils.isEmpty(styleKey))
				return;
			
			styles.remove(styleKey);
		}
	}

	public List<String> getStyleKeys()
	{
		List<String> keys = new ArrayList<String>();
		synchronized (lock)
		{
			keys.addAll(this.styles.keySet());
		}
		return keys;
	}

	public void clearStyles()
	{
		synchronized (lock)
		{
			styles.clear();
		}
	}

	public TimedTextRegion getRegion(String regionKey)
	{
		TimedTextRegion val = null;
		synchronized (lock)
		{
			if ( regions == null || regions.isEmpty() )
				return val;
			
			val = regions.get(regionKey);
		}
		return val;
	}
	
	public void addRegion(String regionKey, TimedTextRegion region)
	{
		synchronized (lock)
		{
			if( StringUtils.isEmpty(regionKey) || region == null)
				return;
			
			regions.put(regionKey, region);
		}
	}
	
	public void removeRegion(String regionKey)
	{
		synchronized (lock)
		{
			if( StringUtils.isEmpty(regionKey))
				return;
			
			regions.remove(regionKey);
		}
	}

	public List<String> getRegionKeys()
	{
		List<String> keys = new ArrayList<String>();
		synchronized (lock)
		{
			keys.addAll(this.regions.keySet());
		}
		return keys;
	}

	public void clearRegions()
	{
		synchronized (lock)
		{
			regions.clear();
		}
	}
	
	public String getTimedTextType()
	{
		return timedTextType;
	}
	
	
	/**
	 * sourceType and timedTextType are read and written without taking any lock.
	 */
	public void setSourceType(String sourceType)
	{
		this.sourceType = sourceType;
	}
	
	public String getSourceType()
	{
		return sourceType;
	}

	/**
	 * Returns the live map, so later changes to it bypass the synchronized methods.
	 */
	public synchronized Map<String, Integer> getSourceDataTracksInfo()
	{
		return dataTrackIndices;
	}
	
	public synchronized void addDataTrackIndex(String track, int index)
	{
		dataTrackIndices.put(track, index);
	}
	
	/**
	 * The track must have been added first: an unknown track yields null, and unboxing it to int
	 * throws NullPointerException.
	 */
	public synchronized int getDataTrackIndex(String track)
	{
		return dataTrackIndices.get(track);
	}


	public String toString()
	{
		return String.format(Base64.concat(551 / 143, ""), JSON.insert("", 119 - 111), name, com.lanteza.util.StringUtils.toStringList(properties));
	}
}
