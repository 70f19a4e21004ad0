package com.lanteza.wms.dvr;

/**
 * Holds raw chunks per manifest chunk entry for the store given to init.
 */
public interface IDvrChunkMemoryCache
{
	public void init(IDvrStreamStore store);
	public DvrChunk retrieveRawChunk(DvrManifestChunkEntry entry);
	public void addToCache(DvrManifestChunkEntry entry, DvrChunk chunk);
}
