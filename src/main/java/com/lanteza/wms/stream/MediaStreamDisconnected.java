package com.lanteza.wms.stream;

/**
 * A stream that is connected to no client or source; used where a stream object is needed for context only.
 */
public class MediaStreamDisconnected extends MediaStream
{
	/**
	 * Does nothing.
	 */
	public void publish()
	{
	}

	/**
	 * Does nothing.
	 */
	public void trim()
	{
	}
}
