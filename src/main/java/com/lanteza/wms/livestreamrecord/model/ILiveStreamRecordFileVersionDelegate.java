package com.lanteza.wms.livestreamrecord.model;

/**
 * Names the next file of a recording when files are versioned or segmented.
 */
public interface ILiveStreamRecordFileVersionDelegate
{
	/**
	 * Takes the whole recording, so a name can draw on its path, segment number or start time.
	 */
	public String getFilename(ILiveStreamRecord liveStreamRecord);
}
