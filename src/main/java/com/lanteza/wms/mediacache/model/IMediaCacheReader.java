package com.lanteza.wms.mediacache.model;

/**
 * Reader bound to one cache item, with seek and read over the item's bytes.
 */
public interface IMediaCacheReader
{
	public void setMediaCacheItem(MediaCacheItemBase mediaCacheItem);

	public MediaCacheItemBase getMediaCacheItem();

	public void open();

	public void close();

	public long length();

	public long lastModified();

	public void seek(long pos);

	public long getFilePointer();

	public int read(byte[] buffer, int offset, int len);

	/**
	 * Holds one caller-supplied object for the reader's user.
	 */
	public void setOpaqueObject(Object opaqueObject);

	public Object getOpaqueObject();
}
