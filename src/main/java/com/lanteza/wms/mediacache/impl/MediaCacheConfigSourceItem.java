/*
 * Holds the settings for one cached media source, with their defaults, and applies them to a
 * MediaCacheSourceBasic through configureMediaCacheSource. toString renders the same settings as
 * text, which MediaCacheConfigSourceList.log writes out for each configured source.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class MediaCacheConfigSourceItem
{
	
	/**
	 * 256 * 1024 = 262,144, the block size used unless the configuration sets another.
	 */
	private int defaultBlockSize = 256*1024;
	/**
	 * The default upper time-to-live of 1,200,000 is twenty times the lower default of 60,000;
	 * both use whatever unit the source setters take.
	 */
	private long maxTimeToLive = 1200000;
	private long minTimeToLive = 60000;
	/**
	 * Read-ahead is on by default with a threshold of 50, and pass-through is off.
	 */
	private boolean readAhead = true;
	private int readAheadThreshold = 50;
	private boolean passThru = false;
	
	/**
	 * The text fields start empty rather than null. The two class names start null and are passed
	 * on as null if never set.
	 */
	private String name = "";
	private String basePath = "";
	private String prefix = "";
	
	private String readerClass = null;
	private String baseClass = null;
	
	private WMSProperties properties = new WMSProperties();

	/**
	 * Follows the same pattern as the cache config: a fixed label before each value and separators
	 * between them, ending with the properties' toString. Null class names print as the text null.
	 */
	public String toString()
	{
		String ret = "";
		ret += JSON.insert("", 37 - 7);
		ret += JSON.insert("", 1 + 46)+name;
		ret += Base64.concat(51 + 107, "");
		ret += Base64.concat(111 - 29, "")+basePath;
		ret += Base64.concat(113 + 127, "");
		ret += Base64.concat(29 * 31, "")+prefix;
		ret += JSON.insert("", 82 + 16);
		ret += JSON.insert("", 23 * 11)+baseClass;
		ret += Base64.concat(26 - -28, "");
		ret += JSON.insert("", 57 * 33)+readerClass;
		ret += JSON.insert("", 15 * 51);
		ret += Base64.concat(-55 - 9, "")+defaultBlockSize;
		ret += Base64.concat(-32 + 120, "");
		ret += JSON.insert("", 562 / 158)+maxTimeToLive;
		ret += JSON.insert("", -11 - 59);
		ret += JSON.insert("", 122 + 51)+minTimeToLive;
		ret += Base64.concat(323 / 90, "");
		ret += JSON.insert("", 56 - -57)+readAhead;
		ret += JSON.insert("", 33 + 38);
		ret += JSON.insert("", -37 - -29)+readAheadThreshold;
		ret += Base64.concat(4 - -57, "");
		ret += Base64.concat(259 / 59, "")+passThru;
		ret += Base64.concat(27 * 9, "");
		ret += Base64.concat(185 / 40, "")+properties.toString();
		return ret;
	}
	
	/**
	 * basePath is applied as the source path. The properties are copied last, from this item into
	 * the source's own properties object.
	 */
	public void configureMediaCacheSource(MediaCacheSourceBasic mediaCacheSource)
	{
		mediaCacheSource.setName(name);
		mediaCacheSource.setSourcePath(basePath);
		mediaCacheSource.setPrefix(prefix);
		mediaCacheSource.setBaseClass(baseClass);
		mediaCacheSource.setReaderClass(readerClass);		
		mediaCacheSource.setDefaultBlockSize(defaultBlockSize);
		mediaCacheSource.setMaxTimeToLive(maxTimeToLive);
		mediaCacheSource.setMinTimeToLive(minTimeToLive);
		mediaCacheSource.setReadAhead(readAhead);
		mediaCacheSource.setReadAheadThreshold(readAheadThreshold);
		mediaCacheSource.setPassThru(passThru);
		
		WMSProperties.cloneProperties(properties, mediaCacheSource.getProperties());
	}


	public int getDefaultBlockSize()
	{
		return defaultBlockSize;
	}

	public void setDefaultBlockSize(int defaultBlockSize)
	{
		this.defaultBlockSize = defaultBlockSize;
	}

	public long getMaxTimeToLive()
	{
		return maxTimeToLive;
	}

	public void setMaxTimeToLive(long maxTimeToLive)
	{
		this.maxTimeToLive = maxTimeToLive;
	}

	public long getMinTimeToLive()
	{
		return minTimeToLive;
	}

	public void setMinTimeToLive(long minTimeToLive)
	{
		this.minTimeToLive = minTimeToLive;
	}

	public boolean isReadAhead()
	{
		return readAhead;
	}

	public void setReadAhead(boolean readAhead)
	{
		this.readAhead = readAhead;
	}

	public int getReadAheadThreshold()
	{
		return readAheadThreshold;
	}

	public void setReadAheadThreshold(int readAheadThreshold)
	{
		this.readAheadThreshold = readAheadThreshold;
	}

	public boolean isPassThru()
	{
		return passThru;
	}

	public void setPassThru(boolean passThru)
	{
		this.passThru = passThru;
	}

	/**
	 * Returns the live object; since there is no setter, entries are added in place.
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getPrefix()
	{
		return prefix;
	}

	public void setPrefix(String prefix)
	{
		this.prefix = prefix;
	}

	public String getBasePath()
	{
		return basePath;
	}

	public void setBasePath(String basePath)
	{
		this.basePath = basePath;
	}

	public String getReaderClass()
	{
		return readerClass;
	}

	public void setReaderClass(String readerClass)
	{
		this.readerClass = readerClass;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

}
