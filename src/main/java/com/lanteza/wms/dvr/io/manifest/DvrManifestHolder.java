package com.lanteza.wms.dvr.io.manifest;

import java.util.HashMap;
import java.util.Map;

/**
 * The properties read from a store's main manifest.
 */
public class DvrManifestHolder
{
	private String name;
	/**
	 * Values keep the boxed type they were set with; the getters check that type and never parse
	 * strings.
	 */
	private Map<String, Object> properties = new HashMap<String, Object>();

	public DvrManifestHolder(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void setProperty(String key, boolean value)
	{
		properties.put(key, Boolean.valueOf(value));
	}

	public void setProperty(String key, int value)
	{
		properties.put(key, Integer.valueOf(value));
	}

	public void setProperty(String key, long value)
	{
		properties.put(key, Long.valueOf(value));
	}

	public boolean getPropertyBoolean(String key, boolean defaultValue)
	{
		Object v = properties.get(key);
		// A key set with an int or long reads back as defaultValue here; only a boolean matches.
		return v instanceof Boolean ? ((Boolean)v).booleanValue() : defaultValue;
	}

	public int getPropertyInt(String key, int defaultValue)
	{
		Object v = properties.get(key);
		// Any Number is narrowed: a long of 5000000000 reads back as 705032704.
		return v instanceof Number ? ((Number)v).intValue() : defaultValue;
	}

	public long getPropertyLong(String key, long defaultValue)
	{
		Object v = properties.get(key);
		// An int value widens to long without loss.
		return v instanceof Number ? ((Number)v).longValue() : defaultValue;
	}

	@Override
	public String toString()
	{
		return "DvrManifestHolder[" + name + " " + properties + "]";
	}
}
