package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify;

/**
 * Hands a recorded stream's publish and unpublish on to its recorder.
 */
public class LiveStreamRecordActionNotifier implements IMediaStreamActionNotify
{
	/**
	 * Only publish and unpublish matter to a recording; play, pause, seek and stop are ignored.
	 */
	private ILiveStreamRecord recorder = null;

	/**
	 * The recorder must not be null, since each event goes straight to it.
	 */
	public LiveStreamRecordActionNotifier(ILiveStreamRecord recorder)
	{
		this.recorder = recorder;
	}

	public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
	{
		recorder.onPublish();
	}

	public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
	{
		recorder.onUnPublish();
	}

	public void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset)
	{
	}

	public void onPause(IMediaStream stream, boolean isPause, double location)
	{
	}

	public void onSeek(IMediaStream stream, double location)
	{
	}

	public void onStop(IMediaStream stream)
	{
	}
}
