package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.DvrChunkReaderUtils;
import com.lanteza.wms.dvr.io.DvrChunkWriterUtils;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;

import java.util.Collection;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * The store a recording DVR stream manager writes to. Chunks are held in memory and, when the manager's
 * file system class gives a file system, written to it with their manifest records.
 */
public class DvrRecordableStreamStore extends DvrStreamStoreBase implements IDvrStreamStore
{
	protected IDvrManifestPersister manifestPersister = null;

	public DvrRecordableStreamStore(IDvrStreamManager dvrManager, String streamName)
	{
		super(dvrManager, streamName);
		super.canRecord = true;
		super.canPlay = true;
		// the manifest is kept here, not received from an origin
		super.isManifestLoaded = true;
	}

	@Override
	public void createManifest()
	{
		manifest = new DvrInternalManifest();
	}

	@Override
	protected void initializeStorageSystem()
	{
		// Without an app instance or manager no storage is set up and chunks stay in memory only.
		if (appInstance == null || dvrManager == null)
			return;
		// Example: context "app/inst" and stream "cam1" give the container "app/inst/cam1".
		String container = appInstance.getContextStr() + IDvrFileSystem.separator + streamName;
		fileSystem = DvrFileSystemFactory.createInstance(appInstance, dvrManager.getDvrFileSystemClass(), dvrManager.getDvrStorageDir(), container);
		if (fileSystem == null)
			return;
		// An existing file system is reused; if it is absent and cannot be created, fileSystem is
		// cleared so later writes return early.
		if (!fileSystem.doesFileSystemExist() && !fileSystem.createFileSystem())
		{
			fileSystem = null;
			return;
		}
		// The persister exists only once storage is usable, so a null persister means no manifest
		// is written.
		manifestPersister = new DvrManifestPersister();
		manifestPersister.init(appInstance, fileSystem, this);
		manifestPersister.persistMainManifest(true);
	}

	@Override
	protected void initPurgeController()
	{
		// The time passed to purge is ignored; each purge trims whatever lies outside the window.
		purgeController = new IDvrPurgeController()
		{
			public long getCurrentTime()
			{
				return System.currentTimeMillis();
			}

			public long getLastPurgeTime()
			{
				return lastPurgeTime;
			}

			public void purge(long currentTime)
			{
				purgeOutsideWindow();
			}
		};
	}

	@Override
	protected DvrChunkArtifact persistChunk(int type, int index, long dvrStart, DvrChunk chunk)
	{
		if (fileSystem == null || chunker == null)
			return null;
		// Chunks are grouped into containers by DVR start time; a group's container is created
		// when its first chunk arrives.
		String container = chunker.determineChunkGroupIdentifier(dvrStart);
		// A container that cannot be made leaves the chunk with no artifact.
		if (!fileSystem.exists(container) && !fileSystem.createContainer(container))
			return null;
		String name = chunkArtifactName(type, index);
		DvrChunkWriterUtils.persistChunk(this, appInstance, container + IDvrFileSystem.separator + name, chunk);
		// The artifact records the chunk's byte length as passed to the writer.
		return new DvrChunkArtifact(container, name, chunk.getBytes().length);
	}

	@Override
	protected void persistManifestEntries(List<DvrManifestEntry> entries)
	{
		if (manifestPersister != null)
			manifestPersister.persistManifestRecord(entries);
	}

	@Override
	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry chunkEntry)
	{
		// A chunk with no artifact was never written, so it cannot be read back.
		DvrChunkArtifact artifact = chunkEntry.getDvrArtifact();
		if (fileSystem == null || artifact == null)
			return null;
		return DvrChunkReaderUtils.retrieveChunk(this, appInstance, artifact.getPath());
	}

	@Override
	protected void removeArtifacts(Collection<DvrManifestEntry> collection)
	{
		if (fileSystem == null || collection == null)
			return;
		// A sorted set, so each chunk group's manifest is purged once however many of its
		// artifacts were deleted.
		SortedSet<String> containers = new TreeSet<String>();
		for (DvrManifestEntry entry : collection)
		{
			// Only chunk entries own files; other entry kinds are skipped.
			if (!(entry instanceof DvrManifestChunkEntry))
				continue;
			DvrChunkArtifact artifact = ((DvrManifestChunkEntry)entry).getDvrArtifact();
			// Without a container the artifact cannot be located.
			if (artifact == null || artifact.container == null || artifact.container.length() == 0)
				continue;
			fileSystem.delete(artifact.container, artifact.artifact);
			containers.add(artifact.container);
		}
		if (manifestPersister != null && !containers.isEmpty())
			manifestPersister.purgeIndividualManifests(containers);
	}

	@Override
	public boolean startRecording()
	{
		// The main manifest is rewritten after each successful start and left alone when starting
		// fails.
		boolean ret = super.startRecording();
		if (ret && manifestPersister != null)
			manifestPersister.persistMainManifest(true);
		return ret;
	}
}
