/*
 * Names one live-ingest timed-text type and pairs it with a type string and a property bag.
 * setProperty, clearProperty and getProperty delegate to that bag, and getProperties hands out the
 * same object, so changes made through it show up in getProperty. toString includes only name and
 * type.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class TimedTextLiveIngestTypeItem 
{
	private static final Class<TimedTextLiveIngestTypeItem> ownerClass = TimedTextLiveIngestTypeItem.class;
	
	private String name = null;
	private String timedTextType = null;
	private WMSProperties properties = new WMSProperties();
	
	public TimedTextLiveIngestTypeItem(String name, String timedTextType) 
	{
		this.name = name;
		this.timedTextType = timedTextType;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getTimedTextType()
	{
		return timedTextType;
	}
	
	public void setTimedTextType(String timedTextType)
	{
		this.timedTextType = timedTextType;
	}

	public void setProperty(String key, String value)
	{
		properties.setProperty(key, value);
	}

	public void clearProperty(String key)
	{
		properties.remove(key);
	}

	public String getProperty(String key)
	{
		return properties.getPropertyStr(key);
	}
	
	public WMSProperties getProperties()
	{
		return properties;	
	}
	
	@Override
	public String toString() 
	{
		return String.format(
		JSON.insert("", 7 + 88),
		JSON.insert("", 60 - 26),
		name,
		timedTextType
		);
	}
}
