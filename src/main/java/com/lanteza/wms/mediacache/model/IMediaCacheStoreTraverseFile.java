package com.lanteza.wms.mediacache.model;

import java.io.File;

/**
 * Callback called once for each file met while walking a store.
 */
public interface IMediaCacheStoreTraverseFile
{
	public void onFile(File file);
}
