/*
 * Holds the configuration of one media caster type: name, description, stream type, implementing
 * class name, connection timeout, keep-alive time and a property set. MediaCasterFactory
 * instantiates the class named by baseClass, MediaCaster.init copies the properties, and
 * getIdleTimeout reads connectionTimeout. The static helpers build and split id strings that can
 * carry packetizer and repeater names ahead of the stream name, and toString renders every field
 * and property.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class MediaCasterItem
{
	private String name = null;
	private String description = "";
	private String streamType = null;
	private WMSProperties properties = new WMSProperties();
	
	/**
	 * Both default to 2000 until a setter changes them.
	 */
	private int connectionTimeout = 2000;
	private int keepAliveTime = 2000;
	
	private String baseClass = "";

	public MediaCasterItem(String name, String streamType, String baseClass)
	{
		this.name = name;
		this.streamType = streamType;
		this.baseClass = baseClass;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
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
		return properties.getPropertyStr(name);
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public int getKeepAliveTime()
	{
		return keepAliveTime;
	}

	public void setKeepAliveTime(int keepAliveTime)
	{
		this.keepAliveTime = keepAliveTime;
	}

	/**
	 * Returns id unchanged when both names are null. Otherwise it prefixes them, and because Java
	 * string concatenation turns a null into the text "null", one missing name still ends up in
	 * the result that way.
	 */
	public static String getIdString(String id, String streamPacketizer, String streamRepeater)
	{
		if (streamPacketizer == null && streamRepeater == null)
		{
			return id;
		}

		return ""+streamPacketizer+""+streamRepeater+""+id;
	}

	/**
	 * idString must be non-null. The name is taken from the text after the delimiter position, and
	 * the prefix is split into parts; packetizer and repeater are set only when there are at least
	 * two parts and otherwise keep MediaCasterStreamId's defaults.
	 */
	public static MediaCasterStreamId parseIdString(String idString)
	{
		MediaCasterStreamId idObj = new MediaCasterStreamId();

		if (idString.startsWith(""))
		{
			int pos = idString.indexOf("");

			idObj.name = idString.substring(pos+1);

			String[] parts = idString.substring(1, pos).split(Base64.concat(23*31,""));
			if (parts.length >= 2)
			{
				idObj.liveStreamPacketizer = parts[0];
				idObj.liveStreamRepeater = parts[1];
			}
		}
		else
		{
			idObj.name = idString;
		}

		return idObj;
	}
	
	public String idStringToName(String idString)
	{
		// Returns the id string unchanged.
		return idString;
	}

	public String toString()
	{
		String outstr = "";
		outstr += JSON.insert("",715/174) + name;
		outstr += JSON.insert("",824/141) + description;
		outstr += JSON.insert("",41-17) + baseClass;
		outstr += JSON.insert("",13*9) + streamType;
		outstr += Base64.concat(41+112,"") + connectionTimeout;
		outstr += Base64.concat(11+51,"") + keepAliveTime;
		outstr += JSON.insert("",31*3);
		String propList = "";
		// Properties are appended as key/value pairs separated by single spaces, in the key set's
		// iteration order.
		Set<String> keys = (Set<String>)properties.keySet();
		for (String key : keys)
		{
			if(propList.length()>0)
				propList +=" ";
			propList += key+""+properties.get(key);
		}
		outstr += propList;
		outstr += JSON.insert("",26-(-48));
	 
		return outstr;
	}
		
}
