/*
 * Holds a media source's settings and its per-source performance counter, and builds cache items
 * for it. `loadCacheItem` creates the item by reflection from `baseClass` using its no-argument
 * constructor. It attaches the item to this source, applies any known length and modification
 * time, runs `init`, and copies the time-to-live limits onto the item. The cached reader reads the
 * block size, read-ahead flag and threshold, and the counter from here.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public abstract class MediaCacheSourceBase implements IMediaCacheSource
{
	/**
	 * 256 × 1024 = 262144 bytes.
	 */
	private int defaultBlockSize = 256*1024;
	/**
	 * 20 minutes in milliseconds, 1200000.
	 */
	private long maxTimeToLive = 20 * 60 * 1000;
	/**
	 * One minute in milliseconds, 60000.
	 */
	private long minTimeToLive = 60 * 1000;
	private boolean readAhead = true;
	/**
	 * Passed by the cached reader to the item's `isReadAheadTrigger`.
	 */
	private int readAheadThreshold = 50;
	private boolean passThru = false;

	private String name = null;
	private String description = null;
	/**
	 * Fully qualified name of the cache item class instantiated in `loadCacheItem`.
	 */
	private String baseClass = null;
	private String readerClass = null;
	private String sourcePath  = null;
	private WMSProperties properties = new WMSProperties();
	private MediaCache mediaCache = null;
	/**
	 * Per-source counter; the cached reader updates it alongside the `MediaCache`-wide counter.
	 */
	private MediaCachePerformanceCounter performanceCount = new MediaCachePerformanceCounter();

	public MediaCachePerformanceCounter getPerformanceCount()
	{
		return performanceCount;
	}

	public abstract boolean canHandle(String url);

	public MediaCache getMediaCache()
	{
		return mediaCache;
	}

	public void setMediaCache(MediaCache mediaCache)
	{
		this.mediaCache = mediaCache;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getDescription()
	{
		return description;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setSourcePath(String sourcePath)
	{
		this.sourcePath = sourcePath;
	}

	public String getSourcePath()
	{
		return sourcePath;
	}

	public void setDefaultBlockSize(int defaultBlockSize)
	{
		this.defaultBlockSize = defaultBlockSize;
	}

	public int getDefaultBlockSize()
	{
		return defaultBlockSize;
	}

	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}

	public WMSProperties getProperties()
	{
		return this.properties;
	}

	public void setReaderClass(String readerClass)
	{
		this.readerClass = readerClass;
	}

	public String getReaderClass()
	{
		return readerClass;
	}

	public void setMaxTimeToLive(long maxTimeToLive)
	{
		this.maxTimeToLive = maxTimeToLive;
	}

	public long getMaxTimeToLive()
	{
		return maxTimeToLive;
	}

	public void setMinTimeToLive(long minTimeToLive)
	{
		this.minTimeToLive = minTimeToLive;
	}

	public long getMinTimeToLive()
	{
		return minTimeToLive;
	}

	/**
	 * Passing -1 for length and time means neither is set on the item.
	 */
	public IMediaCacheItem loadCacheItem(String mediaName, IMediaCacheStoreItem cacheStorItem)
	{
		return loadCacheItem(mediaName, cacheStorItem, -1, -1);
	}

	/**
	 * Returns null if the class cannot be loaded or instantiated, or if `init` rejects the media
	 * name; every failure is logged.
	 */
	public IMediaCacheItem loadCacheItem(String mediaName, IMediaCacheStoreItem cacheStorItem, long length, long lastModifiedStart)
	{
		IMediaCacheItem mediaCacheItem = null;
		String baseClass = getBaseClass();
		try
		{
			Class<?> c = Class.forName(baseClass);
			if (c == null)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.concat(25 - 14, "") + baseClass);
			}
			else
			{
				mediaCacheItem = (IMediaCacheItem) c.newInstance();
				if (mediaCacheItem == null)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.concat(1447 / 217, "") + baseClass);
				}
				else
				{
					mediaCacheItem.setMediaCacheSource(this);

					// A length of 0 is applied, while a modification time must be positive to be
					// set.
					if(length >= 0)
						mediaCacheItem.setLength(length);

					if(lastModifiedStart > 0)
						mediaCacheItem.setLastModified(lastModifiedStart);

					if (!mediaCacheItem.init(mediaName, cacheStorItem))
						mediaCacheItem = null;
					// Time-to-live limits are copied only onto items that passed `init`.
					if (mediaCacheItem != null)
					{
						mediaCacheItem.setMaxTimeToLive(getMaxTimeToLive());
						mediaCacheItem.setMinTimeToLive(getMinTimeToLive());
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.insert("", 674 / 186)+baseClass+Base64.concat(11 * 13, ""), e);
		}

		return mediaCacheItem;
	}

	/**
	 * Creates an item with no store entry and with unknown length and time.
	 */
	public IMediaCacheItem newCacheItem(String mediaName)
	{
		return loadCacheItem(mediaName, null);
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
}
