package com.lanteza.wms.stream;

/**
 * A media reader's position in its file (opaque to the player).
 */
public interface IMediaReaderStreamPosition
{
	/**
	 * Tells whether this position can still be used.
	 */
	public boolean isValid();
}
