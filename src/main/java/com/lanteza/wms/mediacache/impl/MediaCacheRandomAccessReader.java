/*
 * Adapts a media-cache reader to the IRandomAccessReader interface. init builds the path, finds
 * the application's media cache, maps the request to a cache media name and acquires a cache
 * reader, taking its item and length. open re-acquires after a close and requires the item to
 * exist. Reads are clamped to the item length and counted by the optional I/O trackers, and close
 * returns the reader to the cache.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.ITrackRandomAccessReaderPerformance;
import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacache.model.IMediaCacheItem;
import com.lanteza.wms.mediacache.model.IMediaCacheReader;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public class MediaCacheRandomAccessReader implements IRandomAccessReader, ITrackRandomAccessReaderPerformance
{
	private IOPerformanceCounter streamIOTracker = null;
	private IOPerformanceCounter clientIOTracker = null;

	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	protected String fullPath = "";
	/**
	 * Only stored and returned; no read or seek here uses it.
	 */
	protected int direction = 1;
	
	protected MediaCache mediaCache = null;

	private IMediaCacheItem currentItem = null;
	private IMediaCacheReader reader = null;
	private boolean open = false;
	/**
	 * Length captured when the reader is acquired, used to keep reads inside the item.
	 */
	private long itemLength = 0;
	
	/**
	 * Stays null when no media cache was found, which makes acquireItem do nothing.
	 */
	private String contextMediaName = null;
		
	
	public void init(IApplicationInstance appInstance, IMediaStream stream, String srcPath, String mediaName, String mediaExt)
	{
		this.basePath = srcPath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExt;
		fullPath = this.basePath+""+this.mediaName;

		// Check for Cache Support
		if (mediaCache == null)
			mediaCache = MediaCacheImpl.getMediaCache(appInstance);
		
		if (mediaCache != null)
		{
			contextMediaName = mediaCache.getMediaNameFromContext(appInstance,stream,srcPath, mediaName, mediaExt);
			acquireItem();
		}
	}
	
	private final void acquireItem()
	{
		if (contextMediaName != null)
		{
			reader = mediaCache.acquireReader(contextMediaName);
			if (reader != null)
			{
				currentItem = reader.getMediaCacheItem();
				itemLength = reader.length();
			}
		}
	}
	
	/**
	 * After close() the reader and item are null, so open acquires them again using the saved
	 * contextMediaName.
	 */
	public void open() throws IOException
	{
		if (currentItem == null || reader == null)
			acquireItem();
		
		if (currentItem == null)
			throw new IOException(Base64.concat(110 + 100, "")+mediaName);

		if (!currentItem.exists())
			throw new IOException(Base64.concat(47 * 15, "")+mediaName);
		
		open = true;
	}

	public void close() throws IOException
	{
		if (currentItem != null && reader != null)
			mediaCache.releaseReader(reader);
			
		currentItem = null;
		reader = null;
		open = false;
	}
	
	public boolean isOpen()
	{
		return open;
	}
	
	/**
	 * True once a cache reader is held, even if the item's file was not found.
	 */
	public boolean exists()
	{
		return (reader != null);
	}
	
	public String getBasePath()	{
		return basePath;
	}
	
	public int getDirecton() {
		return direction;
	}
	
	public void setDirecton(int direction) {
		this.direction = direction;
	}

	public String getMediaExtension() {
		return mediaExtension;
	}
	
	public String getMediaName() {
		return mediaName;
	}
	
	public String getPath()	{
		return fullPath;
	}

	public long lastModified()
	{
		return (reader != null?reader.lastModified():0);
	}

	public long length()
	{
		return (reader != null?reader.length():0);
	}

	/**
	 * Negative positions are clamped to 0. Without a reader the call is ignored.
	 */
	public void seek(long pos)
	{
		if (pos < 0)
			pos = 0;
		if (reader != null)
			reader.seek(pos);
	}

	public long getFilePointer()
	{
		return (reader != null?reader.getFilePointer():0);
	}

	/**
	 * Returns 0 when not open or when the pointer is at or past the item length. With itemLength
	 * 1000, pointer 900 and length 256, only 100 bytes are requested. Both trackers are credited
	 * with the count actually returned.
	 */
	public int read(byte[] buf, int off, int length)
	{
		if (!isOpen())
			return 0;
		
		int len = 0;
		if (reader != null)
		{
			if (reader.getFilePointer()+length > itemLength)
			{
				length = (int) (itemLength-reader.getFilePointer());
			}
			if (length > 0)
			{
				len = reader.read(buf,off,length);
				if (streamIOTracker != null)
					streamIOTracker.incrementFileIn(len);
				if (clientIOTracker != null)
					clientIOTracker.incrementFileIn(len);
			}
		}
		
		return len;
	}

	public void setClientIOTracker(IOPerformanceCounter performanceTracker)
	{
		clientIOTracker = performanceTracker;
	}

	public void setStreamIOTracker(IOPerformanceCounter performanceTracker)
	{
		streamIOTracker = performanceTracker;
	}

}
