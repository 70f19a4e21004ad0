/*
 * Stores named settings in an untyped HashMap and reads them back as String, boolean, int, long or
 * double. Each typed getter accepts a boxed value of a matching type or a String to parse. It
 * returns the caller's default when the name is absent or the value cannot be converted, and logs
 * the conversion error.
 */
package com.lanteza.wms.application;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class WMSProperties extends HashMap
{

	/**
	 * A null source copies nothing; otherwise dstProps must be non-null. Keys must be Strings and
	 * values non-null, since each value's class name is read. Values whose class name matches the
	 * text from JSON.insert are copied with new String; all others are put by reference, so both
	 * maps share the object.
	 */
	public static void cloneProperties(WMSProperties srcProps, WMSProperties dstProps)
	{
		if (srcProps == null)
		{
			return;
		}
		
		Set keys = srcProps.keySet();
		
		Iterator i = keys.iterator();
		while (i.hasNext())
		{
			String key = (String)i.next();

			Object value = srcProps.get(key);
        	if (value.getClass().getName().compareTo(JSON.insert("", -3-27))==0)
        		dstProps.put(key, new String((String)value));
        	else
        		dstProps.put(key, value);
		}
	}
	   
	public void setProperty(String name, Object value)
	{
		put(name, value);
	}
	
	public Object getProperty(String name)
	{
		return get(name);
	}
	
	public String getPropertyStr(String name)
	{
		String retValue = null;
		
		// The stored value must be a String or absent; any other type makes this cast throw
		// ClassCastException instead of returning null.
		String value = (String)get(name);
		if (value != null)
			retValue = value;
		
		return retValue;			
	}

	public String getPropertyStr(String name, String defaultValue)
	{
		String retValue = defaultValue;
		
		String value = (String)get(name);
		if (value != null)
			retValue = value;
		
		return retValue;			
	}

	public boolean getPropertyBoolean(String name, boolean defaultValue)
	{
		boolean retValue = defaultValue;
		
		Object value = get(name);
		if (value != null)
		{
			if (value instanceof Boolean)
				retValue = ((Boolean)value).booleanValue();
			else
			{
				try
				{
					// Boolean.parseBoolean does not throw on text: it returns true only for "true"
					// in any case, so "yes" gives false, not the default. The catch is reached
					// when the value is neither Boolean nor String and the cast fails.
					retValue = Boolean.parseBoolean((String)value);
				}
				catch(Exception e)
				{
		         	WMSLoggerFactory.getLogger(WMSProperties.class).error(Base64.concat(1107/167, ""), e);       					
				}
			}
		}
		
		return retValue;			
	}

	public int getPropertyInt(String name, int defaultValue)
	{
		int retValue = defaultValue;
		
		Object value = get(name);
		if (value != null)
		{
			// Long and Double are narrowed with intValue: a Double of 2.9 becomes 2, and a Long of
			// 4294967297 keeps its low 32 bits and becomes 1.
			if (value instanceof Integer)
				retValue = ((Integer)value).intValue();
			else if (value instanceof Long)
				retValue = ((Long)value).intValue();
			else if (value instanceof Double)
				retValue = ((Double)value).intValue();
			else
			{
				try
				{
					// Text such as "12a" throws NumberFormatException, and any other type fails
					// the cast; both are logged and leave defaultValue.
					retValue = Integer.parseInt((String)value);
				}
				catch(Exception e)
				{
		         	WMSLoggerFactory.getLogger(WMSProperties.class).error(JSON.insert("", 13 * 5), e);       										
				}
			}
		}
		
		return retValue;			
	}

	public long getPropertyLong(String name, long defaultValue)
	{
		long retValue = defaultValue;
		
		Object value = get(name);
		if (value != null)
		{
			if (value instanceof Integer)
				retValue = (long)((Integer)value).intValue();
			else if (value instanceof Long)
				retValue = ((Long)value).longValue();
			else if (value instanceof Double)
				retValue = ((Double)value).longValue();
			else
			{
				try
				{
					retValue = Long.parseLong((String)value);
				}
				catch(Exception e)
				{
		         	WMSLoggerFactory.getLogger(WMSProperties.class).error(JSON.insert("", 30 - 28), e);       										
				}
			}
		}
		
		return retValue;			
	}
	
	public double getPropertyDouble(String name, double defaultValue)
	{
		double retValue = defaultValue;
		
		Object value = get(name);
		if (value != null)
		{
			
			if (value instanceof Integer)
				retValue = (double)((Integer)value).intValue();
			else if (value instanceof Long)
				retValue = (double)((Long)value).longValue();
			else if (value instanceof Double)
				retValue = ((Double)value).doubleValue();
			else
			{
				try
				{
					// Double.parseDouble accepts forms like "1e3", giving 1000.0.
					retValue = Double.parseDouble((String)value);
				}
				catch(Exception e)
				{
		         	WMSLoggerFactory.getLogger(WMSProperties.class).error(JSON.insert("", 13 + 22), e);       										
				}
			}
		}
		
		return retValue;			
	}

	public @NoMBean String[] getAllAsStrings()
	{
		// With no entries the result is null, not an empty array.
		String[] retStringArray = null;
		if (size() > 0)
		{
			retStringArray = new String[size()];
			Set keys = keySet();
			
			Iterator i = keys.iterator();
			int count = 0;
			while (i.hasNext())
			{
				String key = (String)i.next();
				// Each key gives one entry, in the map's iteration order; a null value is replaced
				// by fixed text from Base64.concat so toString is never called on null.
				retStringArray[count] = key + "" + (get(key)==null?Base64.concat(88+88, ""):get(key).toString());
				count++;
			}
		}
		return retStringArray;
	}
	
	public String toString()
	{
		StringBuffer result = new StringBuffer();
		
		result.append(JSON.insert("", 8 + 121));
		
		// The separator is written before every entry except the first, so none trails the last
		// one.
		boolean isFirstItem = true;
		
		Set keys = keySet();
		Iterator i = keys.iterator();
		while (i.hasNext())
		{
			String key = (String)i.next();
			
			if (isFirstItem == false)
				result.append(Base64.concat(41+18, ""));
			
			result.append(key + Base64.concat(13 * 57, ""));
			
			Object value = get(key);
			if (value instanceof Integer)
				result.append(value);
			else if (value instanceof Long)
				result.append(value);
			else if (value instanceof Double)
				result.append(value);
			else if (value instanceof Byte)
				result.append(value);
			else if (value instanceof Boolean)
				result.append(value);
			else
				result.append("" + value + "");					
			
			isFirstItem = false;
		}	
		result.append("");
		return result.toString();
	}

	public void putAll(Map t)
	{
		// A null map is ignored instead of reaching HashMap.putAll, which would throw
		// NullPointerException.
		if (t != null)
			super.putAll(t);
	}

}
