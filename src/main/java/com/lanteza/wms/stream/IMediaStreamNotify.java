package com.lanteza.wms.stream;

/**
 * Listeners registered on a MediaStreamMap receive these calls.
 */
public interface IMediaStreamNotify
{
	/**
	 * Called after a stream is created and added.
	 */
	public void onMediaStreamCreate(IMediaStream stream);
	/**
	 * Called before the stream is shut down and removed.
	 */
	public void onMediaStreamDestroy(IMediaStream stream);
}
