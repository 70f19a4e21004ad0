package com.lanteza.wms.mediacache.model;

/**
 * Bytes read from a source: len bytes of buffer starting at offset.
 */
public class MediaCacheReadResult
{
	/**
	 * Callers copy from buffer starting at offset, not at index zero. len can be less than was
	 * asked for, and callers compare it.
	 */
	public byte[] buffer = null;
	public long offset = 0;
	public long len = 0;
}
