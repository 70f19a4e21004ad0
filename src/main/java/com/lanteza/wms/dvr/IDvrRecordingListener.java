package com.lanteza.wms.dvr;

public interface IDvrRecordingListener
{
	public void recordingStarted(IDvrStreamStore store);
	public void recordingPaused(IDvrStreamStore store);
	public void recordingResumed(IDvrStreamStore store);
	public void recordingReset(IDvrStreamStore store);
	public void recordingStopped(IDvrStreamStore store);
	/**
	 * The arguments follow IDvrStreamManager.notifyTimeReset in the same order.
	 */
	public void timeReset(IDvrStreamStore store, long reason, long timeIncrement, TimeMapRecord baseTime);
}
