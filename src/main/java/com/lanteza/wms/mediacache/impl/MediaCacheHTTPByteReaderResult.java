package com.lanteza.wms.mediacache.impl;

/**
 * Result of an HTTP HEAD or ranged GET against a cache source: status, lengths, the response bytes
 * (headers then content), the range the server answered and how long it took.
 */
public class MediaCacheHTTPByteReaderResult
{
	public int status = 0;
	public long contentLength = 0;
	public long lastModified = 0;
	public byte[] buffer = null;
	/**
	 * Bytes of buffer before the content begins.
	 */
	public long headerLength = 0;
	public long roffset = 0;
	public long rlen = 0;
	public int tries = 0;
	public long elapseTime = 0;
}
