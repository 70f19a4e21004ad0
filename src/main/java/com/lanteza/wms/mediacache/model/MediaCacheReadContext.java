package com.lanteza.wms.mediacache.model;

/**
 * The reader on whose behalf an item reads from its source.
 */
public class MediaCacheReadContext
{
	private IMediaCacheReader reader = null;

	/**
	 * The reader is stored as given. Null is not checked.
	 */
	public MediaCacheReadContext(IMediaCacheReader reader)
	{
		this.reader = reader;
	}

	public IMediaCacheReader getReader()
	{
		return reader;
	}
}
