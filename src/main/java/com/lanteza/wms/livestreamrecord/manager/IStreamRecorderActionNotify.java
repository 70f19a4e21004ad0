package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.wms.stream.IMediaStream;

/**
 * Receives the lifecycle events of a managed recorder, from creation through segments to stop.
 */
public interface IStreamRecorderActionNotify
{
	public void onCreateRecorder(StreamRecorder recorder);

	public void onStartRecorder(StreamRecorder recorder);

	public void onStopRecorder(StreamRecorder recorder);

	public void onSplitRecorder(StreamRecorder recorder);

	public void onSwitchRecorder(StreamRecorder recorder, IMediaStream newStream);

	public void onSegmentStart(StreamRecorder recorder);

	public void onSegmentEnd(StreamRecorder recorder);
}
