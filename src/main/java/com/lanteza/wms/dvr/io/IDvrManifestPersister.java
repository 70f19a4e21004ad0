package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;
import java.util.SortedSet;

public interface IDvrManifestPersister
{
	public void init(IApplicationInstance appInstance, IDvrFileSystem fileSystem, IDvrStreamStore store);
	/**
	 * The recordable store passes each chunk group whose artifacts it has just deleted.
	 */
	public void purgeIndividualManifests(SortedSet<String> chunkGroupsToPurge);
	/**
	 * The recordable store always passes true.
	 */
	public void persistMainManifest(boolean overwrite);
	public void persistManifestRecord(List<DvrManifestEntry> list);
}
