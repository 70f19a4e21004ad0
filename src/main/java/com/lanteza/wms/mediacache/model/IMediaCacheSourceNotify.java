package com.lanteza.wms.mediacache.model;

/**
 * Callbacks when a media cache source is created or destroyed.
 */
public interface IMediaCacheSourceNotify
{
	public void onMediaCacheSourceCreate(IMediaCacheSource mediaCacheSource);

	public void onMediaCacheSourceDestory(IMediaCacheSource mediaCacheSource);
}
