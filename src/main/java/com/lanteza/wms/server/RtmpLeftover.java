package com.lanteza.wms.server;

/**
 * Bytes of a session's input not yet consumed: buffer[offset .. offset+len).
 */
public class RtmpLeftover
{
	public byte[] buffer = null;
	public int offset = 0;
	/**
	 * len counts bytes from offset, not an end index; len 0 means nothing is left.
	 */
	public int len = 0;
}
