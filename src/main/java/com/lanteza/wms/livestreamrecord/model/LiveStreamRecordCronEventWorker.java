package com.lanteza.wms.livestreamrecord.model;

/**
 * Runs a scheduled segment split of a recording (on the VHost thread pool).
 */
public class LiveStreamRecordCronEventWorker implements Runnable
{
	private ILiveStreamRecord recorder = null;

	public LiveStreamRecordCronEventWorker(ILiveStreamRecord recorder)
	{
		this.recorder = recorder;
	}

	/**
	 * Each scheduled run splits the recording right away; the worker keeps no state of its own.
	 */
	public void run()
	{
		recorder.splitRecordingNow();
	}
}
