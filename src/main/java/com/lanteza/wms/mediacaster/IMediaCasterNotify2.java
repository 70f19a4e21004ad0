package com.lanteza.wms.mediacaster;

/**
 * Adds connection and stream start and stop callbacks to IMediaCasterNotify.
 */
public interface IMediaCasterNotify2 extends IMediaCasterNotify
{
	public void onConnectStart(IMediaCaster mediaCaster);

	public void onConnectSuccess(IMediaCaster mediaCaster);

	public void onConnectFailure(IMediaCaster mediaCaster);

	public void onStreamStart(IMediaCaster mediaCaster);

	public void onStreamStop(IMediaCaster mediaCaster);
}
