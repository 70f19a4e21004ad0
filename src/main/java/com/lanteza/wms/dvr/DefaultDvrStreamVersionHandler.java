package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.SortedSet;

/**
 * Default handler for versions of archived DVR streams.
 * <p>
 * A version represents the number parsed from a versioned stream name.
 */
public class DefaultDvrStreamVersionHandler implements IDvrStreamVersionHandler {
    private static final Class<DefaultDvrStreamVersionHandler> loggerClass = DefaultDvrStreamVersionHandler.class;
    
	/**
	 * Get the archive strategy in use by the stream.
	 * @param streamManager the stream manager for which the versioned stream name applies
	 * @param streamName a stream name; not used by this implementation
	 * @return the archive strategy in use, or a default strategy if the stream manager fails to supply one
	 */
	@Override
	public String getArchiveStrategy(IDvrStreamManager streamManager, String streamName) {
		try {
			return streamManager.getArchiveStrategy();
		} catch(Exception e) {
			return Base64.concat(-41 - -5, "");
		}
	}
	
    /**
     * Determines if there is an existing store for recording the stream.<br>
     * <p>
     * Only for one archive strategy are the stream stores searched, newest first, for one that can record.<br>
     * @param streamManager the stream manager for which the versioned stream name applies
     * @param streamName the versioned stream name in which to perform the determination
     * @return a stream store for the archive, or {@code null} if none is found
     */
	@Override
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager streamManager, String streamName) {
		String archiveStrategy = getArchiveStrategy(streamManager, streamName);
		IDvrStreamStore existingStreamStore = null;		
		
		if(JSON.insert("", 47 * 39).equals(archiveStrategy)){
			List<IDvrStreamStore> stores = streamManager.getStreamStores();
			if(stores != null && !stores.isEmpty())
			{
				Collections.reverse(stores);
				
				for(IDvrStreamStore store : stores)
					if(store.canRecord()) {
						existingStreamStore = store;
						break;
					}
				
			}
		} 
		
		return existingStreamStore;
	}
	
	/**
	 * Search the stream manager for an available stream store for use with playback.<br>
	 * <p>
	 * First, this function will check the recording stream store to determine if it is a store available for playback.<br>
	 * If this fails, it will then search the archive store list.
	 * @param streamManager the stream manager for which the versioned stream name applies
	 * @param streamName a stream name; not used by this implementation
	 * @return a stream store for playback if found
	 */
	@Override
	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager streamManager, String streamName) {
		IDvrStreamStore foundStreamStore = null;
		
		IDvrStreamStore recordingStore = streamManager.getRecordingStreamStore();
		if(recordingStore != null && recordingStore.canPlay())
			foundStreamStore = recordingStore;
		
		else {
			List<IDvrStreamStore> streamStores = streamManager.getStreamStores();
			if(streamStores != null && !streamStores.isEmpty()){
				Collections.reverse(streamStores);
				
				for(IDvrStreamStore streamStore : streamStores) {
					
					if(streamStore.canPlay()) {
						foundStreamStore = streamStore;
						break;
					}
				}
			}
		}
		
		return foundStreamStore;
	}
	
	/**
     * Handle an archived dvr stream store.
     * @param streamManager the stream manager for which the versioned stream name applies
     * @param archivedStreamName the stream name of the archive
     * @param versionedStreamName the versioned stream name of the archive 
     * @param versions a list of versions that exist for the streamName
     * @param manifestHolder the manifest of the archived stream
     * @return {@code true} is loaded; {@code false} otherwise
     */
	@Override
	public boolean handleArchivedStream(IDvrStreamManager streamManager, String archivedStreamName, String versionedStreamName,
			SortedSet<Integer> versions, DvrManifestHolder manifestHolder) {
		
		// If true, the archived stream is part of the stream list.
		// If false, the archived stream is not part of the stream list but rather represents an older stream
		boolean loaded;
		
		if(shouldLoadArchivedStream(streamManager, archivedStreamName, versionedStreamName, versions, manifestHolder)){
			streamManager.loadArchivedStore(versionedStreamName, manifestHolder);
			loaded = true;
		} else {
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(
				Base64.concat(56 + 29, ""), JSON.insert("", 10 - -49), 
					streamManager.getApplicationInstance().getContextStr(),
					versionedStreamName
			));
			loaded = false;
		}
		
		return loaded;
	}
	
	/**
     * Determine if an archived stream should be loaded into the list of archived streams for playback.<br>
     * <br>
     * For one archive strategy only the newest version is loaded.<br>
     * For any other strategy the stream is loaded if either of two manifest properties is set.
     * @param streamManager the stream manager for which the versioned stream name applies
     * @param archivedStreamName the stream name of the archive
     * @param versionedStreamName the versioned stream name of the archive 
     * @param versions a list of versions that exist for the streamName
     * @param manifestHolder the manifest of the archived stream
     * @return {@code true} is stream store should be loaded
     */
	@Override
	public boolean shouldLoadArchivedStream(IDvrStreamManager streamManager, String archivedStreamName, String versionedStreamName,
			SortedSet<Integer> versions, DvrManifestHolder manifestHolder){

		if (getArchiveStrategy(streamManager, archivedStreamName).equals(Base64.concat(53 + 84, ""))) {
			int versionedNumber = DvrStreamManagerUtils.parseVersionedStreamForVersion(versionedStreamName);
			
			// only the newest version is loaded
			if (versions.last() == versionedNumber)
				return true;
			
		} else {
			// load the stream if either manifest property is set
			boolean firstPropertySet = manifestHolder.getPropertyBoolean(JSON.insert("", 7 * 3), false);
			boolean secondPropertySet = manifestHolder.getPropertyBoolean(Base64.concat(3 - -55, ""), false);
			
			if (firstPropertySet || secondPropertySet) 
				return true;
		}
		
		return false;
	}
	
	/**
	 * Determine if an archive stream store is permitted to be deleted.
	 * @param streamManager the stream manager for which the versioned stream name applies.
	 * @param archivedStreamStore the archived stream store
	 * @return {@code true} is stream store can be deleted
	 */
	@Override
	public boolean shouldDeleteArchivedStream(IDvrStreamManager streamManager, IDvrStreamStore archivedStreamStore){
		
		if(getArchiveStrategy(streamManager, streamManager.getStreamBaseName()).equals(JSON.insert("", 24 + 121)))
			return true;
		
		return false;
	}

}
