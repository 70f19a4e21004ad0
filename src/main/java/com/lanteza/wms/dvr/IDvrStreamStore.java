package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

import java.util.List;

/**
 * One version of a recorded DVR stream: its manifest, its chunks and its recording state.
 */
public interface IDvrStreamStore
{
	public void init();
	public void shutdown();
	public void reset();
	public String getStreamName();
	public String getContextStr();
	public IApplicationInstance getAppInstance();
	public IDvrStreamManager getDvrManager();
	public WMSProperties getProperties();
	public IDvrFileSystem getFileSystem();
	public IDvrManifest getManifest();
	public IDvrChunker getChunker();
	public IDvrPurgeController getPurgeController();
	public int getDvrStorageWindowSeconds();

	public boolean isLoaded();
	public boolean isLive();
	public boolean isRecording();
	public boolean isRecordingPaused();
	public boolean canRecord();
	public boolean canPlay();
	/**
	 * These override the flags set at construction; the recordable store starts with both true.
	 */
	public void setCanRecord(boolean canRecord);
	public void setCanPlay(boolean canPlay);
	public boolean hasEncryption();
	public void setHasEncryption(boolean hasEncryption);
	public boolean hasAudio();
	public boolean hasVideo();
	public boolean hasData();

	/**
	 * The recordable store rewrites its main manifest only when startRecording returns true.
	 */
	public boolean startRecording();
	public boolean stopRecording();
	public boolean pauseRecording();
	public boolean resumeRecording();

	/**
	 * Each count goes with the packet holder that follows it in the argument list.
	 */
	public DvrChunkStorageInfo storeChunks(int chunkCount, DvrPacketHolder storeChunks, int audio128Count, DvrPacketHolder audio128Chunks, int video256Count, DvrPacketHolder video256Chunks);
	public boolean storeOnMetadata(long timeCode, long clipTime, AMFPacket metaData);
	public void addManifestEntries(List<DvrManifestEntry> entries);
	public void purgeEntries(DvrManifestEntryRangeGroup rangeGroup);

	public DvrChunk getDvrChunkByIndex(int type, int index);
	public DvrChunk getDvrChunkNearTime(int type, long time, long tolerance);
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index);
	public DvrManifestEntry getRecordedEntryByTime(int type, long time);
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long time, int limit);
	public long getClosestStartTime(int type, long time);
}
