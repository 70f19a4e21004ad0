package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.stream.IMediaStream;

/**
 * Decides whether a live stream is recorded by a DVR recorder (set by the application).
 */
public interface ILiveStreamDvrRecorderControl
{
	/**
	 * Asked once per recorder name and stream.
	 */
	public boolean shouldDvrRecord(String recorderName, IMediaStream stream);
}
