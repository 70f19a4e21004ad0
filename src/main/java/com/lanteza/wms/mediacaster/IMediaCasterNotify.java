package com.lanteza.wms.mediacaster;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;

/**
 * Callbacks on a media caster's lifecycle: creation, destruction, player registration and setting
 * its source stream.
 */
public interface IMediaCasterNotify
{
	public void onMediaCasterCreate(IMediaCaster mediaCaster);

	public void onMediaCasterDestroy(IMediaCaster mediaCaster);

	public void onRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player);

	public void onUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player);

	public void onSetSourceStream(IMediaCaster mediaCaster, IMediaStream stream);
}
