/*
 * Holds the media cache settings with their defaults, together with a list of source definitions
 * and a list of store definitions, and applies the settings to a MediaCache. Callers fill the
 * fields through the setters. configureMediaCache then copies the scalar settings and the
 * properties into the cache, and log writes the settings followed by the entries of each list.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.MediaCache;

public class MediaCacheConfig
{
	/**
	 * Class name handed to the cache as a string; it is null by default and passed through
	 * unchanged when never set.
	 */
	private String contextMapperClass = null;
	private int gcFrequency = 10000;
	/**
	 * The writer pool and read-ahead pool default to 4 and 2 threads.
	 */
	private int cacheWriterPoolSize = 4;
	private int cacheReadAheadPoolSize = 2;
	/**
	 * The cast makes the product long: 200 * 1024 * 1024 = 209,715,200 bytes. The read-ahead limit
	 * below is half that, 104,857,600.
	 */
	private long maxPendingWriteRequestSize = (long)200 * 1024 * 1024; // 200MB
	private long maxPendingReadAheadRequestSize = (long)100 * 1024 * 1024; // 100MB
	private boolean addFileExtensionIfNeeded = true;
	private boolean urlEscapeStreamNameSpaces = true;
	private boolean urlEscapeStreamNameAll = false;
	/**
	 * configureMediaCache does not copy the two reload flags; they are read through their getters
	 * and shown in toString.
	 */
	private boolean onStartReloadCache = false;
	private boolean onStartReloadCacheVerifySource = true;
	private boolean debugLog = false;

	/**
	 * Extra name-value settings. There is no setter, so callers fill this object in place through
	 * getProperties.
	 */
	private WMSProperties properties = new WMSProperties();

	/**
	 * Package-visible and replaceable through the setters. log calls both lists, so neither may be
	 * null when logging.
	 */
	MediaCacheConfigSourceList sourceList = new MediaCacheConfigSourceList();
	MediaCacheConfigStoreList storeList = new MediaCacheConfigStoreList();

	/**
	 * Concatenates a fixed label before each value and a fixed separator between values, ending
	 * with the properties' own toString. A null contextMapperClass appears as the text null
	 * through string concatenation.
	 */
	public String toString()
	{
		String ret = "";
		ret += JSON.insert("", 60 - -43);
		ret += JSON.insert("", 466 / 72)+gcFrequency;
		ret += Base64.concat(32 - -29, "");
		ret += Base64.concat(-58 - -52, "")+cacheWriterPoolSize;
		ret += JSON.insert("", 872 / 150);
		ret += JSON.insert("", 35 - 44)+cacheReadAheadPoolSize;
		ret += JSON.insert("", -29 - 45);
		ret += JSON.insert("", 10 + 69)+maxPendingWriteRequestSize;
		ret += Base64.concat(269 / 74, "");
		ret += JSON.insert("", 109 - 90)+maxPendingReadAheadRequestSize;
		ret += JSON.insert("", 63 - -51);
		ret += JSON.insert("", 53 - -18)+contextMapperClass;
		ret += JSON.insert("", 8 + 69);
		ret += Base64.concat(41 + 48, "")+addFileExtensionIfNeeded;
		ret += JSON.insert("", 69 + 17);
		ret += JSON.insert("", -60 - 38)+urlEscapeStreamNameSpaces;
		ret += Base64.concat(39 * 27, "");
		ret += Base64.concat(36 - 47, "")+urlEscapeStreamNameAll;
		ret += JSON.insert("", 47 - -64);
		ret += Base64.concat(48 - 62, "")+onStartReloadCache;
		ret += Base64.concat(-50 - -30, "");
		ret += JSON.insert("", 835 / 183)+onStartReloadCacheVerifySource;
		ret += Base64.concat(21 * 53, "");
		ret += JSON.insert("", 9 * 11)+debugLog;
		ret += Base64.concat(55 * 51, "");
		ret += Base64.concat(-23 - -46, "")+properties.toString();
		
		// no source or store list for toString()
		
		return ret;
	}

	/**
	 * Writes the settings at info level first, then every source and store entry, so the log shows
	 * the cache settings before the lists.
	 */
	public void log()
	{
		WMSLoggerFactory.getLogger(MediaCacheConfig.class).info(toString());
		sourceList.log();
		storeList.log();
	}

	
	/**
	 * Copies each setting into the cache, starting with the debug flag. The properties are copied
	 * last, through WMSProperties.cloneProperties, from this config into the cache's own
	 * properties object.
	 */
	public void configureMediaCache(MediaCache mediaCache)
	{
		mediaCache.setDebugLog(debugLog);
		mediaCache.setContextMapperClassStr(contextMapperClass);
		
		mediaCache.setGCFrequency(gcFrequency);
		
		mediaCache.setCacheWriterPoolSize(cacheWriterPoolSize);
		mediaCache.setCacheReadAheadPoolSize(cacheReadAheadPoolSize);

		mediaCache.setMaxPendingWriteRequestSize(maxPendingWriteRequestSize);
		mediaCache.setMaxPendingReadAheadRequestSize(maxPendingReadAheadRequestSize);

		mediaCache.setAddFileExtensionIfNeeded(addFileExtensionIfNeeded);
		
		mediaCache.setURLEscapeStreamNameSpaces(urlEscapeStreamNameSpaces);
		mediaCache.setURLEscapeStreamNameAll(urlEscapeStreamNameAll);
		
		WMSProperties.cloneProperties(properties, mediaCache.getProperties());
	}

	public int getGCFrequency()
	{
		return gcFrequency;
	}

	public void setGCFrequency(int gcFrequency)
	{
		this.gcFrequency = gcFrequency;
	}

	public int getCacheWriterPoolSize()
	{
		return cacheWriterPoolSize;
	}

	public void setCacheWriterPoolSize(int cacheWriterPoolSize)
	{
		this.cacheWriterPoolSize = cacheWriterPoolSize;
	}

	public int getCacheReadAheadPoolSize()
	{
		return cacheReadAheadPoolSize;
	}

	public void setCacheReadAheadPoolSize(int cacheReadAheadPoolSize)
	{
		this.cacheReadAheadPoolSize = cacheReadAheadPoolSize;
	}

	public long getMaxPendingWriteRequestSize()
	{
		return maxPendingWriteRequestSize;
	}

	public void setMaxPendingWriteRequestSize(long maxPendingWriteRequestSize)
	{
		this.maxPendingWriteRequestSize = maxPendingWriteRequestSize;
	}

	public long getMaxPendingReadAheadRequestSize()
	{
		return maxPendingReadAheadRequestSize;
	}

	public void setMaxPendingReadAheadRequestSize(long maxPendingReadAheadRequestSize)
	{
		this.maxPendingReadAheadRequestSize = maxPendingReadAheadRequestSize;
	}

	public MediaCacheConfigSourceList getSourceList()
	{
		return sourceList;
	}

	/**
	 * Replaces the whole list; this config no longer refers to the previous list object.
	 */
	public void setSourceList(MediaCacheConfigSourceList sourceList)
	{
		this.sourceList = sourceList;
	}

	public MediaCacheConfigStoreList getStoreList()
	{
		return storeList;
	}

	public void setStoreList(MediaCacheConfigStoreList storeList)
	{
		this.storeList = storeList;
	}

	/**
	 * Returns the live properties object rather than a copy, so changes made through it reach the
	 * next configureMediaCache call.
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getContextMapperClass()
	{
		return contextMapperClass;
	}

	public void setContextMapperClass(String contextMapperClass)
	{
		this.contextMapperClass = contextMapperClass;
	}

	public boolean isAddFileExtensionIfNeeded()
	{
		return addFileExtensionIfNeeded;
	}

	public void setAddFileExtensionIfNeeded(boolean addFileExtensionIfNeeded)
	{
		this.addFileExtensionIfNeeded = addFileExtensionIfNeeded;
	}

	public boolean isURLEscapeStreamNameSpaces()
	{
		return urlEscapeStreamNameSpaces;
	}

	public void setURLEscapeStreamNameSpaces(boolean urlEscapeStreamNameSpaces)
	{
		this.urlEscapeStreamNameSpaces = urlEscapeStreamNameSpaces;
	}

	public boolean isURLEscapeStreamNameAll()
	{
		return urlEscapeStreamNameAll;
	}

	public void setURLEscapeStreamNameAll(boolean urlEscapeStreamNameAll)
	{
		this.urlEscapeStreamNameAll = urlEscapeStreamNameAll;
	}
	
	public boolean isOnStartReloadCache()
	{
		return onStartReloadCache;
	}

	public void setOnStartReloadCache(boolean onStartReloadCache)
	{
		this.onStartReloadCache = onStartReloadCache;
	}

	public boolean isOnStartReloadCacheVerifySource()
	{
		return onStartReloadCacheVerifySource;
	}

	public void setOnStartReloadCacheVerifySource(boolean onStartReloadCacheVerifySource)
	{
		this.onStartReloadCacheVerifySource = onStartReloadCacheVerifySource;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}


}
