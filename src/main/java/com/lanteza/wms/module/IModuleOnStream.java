package com.lanteza.wms.module;

import com.lanteza.wms.stream.IMediaStream;

/**
 * Hooks run when a media stream is created and when it is destroyed.
 */
public interface IModuleOnStream
{
	public void onStreamCreate(IMediaStream stream);

	public void onStreamDestroy(IMediaStream stream);
}
