package com.lanteza.wms.mediacache.model;

/**
 * Callback called once for each item met while walking a store.
 */
public interface IMediaCacheStoreTraverseItem
{
	public void onItem(IMediaCacheStoreItem item);
}
