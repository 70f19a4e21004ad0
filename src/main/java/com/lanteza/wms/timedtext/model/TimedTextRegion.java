/*
 * Holds one timed-text region: its id, the id of a style it refers to and a property set, with id
 * and property access guarded by a per-object lock that callers can also take via getLock.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;

public class TimedTextRegion
{
	@SuppressWarnings("unused")
	private static final Class<TimedTextRegion> logClass = TimedTextRegion.class;
	protected Object lock = new Object();
	
	protected String id = null;
	protected String styleRef = null;
	protected WMSProperties properties = new WMSProperties();

	public TimedTextRegion(String regionID)
	{
		this.id = regionID;
	}

	public Object getLock()
	{
		return this.lock;
	}
	
	public WMSProperties getProperties()
	{
		WMSProperties props;
		synchronized(lock)
		{
			// The live property set is returned, so changes made through it after the lock is
			// released are not guarded by it.
			props = properties;
		}
		return props;
	}

	public String getId()
	{
		String val;
		synchronized(lock)
		{
			val = this.id;
		}
		return val;
	}

	public void setId(String id)
	{
		synchronized(lock)
		{
			this.id = id;
		}
	}
	
	/**
	 * The styleRef accessors do not take the lock, unlike those for id.
	 */
	public String getStyleRef()
	{
		return this.styleRef;
	}
	
	public void setStyleRef(String val)
	{
		this.styleRef = val;
	}
	
	
	public String toString()
	{
		return String.format(JSON.insert("", 51 * 13), JSON.insert("", 74 + 121), id, styleRef, StringUtils.toStringList(properties));
	}
}
