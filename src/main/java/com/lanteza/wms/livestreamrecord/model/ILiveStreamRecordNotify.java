package com.lanteza.wms.livestreamrecord.model;

/**
 * Told when each recorded segment begins and when it ends.
 */
public interface ILiveStreamRecordNotify
{
	public void onSegmentStart(ILiveStreamRecord liveStreamRecord);

	public void onSegmentEnd(ILiveStreamRecord liveStreamRecord);
}
