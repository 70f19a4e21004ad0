/*
 * Holds one caption cue: start and end times, then either text or a typed binary payload, plus an
 * optional id, style and region references and a property bag. Only the id accessors and the
 * properties getter synchronize on the entry's lock, and every other field is read and written
 * without it.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class TimedTextEntry
{
	private static final Class<TimedTextEntry> ownerClass = TimedTextEntry.class;

	public static final int BINARY_TYPE_NONE = 0;
	/**
	 * Binary type codes; BINARY_TYPE_NONE equals the default binaryType, which the text
	 * constructor leaves in place.
	 */
	public static final int BINARY_TYPE_CEA608 = 1;	

	protected long startTime = 0;
	protected long endTime = -1;
	protected String text = null;
	protected byte[] binaryData = null;
	protected int binaryType = 0;
	protected String id = null;
	protected String styleRef = null;
	protected String regionRef = null;

	protected WMSProperties properties = new WMSProperties();
	/**
	 * Returned by getLock; holding it blocks getId, setId and getProperties.
	 */
	protected Object lock = new Object();
	
	public TimedTextEntry(long startTime, long endTime, String text) 
	{
		this.startTime = startTime;
		this.endTime = endTime;
		this.text = text;
	}

	/**
	 * Leaves text null, so getSampleSize reports 0 for binary entries.
	 */
	public TimedTextEntry(long startTime, long endTime, int binaryType, byte[] binaryData) 
	{
		this.startTime = startTime;
		this.endTime = endTime;
		this.binaryData = binaryData;
		this.binaryType = binaryType;
	}

	public long getStartTime() 
	{
		return startTime;
	}

	public long getEndTime() 
	{
		return endTime;
	}

	public String getText() 
	{
		return text;
	}

	public int getBinaryType() 
	{
		return binaryType;
	}

	public byte[] getBinaryData() 
	{
		return binaryData;
	}
	
	public String getStyleRef() 
	{
		return styleRef;
	}

	public void setStyleRef(String styleRef) 
	{
		this.styleRef = styleRef;
	}

	public String getRegionRef() 
	{
		return regionRef;
	}

	public void setRegionRef(String regionRef) 
	{
		this.regionRef = regionRef;
	}


	public Object getLock()
	{
		return lock;
	}

	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return properties;
		}
	}

	public String getId()
	{
		synchronized(lock)
		{
			return id;
		}
	}

	public void setId(String id)
	{
		synchronized(lock)
		{
			this.id = id;
		}
	}

	/**
	 * Counts characters of text, not bytes, and ignores binaryData.
	 */
	public long getSampleSize() 
	{
		if (text != null)
		{
			return text.length();
		}
		return 0;
	}
	
	@Override
	public String toString() 
	{
		return String.format(
		JSON.insert("", 3 * 55),
		JSON.insert("", 35 * 33), startTime, endTime, styleRef, regionRef, binaryType, text
		);
	}
}
