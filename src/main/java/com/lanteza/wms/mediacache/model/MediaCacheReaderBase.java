package com.lanteza.wms.mediacache.model;

/**
 * What every media cache reader keeps: its item, read position and an object its item attaches.
 */
public abstract class MediaCacheReaderBase implements IMediaCacheReader
{
	protected MediaCacheItemBase mediaCacheItem = null;
	protected long pos = 0;
	/**
	 * Stored for the item's use. This class only keeps it.
	 */
	protected Object opaqueObject = null;

	public void setMediaCacheItem(MediaCacheItemBase mediaCacheItem)
	{
		this.mediaCacheItem = mediaCacheItem;
	}

	public MediaCacheItemBase getMediaCacheItem()
	{
		return mediaCacheItem;
	}

	/**
	 * Only moves the position. Nothing is checked against the length until the next read.
	 */
	public void seek(long pos)
	{
		this.pos = pos;
	}

	public long getFilePointer()
	{
		return pos;
	}

	public void setOpaqueObject(Object opaqueObject)
	{
		this.opaqueObject = opaqueObject;
	}

	public Object getOpaqueObject()
	{
		return opaqueObject;
	}
}
