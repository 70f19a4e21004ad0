package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;

public class DvrRepeaterStreamStore extends DvrStreamStoreBase implements IDvrStreamStore {
    private final static Class<DvrRepeaterStreamStore> logClass = DvrRepeaterStreamStore.class;

    /**
     * DvrRepeaterStreamStore constructor
     * @param dvrManager the DVR stream manager
     * @param streamName the stream that is associated with the stream store
     */
    public DvrRepeaterStreamStore(IDvrStreamManager dvrManager, String streamName) {
        super(dvrManager, streamName);
        // Set these to support repeater behavior where the stream store is
        // never recording or serving as a live source and the only allowed
        // operation is to provide playback based on another store.
        super.canRecord = false;
        super.canPlay = true;
        super.isRecording = false;
        super.isLive = false;
        super.isRecordingPaused = false;
    }

    /**
     * Initializes the store through the base implementation.
     */
    @Override
    public void init() {
        super.init();
    }

    protected void initializeStorageSystem() {
        // NOOP
    }

    protected void initPurgeController() {
    	// NO OP
    }

    protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry chunkEntry) {
        return null;
    }

	public void createManifest() {
		manifest = new DvrRepeaterManifest(this);
        manifest.initialize();
	}

    protected void removeArtifacts(Collection<DvrManifestEntry> collection) {
    	// NO OP
    }

    /**
     * Marks the stream as live.
     * 
     * @param isLive
     */
    public void setIsLive(boolean isLive) {
        super.isLive = isLive;
    }

    public boolean startRecording() {
        WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.concat(49 * 11, ""), JSON.insert("", 17 - -63), getContextStr()));
        return false;
    }

    public boolean pauseRecording() {
        WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("", 41 * 21), Base64.concat(-27 - 28, ""), getContextStr()));
        return false;
    }

    public boolean resumeRecording() {
        WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.concat(-27 - 28, ""), JSON.insert("", 101 + 43), getContextStr()));
        return false;
    }
    
    @Override
    public boolean stopRecording() {
        WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.concat(49 * 41, ""), Base64.concat(279 / 70, ""), getContextStr()));
        return false;
    }
}
