package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;

import java.util.SortedSet;

/**
 * Decides which versioned store of a stream records, plays, is loaded or is deleted.
 */
public interface IDvrStreamVersionHandler
{
	public String getArchiveStrategy(IDvrStreamManager streamManager, String streamName);
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager streamManager, String streamName);
	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager streamManager, String streamName);
	/**
	 * versions is a SortedSet, so the version numbers come in its sort order and without
	 * duplicates.
	 */
	public boolean handleArchivedStream(IDvrStreamManager streamManager, String archivedStreamName, String versionedStreamName, SortedSet<Integer> versions, DvrManifestHolder manifestHolder);
	/**
	 * Takes the same arguments as handleArchivedStream, including the properties read from the
	 * main manifest.
	 */
	public boolean shouldLoadArchivedStream(IDvrStreamManager streamManager, String archivedStreamName, String versionedStreamName, SortedSet<Integer> versions, DvrManifestHolder manifestHolder);
	public boolean shouldDeleteArchivedStream(IDvrStreamManager streamManager, IDvrStreamStore archivedStreamStore);
}
