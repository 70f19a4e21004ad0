/*
 * Names one timed-text type and keeps a property set for it, with string get, set and clear
 * helpers over that set.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class TimedTextTypeItem
{
	private static final Class<TimedTextTypeItem> logClass = TimedTextTypeItem.class;

	private String name = null;
	private WMSProperties properties = new WMSProperties();

	public TimedTextTypeItem(String timedTextType)
	{
		this.name = timedTextType;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setProperty(String name, String value)
	{
		properties.setProperty(name, value);
	}

	public void clearProperty(String name)
	{
		properties.remove(name);
	}

	public String getProperty(String name)
	{
		// Reads the value through getPropertyStr on the shared set, the same set that
		// getProperties returns live.
		return properties.getPropertyStr(name);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String toString()
	{
		return String.format(JSON.insert("", 65 + 88), JSON.insert("", 95 + 74), name);
	}
}
