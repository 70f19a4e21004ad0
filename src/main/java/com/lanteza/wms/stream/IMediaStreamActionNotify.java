package com.lanteza.wms.stream;

/**
 * Listener of a stream's play, publish, pause, seek and stop actions.
 */
public interface IMediaStreamActionNotify
{
	public void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset);
	/**
	 * Publish and unpublish carry the same record and append flags, so a listener can pair them.
	 */
	public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend);
	public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend);
	public void onPause(IMediaStream stream, boolean isPause, double location);
	public void onSeek(IMediaStream stream, double location);
	public void onStop(IMediaStream stream);
}
