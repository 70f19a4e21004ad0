package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Common part of a DVR stream store: recording state, the manifest, and the chunk index.
 * Each stored chunk set gets one index; its video (9), audio (8) and data (18) chunks are entered in the
 * manifest under that index and start at the store's running DVR time.
 */
public abstract class DvrStreamStoreBase implements IDvrStreamStore
{
	private static final Class<DvrStreamStoreBase> logClass = DvrStreamStoreBase.class;

	/**
	 * Channel type codes. Audio, video and data are the chunk channels whose stop times advance
	 * dvrTime in addManifestEntries; metadata entries count with nextMetadataIndex and every other
	 * type with nextChunkIndex.
	 */
	public static final int TYPE_AUDIO = 8;
	public static final int TYPE_VIDEO = 9;
	public static final int TYPE_DATA = 18;
	public static final int TYPE_METADATA = 0;
	public static final int TYPE_CODEC = 999;
	public static final int TYPE_TIMEMAP = 998;

	protected IDvrStreamManager dvrManager;
	protected String streamName;
	protected IApplicationInstance appInstance = null;
	protected WMSProperties properties = new WMSProperties();
	protected String contextStr = "";

	protected boolean canRecord = true;
	protected boolean canPlay = true;
	protected boolean isRecording = false;
	protected boolean isLive = false;
	protected boolean isRecordingPaused = false;
	protected boolean hasEncryption = false;
	public boolean isManifestLoaded = false;

	protected IDvrManifest manifest = null;
	protected IDvrFileSystem fileSystem = null;
	protected IDvrChunker chunker = null;
	protected IDvrPurgeController purgeController = null;
	protected int dvrWindowSeconds = 0;
	/**
	 * Handed to the chunker in init(), so a change after init() does not reach it.
	 */
	protected int chunkGroupDuration = 600;

	/**
	 * One index is shared by the video, audio and data chunks of a set, so "9/5" and "8/5" belong
	 * together.
	 */
	protected int nextChunkIndex = 0;
	protected int nextMetadataIndex = 0;
	/**
	 * Start of the next chunk set on the DVR time line, in ms. It grows by the longest duration of
	 * each stored set.
	 */
	protected long dvrTime = 0;
	/**
	 * Wall-clock ms of the last window purge that found entries; -1 until then.
	 */
	protected long lastPurgeTime = -1;
	/**
	 * Compared by reference in updateCodecs, not by equals.
	 */
	protected MediaCodecInfoAudio lastAudioCodec = null;
	protected MediaCodecInfoVideo lastVideoCodec = null;
	/**
	 * Keyed by chunkKey, as in "9/12". Guarded by this; purgeEntries removes entries under the
	 * same key.
	 */
	protected final Map<String, DvrChunk> chunks = new HashMap<String, DvrChunk>();

	protected String smoothRandomString = null;
	protected String sanJoseRandomString = null;
	protected String cupertinoMediaName = null;
	protected int videoPID = 0x100;
	protected int audioPID = 0x101;
	protected int dataPID = 0x102;

	public DvrStreamStoreBase(IDvrStreamManager dvrManager, String streamName)
	{
		this.dvrManager = dvrManager;
		this.streamName = streamName;
	}

	@Override
	public void init()
	{
		if (dvrManager != null)
		{
			appInstance = dvrManager.getApplicationInstance();
			// A manager without properties leaves the store's own empty WMSProperties in place.
			if (dvrManager.getProperties() != null)
				properties = dvrManager.getProperties();
			dvrWindowSeconds = dvrManager.getDvrStorageWindowSeconds();
			contextStr = dvrManager.getContextStr() + "/" + streamName;
		}
		else
			contextStr = streamName;
		// Long.toHexString drops leading zeros, so each string is 1 to 16 hex digits.
		Random random = new Random();
		smoothRandomString = Long.toHexString(random.nextLong());
		sanJoseRandomString = Long.toHexString(random.nextLong());
		cupertinoMediaName = streamName;
		// The manifest gets its context only after createManifest sets it. The chunker is built
		// before initializeStorageSystem and initPurgeController, so subclasses can call
		// getChunker() there.
		createManifest();
		if (manifest != null)
			manifest.setContextStr(contextStr);
		chunker = new DvrArtifactChunker(this, chunkGroupDuration);
		initializeStorageSystem();
		initPurgeController();
	}

	/** Creates this store's manifest. */
	public abstract void createManifest();

	/** Sets up the file system the store persists to (if any). */
	protected abstract void initializeStorageSystem();

	/** Sets up the controller that purges entries out of the DVR window (if any). */
	protected abstract void initPurgeController();

	/** A chunk that is not held in memory, read from the store's storage. */
	protected abstract DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry chunkEntry);

	/** Removes the stored artifacts of purged entries. */
	protected abstract void removeArtifacts(Collection<DvrManifestEntry> collection);

	/** Keeps a stored chunk; returns where it went (null: memory only). */
	protected DvrChunkArtifact persistChunk(int type, int index, long dvrStart, DvrChunk chunk)
	{
		// Null makes storeChunk enter an artifact named by chunkArtifactName with an empty first
		// argument.
		return null;
	}

	/** Keeps new manifest entries in storage. */
	protected void persistManifestEntries(List<DvrManifestEntry> entries)
	{
	}

	@Override
	public void shutdown()
	{
		synchronized (this)
		{
			isRecording = false;
			isLive = false;
		}
	}

	@Override
	public synchronized void reset()
	{
		// Recording flags stay as they are. The index drops back to 0, so the next stored set
		// writes a time map entry again.
		if (manifest != null)
			manifest.initialize();
		chunks.clear();
		nextChunkIndex = 0;
		nextMetadataIndex = 0;
		dvrTime = 0;
		lastAudioCodec = null;
		lastVideoCodec = null;
	}

	@Override
	public String getStreamName()
	{
		return streamName;
	}

	@Override
	public String getContextStr()
	{
		return contextStr;
	}

	@Override
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	@Override
	public IDvrStreamManager getDvrManager()
	{
		return dvrManager;
	}

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public IDvrFileSystem getFileSystem()
	{
		return fileSystem;
	}

	@Override
	public IDvrManifest getManifest()
	{
		return manifest;
	}

	@Override
	public IDvrChunker getChunker()
	{
		return chunker;
	}

	@Override
	public IDvrPurgeController getPurgeController()
	{
		return purgeController;
	}

	@Override
	public int getDvrStorageWindowSeconds()
	{
		return dvrWindowSeconds;
	}

	public void setDvrStorageWindowSeconds(int dvrWindowSeconds)
	{
		this.dvrWindowSeconds = dvrWindowSeconds;
	}

	@Override
	public boolean isLoaded()
	{
		return isManifestLoaded;
	}

	@Override
	public boolean isLive()
	{
		return isLive;
	}

	@Override
	public boolean isRecording()
	{
		return isRecording;
	}

	@Override
	public boolean isRecordingPaused()
	{
		return isRecordingPaused;
	}

	@Override
	public boolean canRecord()
	{
		return canRecord;
	}

	@Override
	public boolean canPlay()
	{
		return canPlay;
	}

	@Override
	public void setCanRecord(boolean canRecord)
	{
		this.canRecord = canRecord;
	}

	@Override
	public void setCanPlay(boolean canPlay)
	{
		this.canPlay = canPlay;
	}

	@Override
	public boolean hasEncryption()
	{
		return hasEncryption;
	}

	@Override
	public void setHasEncryption(boolean hasEncryption)
	{
		this.hasEncryption = hasEncryption;
	}

	@Override
	public boolean hasAudio()
	{
		return manifest != null && !manifest.getManifestChannel(TYPE_AUDIO).isEmpty();
	}

	@Override
	public boolean hasVideo()
	{
		return manifest != null && !manifest.getManifestChannel(TYPE_VIDEO).isEmpty();
	}

	@Override
	public boolean hasData()
	{
		return manifest != null && !manifest.getManifestChannel(TYPE_DATA).isEmpty();
	}

	@Override
	public synchronized boolean startRecording()
	{
		// Also clears a pause. Calling it while already recording still returns true.
		if (!canRecord)
			return false;
		isRecording = true;
		isLive = true;
		isRecordingPaused = false;
		return true;
	}

	@Override
	public synchronized boolean stopRecording()
	{
		if (!isRecording)
			return false;
		isRecording = false;
		isLive = false;
		isRecordingPaused = false;
		return true;
	}

	@Override
	public synchronized boolean pauseRecording()
	{
		if (!isRecording || isRecordingPaused)
			return false;
		isRecordingPaused = true;
		return true;
	}

	@Override
	public synchronized boolean resumeRecording()
	{
		if (!isRecording || !isRecordingPaused)
			return false;
		isRecordingPaused = false;
		return true;
	}

	/**
	 * Stores one chunk set (video, audio, data holders with their durations in ms) under the next index.
	 */
	@Override
	public synchronized DvrChunkStorageInfo storeChunks(int videoDuration, DvrPacketHolder videoChunks, int audioDuration, DvrPacketHolder audioChunks, int dataDuration, DvrPacketHolder dataChunks)
	{
		// A refused call returns index -1 and consumes no index.
		if (!isRecording || isRecordingPaused || manifest == null)
			return new DvrChunkStorageInfo(-1L);

		boolean hasV = hasPackets(videoChunks);
		boolean hasA = hasPackets(audioChunks);
		boolean hasD = hasPackets(dataChunks);
		// Empty holders on all three channels also leave nextChunkIndex unchanged.
		if (!hasV && !hasA && !hasD)
			return new DvrChunkStorageInfo(-1L);

		int index = nextChunkIndex++;
		long start = dvrTime;
		DvrChunkStorageInfo info = new DvrChunkStorageInfo(index);
		List<DvrManifestEntry> added = new ArrayList<DvrManifestEntry>();

		// Video wins over audio, audio over data. Its packet and UTC timecodes seed the time map
		// and codec entries.
		DvrPacketHolder first = hasV ? videoChunks : (hasA ? audioChunks : dataChunks);
		// Only index 0 gets a time map entry. After addManifestEntries has raised the index, no
		// new one is written.
		if (index == 0)
		{
			TimeMapRecord record = new TimeMapRecord(start, first.getPacketTimecode(), first.getUtcTimecode());
			added.add(new DvrManifestTimeMapEntry(0, index, start, first.getPacketTimecode(), first.getUtcTimecode(), record));
		}
		// This must run before storeChunk, which copies lastVideoCodec and lastAudioCodec into the
		// chunks.
		DvrManifestEntry codecEntry = updateCodecs(index, start, first, videoChunks, audioChunks);
		if (codecEntry != null)
			added.add(codecEntry);

		if (hasV)
		{
			added.add(storeChunk(TYPE_VIDEO, index, start, videoDuration, videoChunks));
			info.vDvrStartTime = start;
			info.vPacketTime = videoChunks.getPacketTimecode();
		}
		if (hasA)
		{
			added.add(storeChunk(TYPE_AUDIO, index, start, audioDuration, audioChunks));
			info.aDvrStartTime = start;
			info.aPacketTime = audioChunks.getPacketTimecode();
		}
		if (hasD)
		{
			added.add(storeChunk(TYPE_DATA, index, start, dataDuration, dataChunks));
			info.dDvrStartTime = start;
			info.dPacketTime = dataChunks.getPacketTimecode();
		}

		manifest.addToManifest(added);
		persistManifestEntries(added);
		// All channels of the next set start at the same time. Example: video 4000, audio 3980,
		// data 0 ms from start 20000 gives dvrTime 24000.
		dvrTime = start + Math.max(videoDuration, Math.max(audioDuration, dataDuration));
		// Runs while holding the lock. purgeEntries re-enters the same monitor, which Java allows.
		purgeOutsideWindow();
		return info;
	}

	private static boolean hasPackets(DvrPacketHolder holder)
	{
		// A group counts only by packet count. A single holder counts when it carries a packet.
		return holder != null && (holder.getPacketCount() > 0 || (!holder.isGroup() && holder.getPacket() != null));
	}

	/** A codec entry when the codecs of this chunk set differ from the ones last entered. */
	protected DvrManifestEntry updateCodecs(int index, long start, DvrPacketHolder first, DvrPacketHolder videoChunks, DvrPacketHolder audioChunks)
	{
		MediaCodecInfoVideo v = findCodec(videoChunks, MediaCodecInfoVideo.class);
		MediaCodecInfoAudio a = findCodec(audioChunks, MediaCodecInfoAudio.class);
		// A new but equal codec object counts as a change; a missing codec never does. The entry
		// carries both last codecs even if only one changed.
		boolean changed = (v != null && v != lastVideoCodec) || (a != null && a != lastAudioCodec);
		if (!changed)
			return null;
		if (v != null)
			lastVideoCodec = v;
		if (a != null)
			lastAudioCodec = a;
		return new DvrManifestCodecEntry(index, start, first.getPacketTimecode(), first.getUtcTimecode(), lastAudioCodec, lastVideoCodec);
	}

	private static <T> T findCodec(DvrPacketHolder holder, Class<T> cls)
	{
		if (holder == null)
			return null;
		// The holder's own codec info wins over that of its members; a group yields its first
		// matching member.
		IMediaCodecInfo info = holder.getCodecInfo();
		if (cls.isInstance(info))
			return cls.cast(info);
		if (holder.isGroup())
		{
			for (DvrPacketHolder h : holder.getHolders())
			{
				if (cls.isInstance(h.getCodecInfo()))
					return cls.cast(h.getCodecInfo());
			}
		}
		return null;
	}

	protected DvrManifestChunkEntry storeChunk(int type, int index, long start, int duration, DvrPacketHolder holder)
	{
		DvrChunk chunk = new DvrChunk();
		chunk.setBytes(packetsToChunkBytes(holder));
		chunk.setDvrStart(start);
		chunk.setDuration(duration);
		chunk.setPacketStart(holder.getPacketTimecode());
		chunk.setPacketStart90(holder.getPacketTimecode90());
		chunk.setUtcStart(holder.getUtcTimecode());
		chunk.setEncrypts(holder.getEncryptions());
		// Bits per second. Example: 500000 bytes over 4000 ms gives 500000*8*1000/4000 = 1000000.
		// The long arithmetic keeps the product from overflowing int. A zero duration leaves the
		// bitrate unset.
		if (duration > 0)
			chunk.setBitrate((int)((chunk.getBytes().length * 8L * 1000L) / duration));
		// Data chunks get no codec info.
		if (type == TYPE_VIDEO)
			chunk.setMediaInfoVideo(lastVideoCodec);
		else if (type == TYPE_AUDIO)
			chunk.setMediaInfoAudio(lastAudioCodec);

		DvrChunkArtifact artifact = persistChunk(type, index, start, chunk);
		if (artifact == null)
			artifact = new DvrChunkArtifact("", chunkArtifactName(type, index), chunk.getBytes().length);
		DvrManifestChunkEntry entry = new DvrManifestChunkEntry(type, index, start, start + duration, holder.getPacketTimecode(), holder.getUtcTimecode(), artifact, holder.getEncryptions());
		chunks.put(chunkKey(type, index), chunk);
		return entry;
	}

	protected static String chunkArtifactName(int type, int index)
	{
		return type + "_" + index + ".chunk";
	}

	private static String chunkKey(int type, int index)
	{
		return type + "/" + index;
	}

	/**
	 * Chunk payload: packet count, then per packet its serialized length and serialized form.
	 */
	public static byte[] packetsToChunkBytes(DvrPacketHolder holder)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		if (holder.isGroup())
		{
			for (DvrPacketHolder h : holder.getHolders())
			{
				if (h.getPacket() != null)
					packets.add(h.getPacket());
			}
		}
		else if (holder.getPacket() != null)
			packets.add(holder.getPacket());
		try
		{
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(bout);
			dout.writeInt(packets.size());
			for (AMFPacket packet : packets)
			{
				byte[] data = packet.serializePacket();
				dout.writeInt(data.length);
				dout.write(data);
			}
			dout.flush();
			return bout.toByteArray();
		}
		catch (Exception e)
		{
			// Any exception yields an empty array rather than a zero count.
			return new byte[0];
		}
	}

	/** The packets of a chunk written by {@link #packetsToChunkBytes}. */
	public static List<AMFPacket> chunkBytesToPackets(byte[] bytes)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		// ByteBuffer reads big-endian by default, matching packetsToChunkBytes. A short array
		// throws BufferUnderflowException.
		ByteBuffer bb = ByteBuffer.wrap(bytes);
		int count = bb.getInt();
		for (int i = 0; i < count; i++)
		{
			byte[] data = new byte[bb.getInt()];
			bb.get(data);
			packets.add(AMFPacket.deserializePacket(data));
		}
		return packets;
	}

	@Override
	public synchronized boolean storeOnMetadata(long timeCode, long clipTime, AMFPacket metaData)
	{
		if (!isRecording || isRecordingPaused || manifest == null || metaData == null)
			return false;
		byte[] data = metaData.getData();
		// onMetadata entries number separately from chunk sets. They sit at the current dvrTime,
		// which is the start of the next set.
		int index = nextMetadataIndex++;
		DvrChunkArtifact artifact = new DvrChunkArtifact("", "metadata_" + index, data == null ? 0 : data.length);
		DvrManifestOnMetadataEntry entry = new DvrManifestOnMetadataEntry(index, dvrTime, timeCode, clipTime, artifact, data);
		manifest.add(entry);
		List<DvrManifestEntry> added = new ArrayList<DvrManifestEntry>();
		added.add(entry);
		persistManifestEntries(added);
		return true;
	}

	@Override
	public void addManifestEntries(List<DvrManifestEntry> entries)
	{
		if (manifest == null || entries == null)
			return;
		manifest.addToManifest(entries);
		// Counters move to one past the highest index seen, so later stored entries do not reuse
		// an index. Codec and time map entries also raise nextChunkIndex.
		for (DvrManifestEntry entry : entries)
		{
			if (entry.getType() == TYPE_AUDIO || entry.getType() == TYPE_VIDEO || entry.getType() == TYPE_DATA)
				dvrTime = Math.max(dvrTime, entry.getStopTimecode());
			if (entry.getType() == TYPE_METADATA)
				nextMetadataIndex = Math.max(nextMetadataIndex, entry.getIndex() + 1);
			else
				nextChunkIndex = Math.max(nextChunkIndex, entry.getIndex() + 1);
		}
	}

	@Override
	public void purgeEntries(DvrManifestEntryRangeGroup rangeGroup)
	{
		if (manifest == null || rangeGroup == null || rangeGroup.isEmpty())
			return;
		List<DvrManifestEntry> removed = manifest.purgeEntries(rangeGroup);
		// Only the cache removal holds the lock; artifacts are removed after it is released.
		synchronized (this)
		{
			for (DvrManifestEntry entry : removed)
				chunks.remove(chunkKey(entry.getType(), entry.getIndex()));
		}
		removeArtifacts(removed);
	}

	/** Drops the entries that ended before the DVR window. */
	protected void purgeOutsideWindow()
	{
		// A window of zero or less turns window purging off.
		if (dvrWindowSeconds <= 0)
			return;
		// Example: dvrTime 700000 ms with a 600 s window gives windowStart 100000. Nothing is
		// purged until dvrTime passes the window length.
		long windowStart = dvrTime - dvrWindowSeconds * 1000L;
		if (windowStart <= 0)
			return;
		DvrManifestEntryRangeGroup group = manifest.getEntriesToPurge(windowStart);
		if (!group.isEmpty())
		{
			lastPurgeTime = System.currentTimeMillis();
			purgeEntries(group);
		}
	}

	@Override
	public DvrChunk getDvrChunkByIndex(int type, int index)
	{
		DvrChunk chunk;
		// The cache is read under the lock; the storage read happens outside it.
		synchronized (this)
		{
			chunk = chunks.get(chunkKey(type, index));
		}
		if (chunk != null || manifest == null)
			return chunk;
		DvrManifestEntry entry = manifest.getRecordedEntryByIndex(type, index);
		// Only chunk entries can be read back from storage; other types yield null.
		if (!(entry instanceof DvrManifestChunkEntry))
			return null;
		chunk = retrieveChunkFromDvrStore((DvrManifestChunkEntry)entry);
		if (chunk == null)
			WMSLoggerFactory.getLogger(logClass).debug(contextStr + ": chunk not found: " + type + "/" + index);
		return chunk;
	}

	@Override
	public DvrChunk getDvrChunkNearTime(int type, long time, long tolerance)
	{
		if (manifest == null)
			return null;
		// An exact time key is tried first, then the last entry starting at or before time.
		// Example: time 10000 with an entry starting at 8000 and tolerance 1500 gives null.
		DvrManifestEntry entry = manifest.getRecordedEntryByTimeKey(type, time);
		if (entry == null)
			entry = manifest.getManifestChannel(type).getRecordedEntryStartingBeforeTime(time, true);
		if (entry == null || Math.abs(entry.getStartTimecode() - time) > tolerance)
			return null;
		return getDvrChunkByIndex(type, entry.getIndex());
	}

	@Override
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index)
	{
		return manifest == null ? null : manifest.getRecordedEntryByIndex(type, index);
	}

	@Override
	public DvrManifestEntry getRecordedEntryByTime(int type, long time)
	{
		return manifest == null ? null : manifest.getRecordedEntryByTimeKey(type, time);
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long time, int limit)
	{
		return manifest == null ? new ArrayList<DvrManifestEntry>() : manifest.getRecordedEntriesWithLimit(type, time, limit);
	}

	@Override
	public long getClosestStartTime(int type, long time)
	{
		// Without a manifest the requested time comes back unchanged.
		return manifest == null ? time : manifest.getClosestStartTime(type, time);
	}

	public String getSmoothRandomString()
	{
		return smoothRandomString;
	}

	public String getSanJoseRandomString()
	{
		return sanJoseRandomString;
	}

	public String getCupertinoMediaName()
	{
		return cupertinoMediaName;
	}

	public int getVideoPID()
	{
		return videoPID;
	}

	public int getAudioPID()
	{
		return audioPID;
	}

	public int getDataPID()
	{
		return dataPID;
	}

	@Override
	public String toString()
	{
		// "chunks" shows the next index, not the number of cached chunks.
		return getClass().getSimpleName() + "[" + streamName + " recording:" + isRecording + " live:" + isLive + " chunks:" + nextChunkIndex + " dvrTime:" + dvrTime + "]";
	}
}
