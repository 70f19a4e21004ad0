package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.List;

/**
 * Manages the versioned DVR stores of one live stream: recording, playback stores and repeater items.
 */
public interface IDvrStreamManager extends ILiveStreamPacketizer
{
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem packItem);
	public IApplicationInstance getApplicationInstance();
	/**
	 * May be null; a store then keeps its own empty WMSProperties.
	 */
	public WMSProperties getProperties();
	/**
	 * Stores build their context string as this value plus "/" and the stream name.
	 */
	public String getContextStr();
	public boolean isActive();
	public void touch(long touchTimestamp);
	public int getLiveStreamPacketizerId();
	public void shutdown();

	public String getStreamBaseName();
	public String getPacketizerName();
	public IDvrStreamStore getRecordingStreamStore();
	public void setRecordingStreamStore(IDvrStreamStore recordingStore);
	public IDvrStreamStore getDefaultStreamingStore();
	public void setDefaultStreamingStore(IDvrStreamStore streamingStore);
	public List<IDvrStreamStore> getStreamStores();
	public IDvrStreamStore getHighestVersionedStore();
	public int getHighestVersion();
	public IDvrStreamStore getStreamStore(String streamName);
	public void removeStreamStore(String streamStoreToRemove);

	/**
	 * DvrStreamStoreBase refuses a pause unless recording and not paused, and a resume unless
	 * paused.
	 */
	public IDvrStreamStore startRecording();
	public IDvrStreamStore stopRecording();
	public IDvrStreamStore pauseRecording();
	public IDvrStreamStore resumeRecording();
	public boolean canRecord();
	public boolean isRecording();
	public boolean isRecordingPaused();
	public IDvrStreamStore loadArchivedStore(String storeStreamName, DvrManifestHolder newStoreHolder);
	public void deleteArchivedStore(String storeToDelete);
	public void resetStream();
	public void resetStream(IMediaStream stream);
	public void startStream(IMediaStream stream);
	public void handlePacket(IMediaStream stream, AMFPacket packet);

	/**
	 * DvrStreamStoreBase.storeChunks returns an info with index -1 when nothing was stored.
	 */
	public DvrChunkStorageInfo storeChunks(int chunkCount, DvrPacketHolder storeChunks, int audio128Count, DvrPacketHolder audio128Chunks, int video256Count, DvrPacketHolder video256Chunks);
	public boolean storeOnMetadata(long timeCode, long clipTime, AMFPacket metaData);

	public void addDvrRecordingListener(IDvrRecordingListener dvrListener);
	public void removeDvrRecordingListener(IDvrRecordingListener dvrListener);
	public void notifyTimeReset(IDvrStreamStore store, long timeCodeBase, long timeCode, TimeMapRecord timeCodeEntry);
	public void addDvrStoreListener(IDvrStoreListener dvrListener);
	public void removeDvrStoreListener(IDvrStoreListener dvrListener);
	public void notifyDvrStreamStoreCreate(IDvrStreamStore store);
	public void notifyDvrStreamStoreInit(IDvrStreamStore store);
	public void notifyDvrStreamStoreDestroy(IDvrStreamStore store);
	public void notifyDvrStreamStoreLoaded(IDvrStreamStore store);
	public void notifyDvrStreamStorageDeleted(IDvrStreamStore store, IDvrFileSystem fileSystem, boolean isDeleted);

	/**
	 * Seconds. A store copies this in init(), and zero or less turns off its window purging.
	 */
	public int getDvrStorageWindowSeconds();
	public int getMinimumAvailableChunks();
	public String getArchiveStrategy();
	public String getDvrStorageDir();
	public IDvrStreamVersionHandler getStreamVersionHandler();
	public void setStreamVersionHandler(IDvrStreamVersionHandler handler);
	public String getChunkReaderClass();
	public String getChunkWriterClass();
	public String getDvrFileSystemClass();

	public long getRepeaterLastSeqence();
	public void addRepeaterHeartBeatItem();
	public void stateChange(String streamStoreName, DvrStreamStoreState newStoreState);
	public void initialManifest(String streamStoreName, IDvrManifest manifestToRepeater);
	public void initialManifestEnd(String streamStoreName);
	public void initialAttributes(String streamStoreName, int dvrWindowSeconds);
	public void getInitialRepeaterItems(List<DvrRepeaterHolder> list);
	public void purgeManifestEntries(String streamStoreName, DvrManifestEntryRangeGroup rangeGroup);
	public void addManifestEntries(String streamStoreName, List<DvrManifestEntry> manifestEntries, String repeaterKey);
	public void getRepeaterItemsDvr(List<DvrRepeaterHolder> list, long startFromId);

	public DvrBaseEncryptionInfoDelegate getEncryptionDelegate();
	public String getEncryptionRepeaterSharedSecret();
	public List<IDvrEncryptionInfo> getCurrentEncryptions();
}
