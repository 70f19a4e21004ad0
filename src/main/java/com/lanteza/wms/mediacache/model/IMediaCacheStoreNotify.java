package com.lanteza.wms.mediacache.model;

/**
 * Callbacks when a media cache store is created or destroyed.
 */
public interface IMediaCacheStoreNotify
{
	public void onMediaCacheStoreCreate(MediaCacheStore store);

	public void onMediaCacheStoreDestory(MediaCacheStore store);
}
