package com.lanteza.wms.stream;

public interface IMediaStreamTimecodeControl
{
	/**
	 * Restarts the timecodes of the stream from zero.
	 */
	public void resetTimecodes();
}
