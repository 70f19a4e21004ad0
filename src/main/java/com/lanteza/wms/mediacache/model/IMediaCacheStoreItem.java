package com.lanteza.wms.mediacache.model;

import java.util.Properties;

/**
 * The on-disk side of a cache item: paths, properties, length and mask of stored blocks.
 */
public interface IMediaCacheStoreItem
{
	public MediaCacheStore getStore();

	public long length();

	public void setLength(long length);

	public String getMediaPath();

	public String getPropertiesPath();

	public String getBlockPath();

	public Properties getProperties();

	public void setProperties(Properties properties);

	public byte[] getBlockMask();

	public void setBlockMask(byte[] data);

	/**
	 * Updates the mask for the byte range given by position and length.
	 */
	public void updateBlockMask(byte[] data, long position, long length);

	public void initMedia(long mediaLength);
}
