/*
 * Holds one timed-text style: its id, the id of a style it refers to and a property set, with id
 * and property access guarded by a per-object lock that callers can also take via getLock.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;

public class TimedTextStyle
{
	@SuppressWarnings("unused")
	private static final Class<TimedTextStyle> logClass = TimedTextStyle.class;
	protected Object lock = new Object();
	
	protected String id = null;
	protected String styleRef = null;
	protected WMSProperties properties = new WMSProperties();

	public TimedTextStyle(String styleID)
	{
		this.id = styleID;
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
			// The live property set is returned, so changes made through it are not guarded by the
			// lock.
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
		return String.format(Base64.concat(218 / 37, ""), Base64.concat(9 - -26, ""), id, StringUtils.toStringList(properties));
	}

	
}
