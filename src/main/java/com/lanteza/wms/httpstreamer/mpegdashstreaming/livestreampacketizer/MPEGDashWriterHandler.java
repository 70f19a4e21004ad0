/*
 * Packages a live stream into fragmented MP4 segments for MPEG-DASH, one chunk at a time. Each
 * chunk runs through startChunk, then addToChunk for each packet, then endChunk. startChunk resets
 * the per-chunk state and picks up encryption info. addToChunk queues audio and video packets that
 * are not codec config. endChunk calls createChunkM4S and then advances chunkId. createChunkM4S
 * merges the queued packets by timecode and rescales their times, encrypting samples when CENC
 * info is present. It then writes combined, audio-only and video-only media and init segments into
 * chunk set slot 0. Codec changes, resets, chunk starts and ends, and every queued packet are also
 * recorded as sequenced repeater holders that other readers can replay from. One lock object
 * guards all shared state and is also handed to the chunk set.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.cenc.CencDRMInfo;
import com.lanteza.wms.drm.cenc.CencEncryptorFactory;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.cenc.ICencEncryptor;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerPendingFragment;
import com.lanteza.wms.httpstreamer.model.ILiveStreamPacketizerChunkWriter;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHandler;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHolder;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashIndexItemH264;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashLiveIndexItem;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndexItem;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashSampleAuxiliaryData;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.media.mp4.fragment.MP4MediaPacket;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Receives chunk-writer callbacks from the packet handler it registers itself with in init. It
 * also serves stored chunks, init segments, MIME types and index data through getters that take
 * the same lock.
 */
public class MPEGDashWriterHandler implements ILiveStreamPacketizerChunkWriter
{
	protected static final Class<MPEGDashWriterHandler> CLASS = MPEGDashWriterHandler.class;
	protected static final String CLASSNAME = "";
	
	protected IApplicationInstance appInstance = null;
	
	public static final int BITRATE_DEFAULT_AUDIO = 96000;
	public static final int BITRATE_DEFAULT_VIDEO = 500000;

	protected static final int VIDEOTRACKID = 2;
	protected static final int AUDIOTRACKID = 1;
	 
	protected LiveStreamPacketizerMPEGDash liveStreamPacketizer = null;
	protected MediaCodecInfoAudio codecInfoAudio = null;
	protected MediaCodecInfoVideo codecInfoVideo = null;

	/**
	 * Every packet passes through this handler via handlePacket. init gives it this object as its
	 * chunk writer, a sort time of 600 and the chunk duration target.
	 */
	protected LiveStreamPacketizerPacketHandler packetHandler = new LiveStreamPacketizerPacketHandler();
	protected IMediaStream stream = null;
	protected String streamName = JSON.insert("", -48 - -57);
	
	/**
	 * This single monitor guards the packet lists, codec info, bitrates, CENC info, repeater list
	 * and chunk sets. createChunkSet gives the same object to each MPEGDashChunkSet, so both sides
	 * synchronize on one lock.
	 */
	protected Object lock = new Object();

	/**
	 * Holds -1 until startChunk stores the first packet time of the current chunk. endChunk passes
	 * this value to createChunkM4S as the chunk start.
	 */
	protected long startTimecode = -1;
	protected int audioCodecId = -1;
	protected int videoCodecId = -1;
	
	/**
	 * These lists hold one chunk's non-config packets in arrival order. getSortedPackets drains
	 * them while merging, and both startChunk and endChunk clear them again.
	 */
	protected List<LiveStreamPacketizerPacketHolder> audioPackets = new ArrayList<LiveStreamPacketizerPacketHolder>();
	protected List<LiveStreamPacketizerPacketHolder> videoPackets = new ArrayList<LiveStreamPacketizerPacketHolder>();
	
	/**
	 * Starts at 1 and is raised once by each endChunk, even when no segment was built. It keys the
	 * stored chunks, tags every repeater holder and becomes the fragment sequence number.
	 */
	protected long chunkId = 1;
		
	/**
	 * The four slots are indexed through mapChunkSetIndex by the delivery getters. createChunkSet
	 * fills slot 0, and a slot that was never created makes those getters warn and return null.
	 */
	protected MPEGDashChunkSet[] chunkSets = new MPEGDashChunkSet[4];
	
	private int trimChunkCount = 5;
	private int chunkLogLimit = 10;

	private boolean debugLog = false;
	private boolean debugIndex = false;
	
	/**
	 * indexWindow caps how many of the newest chunks indexStream lists. repeaterWindow sets how
	 * many chunk ids back repeater holders are kept before trimming.
	 */
	private int indexWindow = 5;
	private int repeaterWindow = 5;
	
	/**
	 * A value of -1 means not yet measured. createChunkM4S sets each bitrate from the first chunk
	 * with a positive duration, and the getters report 0 until then.
	 */
	private long audioBitrate = -1;
	private long videoBitrate = -1;

	/**
	 * This is the divisor that turns chunkStopTimecode into video ticks. For example, 3000 * 90000
	 * / 1000 gives 270000.
	 */
	private int durationScale = 1000;
	
	/**
	 * Stays -1 until the first chunk that has video and a positive duration. After that it is
	 * never recomputed.
	 */
	private double frameRate = -1;
	private boolean mpdPublishTime = false;
	private int chunkDurationTarget = 10000;
	private CencInfo cencInfo = null;
	/**
	 * endChunk rebuilds this from cencInfo before each chunk is written. Any non-null value makes
	 * createChunkM4S encrypt samples and record subsample data.
	 */
	private ICencEncryptor cencEncryptor = null;
	/**
	 * Remembers the KID last logged in startChunk, so a log line appears only when the key id
	 * changes.
	 */
	private String lastKid = null;
	
	/**
	 * The next sequence number to hand out. Each holder is built with the current value, and then
	 * the counter is raised, so holder sequences run 0, 1, 2 and so on without gaps.
	 */
	private long repeaterSequence = 0;
	private List<MPEGDashRepeaterHolder> repeaterHolders = new ArrayList<MPEGDashRepeaterHolder>();
	/**
	 * The largest repeater list size seen right after a trim.
	 */
	private int repeaterPeakSize = 0;

	private String encryptionSharedSecret = null;
	protected String originRepeaterContext = null;

	/**
	 * Delegates to the packetizer, so it needs init to have run first; before that
	 * liveStreamPacketizer is null.
	 */
	protected String getContextStr()
	{
		return this.liveStreamPacketizer.getContextStr();
	}
	
	
	/**
	 * Reads under the lock and maps the unmeasured value -1 to 0.
	 */
	public long getBitrateAudio()
	{
		long bitrate = 0;
		
		synchronized (lock)
		{
			bitrate = audioBitrate >= 0 ? audioBitrate : 0;	
		}
		
		return bitrate;
	}
	
	public long getBitrateVideo()
	{
		long bitrate = 0;
		
		synchronized (lock)
		{
			bitrate = videoBitrate >= 0 ? videoBitrate : 0;	
		}
		
		return bitrate;
	}
	
	/**
	 * Calling the two locked getters while already holding the lock is fine, because Java monitors
	 * are reentrant. The sum therefore reads both values in one consistent moment.
	 */
	public long getBitrate()
	{
		long bitrate = 0;
		
		synchronized (lock)
		{
			bitrate = getBitrateAudio()+getBitrateVideo();	
		}
		
		return bitrate;
	}

	/**
	 * Replaces whatever set is in the slot and gives the new set the shared lock, so chunks stored
	 * earlier in that slot are dropped. Only type 0 also receives MIME types.
	 */
	private final MPEGDashChunkSet createChunkSet(int type)
	{
		MPEGDashChunkSet chunkSet = new MPEGDashChunkSet();
		
		chunkSets[type] = chunkSet;
		chunkSet.setLock(lock);
		
		switch (type)
		{
			case 0:
				chunkSet.setAudioMimeType(Base64.concat(43 * 11, ""));
				chunkSet.setVideoMimeType(JSON.insert("", 63 * 49));
				chunkSet.setMediaMimeType(JSON.insert("", 13 * 37));
				break;
		}
		
		return chunkSet;
	}
	
	/**
	 * Clears the per-chunk state and restarts numbering at chunk 1 with a fresh, empty slot 0. The
	 * repeater holders, measured bitrates, frame rate and codec info are kept.
	 */
	protected void doReset()
	{
		synchronized (lock)
		{
			startTimecode = -1;
			
			audioPackets.clear();
			videoPackets.clear();
			
			chunkId = 1;
			
			createChunkSet(0);
		}
	}
	
	/**
	 * Must run before any packet arrives. It wires in the packetizer, reads the tuning properties,
	 * registers this object with the packet handler and creates chunk set 0.
	 */
	public void init(LiveStreamPacketizerMPEGDash liveStreamPacketizer, String streamName, CencInfo cencInfo)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
		// Each property lookup uses the field's current value as its default, so a missing
		// property leaves the built-in setting in place.
		this.trimChunkCount = this.liveStreamPacketizer.props.getPropertyInt(JSON.insert("", -18 - -40), this.trimChunkCount);
		this.indexWindow = this.liveStreamPacketizer.props.getPropertyInt(JSON.insert("", 244 / 50), this.indexWindow);
		this.repeaterWindow = this.liveStreamPacketizer.props.getPropertyInt(Base64.concat(-27 - 32, ""), this.repeaterWindow);
		this.chunkDurationTarget = this.liveStreamPacketizer.props.getPropertyInt(JSON.insert("", 7 - -28), this.chunkDurationTarget);
		this.mpdPublishTime = this.liveStreamPacketizer.props.getPropertyBoolean(Base64.concat(22 + 84, ""), this.mpdPublishTime);
		
		this.chunkLogLimit = this.liveStreamPacketizer.props.getPropertyInt(Base64.concat(64 + 101, ""), this.chunkLogLimit);
		// The log limit is read twice, and the first result serves as the default for the second.
		// A value under the second key therefore wins whenever it is present.
		this.chunkLogLimit = this.liveStreamPacketizer.props.getPropertyInt(JSON.insert("", 61 * 55), this.chunkLogLimit);
		this.debugLog = this.liveStreamPacketizer.props.getPropertyBoolean(JSON.insert("", 1496 / 232), this.debugLog);
		this.debugIndex = this.liveStreamPacketizer.props.getPropertyBoolean(Base64.concat(23 - -59, ""), this.debugIndex);

		this.encryptionSharedSecret = this.liveStreamPacketizer.liveRepeaterEncryptionSharedSecret;
		this.originRepeaterContext = this.liveStreamPacketizer.originRepeaterContext;
		
		this.cencInfo = cencInfo;
		
		this.appInstance = this.liveStreamPacketizer.getApplicationInstance();
		this.streamName = streamName;

		this.packetHandler.setChunkWriter(this);
		this.packetHandler.setPacketSortTime(600);
		this.packetHandler.setChunkDurationTarget(this.chunkDurationTarget);
		
		createChunkSet(0);
	}
	
	/**
	 * Hands the packet to the packet handler, which later calls back into startChunk, addToChunk
	 * and endChunk.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		if (this.packetHandler != null)
			this.packetHandler.handlePacket(stream, amfPacket);
	}
	
	/**
	 * The stream and its name are swapped under the lock, so readers never see one without the
	 * other. The packet handler is then told about the stream outside the lock.
	 */
	public void startStream(IMediaStream stream)
	{
		synchronized (lock)
		{
			this.stream = stream;
			this.streamName = stream.getName();
		}
		
		if (this.packetHandler != null)
			this.packetHandler.startStream(stream);
	}
	
	
	/**
	 * The audio codec change is recorded as a repeater holder of type 6 under the current chunkId,
	 * so a replaying reader receives it before the packets that follow.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio audioInfo)
	{
		synchronized (lock)
		{
			codecInfoAudio = audioInfo;
		}
		
		MPEGDashRepeaterHolder repeaterHolder = new MPEGDashRepeaterHolder(repeaterSequence, chunkId);
		repeaterHolder.setRepeaterType(6);
		repeaterHolder.setCodecInfoAudio(audioInfo);
		
		addRepeaterHolder(repeaterHolder);
	}
	
	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		MediaCodecInfoAudio audioInfo = null;
		synchronized (lock)
		{
			audioInfo = codecInfoAudio;
		}
		
		return audioInfo;
	}
	
	/**
	 * Works like setCodecInfoAudio, but records a repeater holder of type 5 that carries the video
	 * codec info.
	 */
	public void setCodecInfoVideo(MediaCodecInfoVideo videoInfo)
	{
		synchronized (lock)
		{
			codecInfoVideo = videoInfo;
		}
		
		MPEGDashRepeaterHolder repeaterHolder = new MPEGDashRepeaterHolder(repeaterSequence, chunkId);
		repeaterHolder.setRepeaterType(5);
		repeaterHolder.setCodecInfoVideo(videoInfo);
		
		addRepeaterHolder(repeaterHolder);
	}
	
	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		MediaCodecInfoVideo videoInfo = null;
		synchronized (lock)
		{
			videoInfo = codecInfoVideo;
		}
		
		return videoInfo;
	}

	
	public void setEncInfo(CencInfo cencInfo)
	{
		synchronized (lock)
		{
			this.cencInfo = cencInfo;
		}
	}
	
	public CencInfo getEncInfo()
	{
		CencInfo cencInfo = null;
		synchronized (lock)
		{
			cencInfo = this.cencInfo;
		}
		
		return cencInfo;
	}

	
	/**
	 * The three isPacketize methods always return true, so audio, video and data packets are all
	 * accepted.
	 */
	public boolean isPacketizeAudio()
	{
		return true;
	}

	public boolean isPacketizeVideo()
	{
		return true;
	}

	public boolean isPacketizeData()
	{
		return true;
	}
	
	//
	// Repeater
	//
	
	private final void addRepeaterHolder(MPEGDashRepeaterHolder repeaterHolder)
	{
		// The holder already carries the old sequence value, so raising the counter here hands the
		// next holder the following number. The counter changes outside the lock, while the list
		// append happens under it.
		repeaterSequence++;
		synchronized (lock)
		{
			repeaterHolders.add(repeaterHolder);
		}
	}
	
	/**
	 * Returns the sequence of the newest holder, or -1 when the list is empty.
	 */
	public long getRepeaterLastSeqence()
	{
		long lastSequence = -1;
		
		synchronized (lock)
		{
			int size = repeaterHolders.size();
			if (size > 0)
				lastSequence = repeaterHolders.get(size-1).getSequence();
		}
		
		return lastSequence;
	}
	
	/**
	 * A negative sequence copies every holder. Otherwise the copy starts from the holder with the
	 * given sequence, which works because sequences are consecutive and list position equals
	 * sequence minus the first sequence.
	 */
	public void getRepeaterItemsMPEGDash(List<MPEGDashRepeaterHolder> repeaterList, long repeaterSequence)
	{
		synchronized (lock)
		{
			if (repeaterSequence < 0)
			{
				repeaterList.addAll(repeaterHolders);
			}
			else
			{
				int size = repeaterHolders.size();
				if (size > 0)
				{
					long firstRepeaterSequence = repeaterHolders.get(0).getSequence();
					// For example, with a first sequence of 100 and a request for 103, the offset
					// is 3 and holders from index 3 on are added. A request older than 100 gives a
					// negative offset and adds nothing, and a request past the end adds nothing
					// either.
					int offset = (int)(repeaterSequence-firstRepeaterSequence);
					
					if (offset >= 0)
					{
						for (int i = offset; i < size; i++)
						{
							repeaterList.add(repeaterHolders.get(i));
						}
					}
				}
			}
		}
	}
	
	/**
	 * The caller must hold the lock; endChunk calls this inside its synchronized block. Holders
	 * are removed from the front while their chunk id is older than the window, and the peak size
	 * is updated afterwards.
	 */
	private final void trimRepeaterHolders(long chunkId)
	{
		int size = repeaterHolders.size();
		
		while (size > 0)
		{
			MPEGDashRepeaterHolder firstHolder = repeaterHolders.get(0);
			
			// For example, with chunkId 12 and repeaterWindow 5, holders from chunks below 7 are
			// dropped and those from chunks 7 to 12 stay.
			if (firstHolder.getChunkId() < chunkId-repeaterWindow)
			{
				repeaterHolders.remove(0);
				size--;
			}
			else
			{
				break;
			}
		}
		
		if (repeaterHolders.size() > repeaterPeakSize)
			repeaterPeakSize = repeaterHolders.size();
	}
	
	//
	// Chunk Handling
	//
	
	public void resetStream()
	{
		// Records a marker holder with only a sequence and chunk id, so replaying readers see the
		// reset at this point in the stream.
		MPEGDashRepeaterHolder repeaterHolder = new MPEGDashRepeaterHolder(repeaterSequence, chunkId);
		addRepeaterHolder(repeaterHolder);
	}
	
	/**
	 * Starts a new chunk. It stores the start time and codec ids, empties the packet lists and
	 * chooses the CENC info for this chunk. Last, it records a chunk-start repeater holder with
	 * the chunk context.
	 */
	public void startChunk(int videoFrameDuration, int videoCodecId, int audioCodecId, long startTimecode, String chunkContext, CencInfo cencInfo)
	{
		synchronized (lock)
		{
			this.startTimecode = startTimecode;
			
			this.audioPackets.clear();
			this.videoPackets.clear();
			
			this.audioCodecId = audioCodecId;
			this.videoCodecId = videoCodecId;
		
			// When CENC info comes with the chunk, it replaces the current info. A key is then
			// derived from its repeater key bytes with the shared secret and this chunk's context,
			// and set on it. If that derivation returns null, the info keeps its existing key
			// bytes.
			if (cencInfo != null)
			{
				this.cencInfo = cencInfo;

				byte[] encRepeaterBytes = this.cencInfo.getEncRepeaterBytes();
				if (encRepeaterBytes != null)
				{
					byte[] encKeyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(encRepeaterBytes, this.encryptionSharedSecret, chunkContext);
					if (encKeyBytes != null)
						this.cencInfo.setEncKeyBytes(encKeyBytes);
				}
				
				String kid = cencInfo.getKID();
				// The KID is logged only when it differs from the last one logged, so a steady key
				// produces a single log line.
				if (!kid.equals(lastKid))
				{
					WMSLoggerFactory.getLogger(MPEGDashWriterHandler.class).info(Base64.concat(349/56, "")+getContextStr()+Base64.concat(-48-34, "")+chunkId+JSON.insert("", 38-31)+kid);
					lastKid = kid;
				}
			}
			else
			{
				// Without CENC info from the caller, the packetizer supplies the info to use for
				// the current chunkId.
				this.cencInfo = liveStreamPacketizer.updateCencInfo(chunkId);
			}
			
			// A null context falls back to the origin repeater context, and that value is what the
			// holder below records.
			if (chunkContext == null)
				chunkContext = this.originRepeaterContext;
		}
		
		// The holder is created outside the lock. It reads this.cencInfo as just chosen above.
		MPEGDashRepeaterHolder repeaterHolder = new MPEGDashRepeaterHolder(repeaterSequence, chunkId, videoFrameDuration, videoCodecId, audioCodecId, startTimecode, chunkContext, this.cencInfo);
		addRepeaterHolder(repeaterHolder);
	}
	
	/**
	 * Queues one packet for the current chunk. Codec config packets stay out of the chunk lists
	 * because createChunkM4S takes config from the stored codec info instead.
	 */
	public void addToChunk(LiveStreamPacketizerPacketHolder packetHolder)
	{
		boolean isConfig = false; 
		int type = packetHolder.getType();
		AMFPacket amfPacket = packetHolder.getPacket();
		synchronized (lock)
		{
			// Type 8 is an audio tag and type 9 a video tag. Any other type is not queued, but
			// isConfig stays false, so it still gets a repeater holder.
			switch (type)
			{
				case 8:
					isConfig = FLVUtils.isAudioCodecConfig(amfPacket);
					if (!isConfig)
						audioPackets.add(packetHolder);
					break;
				case 9:
					isConfig = FLVUtils.isVideoCodecConfig(amfPacket);
					if (!isConfig)
						videoPackets.add(packetHolder);
					break;
			}
		}
		
		// add a repeatable 
		if (!isConfig)
		{
			// Every packet that is not codec config is recorded for repeaters, tagged with the
			// chunk it belongs to.
			MPEGDashRepeaterHolder repeaterHolder = new MPEGDashRepeaterHolder(repeaterSequence, chunkId, packetHolder);
			addRepeaterHolder(repeaterHolder);
		}
	}
	
	/**
	 * Merges the audio and video lists into one list ordered by timecode. It removes each packet
	 * from the front of its source list, which leaves both lists empty. The sizes are taken once
	 * at the start, and the positions count how many packets each side has used up.
	 */
	protected List<LiveStreamPacketizerPacketHolder> getSortedPackets()
	{
		int audioPos;
		int videoPos;
		int audioSize;
		int videoSize;
		long audioTimecode;
		long videoTimecode;
		
		List<LiveStreamPacketizerPacketHolder> packetList = new ArrayList<LiveStreamPacketizerPacketHolder>();
		
		synchronized (lock)
		{
			audioSize = audioPackets.size();
			videoSize = videoPackets.size();
			
			audioPos = 0;
			videoPos = 0;
			
			while (true)
			{
				if (audioPos == audioSize && videoPos == videoSize)
					break;
				
				audioTimecode = Long.MAX_VALUE;
				videoTimecode = Long.MAX_VALUE;
				
				LiveStreamPacketizerPacketHolder packetHolder= null;
				
				// Always reading index 0 is correct because every chosen packet is removed from
				// the front. Long.MAX_VALUE marks a list that is used up, so the other side wins
				// every comparison.
				if (audioPos < audioSize)
					audioTimecode = audioPackets.get(0).getTimecode();
				
				if (videoPos < videoSize)
					videoTimecode = videoPackets.get(0).getTimecode();
				
				// Ties go to audio. For example, audio at 0, 23, 46 and video at 0, 33 come out as
				// A0, V0, A23, V33, A46.
				if (audioTimecode <= videoTimecode)
				{
					packetHolder = audioPackets.remove(0);
					audioPos++;
				}
				else
				{
					packetHolder = videoPackets.remove(0);
					videoPos++;
				}
				
				packetList.add(packetHolder);
				
				if (audioPos == audioSize && videoPos == videoSize)
					break;
			}
			
		}
		
		return packetList;
	}

	/**
	 * Codec 7 goes through H264Utils and codec 12 through H265Utils in createChunkM4S.
	 */
	private final boolean isVideoCodecType(int videoCodecId)
	{
		return videoCodecId == 7 || videoCodecId == 12;
	}
	
	/**
	 * Codec 10 is treated as AAC in createChunkM4S. Codecs 2 and 1 use a one-byte tag header
	 * there.
	 */
	private final boolean isAudioCodecType(int audioCodecId)
	{
		return audioCodecId == 10 || audioCodecId == 2 || audioCodecId == 1;
	}

	public boolean isValidAudioCodec(int audioCodecId)
	{
		return isAudioCodecType(audioCodecId);
	}

	public boolean isValidVideoCodec(int videoCodecId)
	{
		return isVideoCodecType(videoCodecId);
	}

	/**
	 * Finishes the current chunk. It builds the encryptor and writes the segments when either
	 * codec id is supported. Then it records a chunk-end holder, trims the old repeater holders
	 * and moves on to the next chunk id. The end holder and the chunkId step happen even when no
	 * segment was written.
	 */
	public void endChunk(long stopTimecode)
	{
		if (cencInfo != null)
			cencEncryptor = CencEncryptorFactory.createEncryptor(cencInfo);
		
		if (isVideoCodecType(videoCodecId) || isAudioCodecType(audioCodecId))
			createChunkM4S(startTimecode, stopTimecode);
		
		// add a chunk end repeatable sequence
		MPEGDashRepeaterHolder repeaterHolder = new MPEGDashRepeaterHolder(repeaterSequence, chunkId, stopTimecode);
		// The counter is raised here instead of through addRepeaterHolder, so adding the holder,
		// trimming and stepping chunkId all happen under one lock.
		repeaterSequence++;
		synchronized (lock)
		{
			repeaterHolders.add(repeaterHolder);
			
			// trim the other repeaters up to size
			trimRepeaterHolders(chunkId);
			
			// Increments chunkId. Repeater holders added after this belong to the next chunk, and
			// the trim above used the chunk being closed.
			chunkId++;
	
			audioPackets.clear();
			videoPackets.clear();
		}
	}

	/**
	 * These AAC timing fields are kept in the object rather than in locals, so timing continuity
	 * carries across chunk boundaries.
	 */
	private AACFrame aacFrame = null;;
	private int lastAacSampleRate = -1;
	private long aacTimecode = -1;
	private int aacSampleCount = -1;
	private boolean debugPrint = false;
	
	
	/**
	 * Builds every segment for one chunk. It sorts the queued packets, turns each into an MP4
	 * sample (encrypted if an encryptor is set) and sizes the tracks. It then writes the media
	 * segments and the init segments for the combined, audio and video variants. Last, it stores
	 * the chunks in set 0 and measures bitrate and frame rate.
	 */
	public void createChunkM4S(long chunkStartTimecode, long chunkStopTimecode)
	{
		List<LiveStreamPacketizerPacketHolder> packetList = null;
		
		int trackId = 0;
		
		// This call drains audioPackets and videoPackets, so it must come before anything else
		// reads them for this chunk.
		packetList = getSortedPackets();
		
		long chunkId;
		MediaCodecInfoAudio codecInfoAudio;
		MediaCodecInfoVideo codecInfoVideo;
		
		// The chunk id and codec info are copied under the lock. The long build below then runs
		// without the lock and uses one consistent snapshot.
		synchronized (lock)
		{
			chunkId = this.chunkId;
			
			codecInfoAudio = this.codecInfoAudio;
			codecInfoVideo = this.codecInfoVideo;
		}
		
		Long chunkIdKey = new Long(chunkId);
		
		int size = packetList.size();
		
		// Logging applies to the first chunkLogLimit chunks, or to all chunks when the limit is 0
		// or less. For example, with a limit of 10, chunks 1 to 10 are logged and chunk 11 onward
		// is not.
		boolean logChunk = chunkLogLimit > 0 && chunkId > chunkLogLimit ? false : true;
		
		// An empty chunk is logged and nothing is stored. endChunk still moves on to the next
		// chunkId.
		if (size <= 0)
		{
			if (logChunk)
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.concat(86+66, "")+getContextStr()+Base64.concat(-9-59, "")+chunkId+Base64.concat(27-9, ""));
			return;
		}
		
		// Chunk type 0 carries both tracks, 2 carries audio and 1 carries video. Each chunk's
		// fragment list collects a header buffer followed by references to the sample bytes.
		MPEGDashDashChunk mediaChunk = new MPEGDashDashChunk(0, chunkId);
		PacketFragmentList mediaFragments = mediaChunk.getFragments();
		
		MPEGDashDashChunk audioChunk = new MPEGDashDashChunk(2, chunkId);
		PacketFragmentList audioFragments = audioChunk.getFragments();
		
		MPEGDashDashChunk videoChunk = new MPEGDashDashChunk(1, chunkId);
		PacketFragmentList videoFragments = videoChunk.getFragments();
		
		PacketFragmentList mediaInitFragments = new MPEGDashDashChunk(0, chunkId).getFragments();

		MPEGDashDashChunk audioInitChunk = new MPEGDashDashChunk(2, chunkId);
		PacketFragmentList audioInitFragments = audioInitChunk.getFragments();

		MPEGDashDashChunk videoInitChunk = new MPEGDashDashChunk(1, chunkId);
		PacketFragmentList videoInitFragments = videoInitChunk.getFragments();
	
		
		HTTPStreamerPendingFragment videoFragment = new HTTPStreamerPendingFragment();
		HTTPStreamerPendingFragment audioFragment = new HTTPStreamerPendingFragment();
		
		byte[] chunkBuffer = null;
		
		AMFPacket amfPacket = null;

		int packetType, packetSize;
		byte[] packetBuffer = null;
		long packetTimecode = 0;
		long packetTimecodeAudio = 0;
		long packetTimecodeVideo = 0;
		long videoLastTimecode = -1;
		long videoAvgTimecodePer = -1;
		long audioLastTimecode = -1;
		long audioAvgTimecodePer = -1;
		// Video times are counted in 90000 ticks per second. Audio times use the audio sample
		// rate, which is 48000 by default and taken from the AAC config when it can be decoded.
		int videoTimecodeScale = 90000;
		int videoSampleCount = 0;
		int audioSampleRate = 48000;
		int audioTimecodeScale = audioSampleRate;
		int audioSampleCount = 0;
		int audioBytes = 0;
		int videoBytes = 0;
		
		int videoKeyframeCount = 0;
		int videoTimecodeOffset = 0;
		int videoFrameType = 0;
		int videoCodecId = -1;
		int audioCodecId = -1;
		
		MPEGDashSampleAuxiliaryData auxData = null;
		
		List<MPEGDashSampleAuxiliaryData> videoAuxDataList = new ArrayList<MPEGDashSampleAuxiliaryData>();
		List<MPEGDashSampleAuxiliaryData> audioAuxDataList = new ArrayList<MPEGDashSampleAuxiliaryData>();
		
		// Only the stored codec info is used to find the codec id and AAC sample rate. If the
		// config bytes are null, the codec id stays -1 and later defaults to 7 for video or 10 for
		// audio.
		if (codecInfoAudio != null)
		{
			chunkBuffer = codecInfoAudio.getCodecConfig();
			if (chunkBuffer != null)
			{
				audioCodecId = codecInfoAudio.getCodecId();
				switch (audioCodecId)
				{
					case 10:
						aacFrame = AACUtils.decodeAACCodecConfig(chunkBuffer, 0);
						if (aacFrame != null)
						{
							audioSampleRate = aacFrame.getSampleRate();	
						}
						break;
				}
			}
		}
		if (codecInfoVideo != null)
		{
			chunkBuffer = codecInfoVideo.getCodecConfig();
			if (chunkBuffer != null)
			{
				videoCodecId = codecInfoVideo.getCodecId();
			}
		}
		
		// This must run after the AAC config is decoded, so the audio timescale follows the real
		// sample rate.
		audioTimecodeScale = audioSampleRate;
		
		for (LiveStreamPacketizerPacketHolder packetHolder : packetList)
		{
			amfPacket = packetHolder.getPacket();
			packetType = amfPacket.getType();
			packetSize = amfPacket.getSize();
			packetBuffer = amfPacket.getData();
			packetTimecode = amfPacket.getAbsTimecode();

			// Converts milliseconds to track ticks. For example, 1000 ms becomes 90000 video
			// ticks, and at 44100 Hz it becomes 44100 audio ticks.
			packetTimecodeVideo = packetTimecode * videoTimecodeScale / 1000;
			packetTimecodeAudio = packetTimecode * audioTimecodeScale / 1000;

			
			// sync AAC timecode
			if (        packetType == 8
					&& FLVUtils.getAudioCodec(amfPacket) == 10 
					&& !FLVUtils.isAudioCodecConfig(amfPacket)
					&& aacFrame != null)
			{
				if (lastAacSampleRate != -1 && lastAacSampleRate == audioSampleRate)
				{
					// next decode sample timecode
					long timecodeAAC = aacTimecode + aacSampleCount;
					
					// The prediction adds one frame's samples to the previous AAC time. For
					// example, 48000 + 1024 = 49024 samples, which is about 1021 ms at 48000 Hz. A
					// packet stamped 1021 ms is then within the 1 ms tolerance.
					long newPacketTimecodeAudio = Math.round(timecodeAAC * 1000.0 / lastAacSampleRate);
					int packetDriftDeltaAudio = (int)Math.abs(newPacketTimecodeAudio-packetTimecode);
					
					if (debugPrint)
						System.out.println(JSON.insert("", 8+11)+packetDriftDeltaAudio+Base64.concat(22-(-38), "")+newPacketTimecodeAudio+""+packetTimecode+""+lastAacSampleRate);

					if (packetDriftDeltaAudio <= 1) // within 1ms: continue from the sample count based timecode
					{
						packetTimecodeVideo = Math.round((double)(timecodeAAC * 90000)/(double)lastAacSampleRate);
						aacTimecode = timecodeAAC;
					}
					else
					{
						// When the drift is more than 1 ms, the running AAC time is recomputed
						// from packetTimecodeAudio, so later predictions start from this packet
						// again.
						aacTimecode = Math.round(packetTimecodeAudio * audioSampleRate / 1000.0);
						
						if (debugPrint)
							System.out.println(Base64.concat(116+90, "")+aacTimecode);
					}	
				}
				else
					
				{
					// The first AAC packet, or the first one after a sample rate change, starts a
					// new running time.
					lastAacSampleRate = audioSampleRate;
					aacTimecode = Math.round(packetTimecodeAudio * audioSampleRate / 1000.0);
				}
				
				// The sample count comes from the frame decoded out of the codec config, and it is
				// used to predict the next packet.
				aacSampleCount = aacFrame.getSampleCount();
					
			}				
			
			// video packets, codec config packets are skipped
			if (packetType == 9)
			{
				// Video config packets are skipped here. Their data reaches the track through
				// codecInfoVideo when the init segment is written.
				if (FLVUtils.isVideoCodecConfig(amfPacket))
				{
					continue;
				}
				
				int payloadStart = 5; // skip the FLV video tag header
					
				// The FLV composition offset is in milliseconds and is rescaled to video ticks.
				// For example, 40 ms becomes 3600.
				videoTimecodeOffset = FLVUtils.getVideoTimecodeOffset(amfPacket)*videoTimecodeScale/1000;
				videoFrameType = FLVUtils.getFrameType(amfPacket.getFirstByte());
						
				PacketFragmentList videoFragmentList = new PacketFragmentList();
				
				// With an encryptor, the sample is cut into one subsample per
				// 4-byte-length-prefixed NAL unit. Each subsample records its clear and encrypted
				// byte counts, and a fresh IV is taken for every sample.
				if (cencEncryptor != null)
				{
					int nalUnitOffset = payloadStart;						
					int naluSize = 4;
					auxData = new MPEGDashSampleAuxiliaryData();
					auxData.iv = cencEncryptor.startEncryption();
					
					MPEGDashSampleAuxiliaryData.MPEGDashSubSample subSample;
					while (true)
					{
						// a new sub sample is used for each nal
						subSample = auxData.new MPEGDashSubSample();
						
						// no more complete NAL unit length fields
						if (nalUnitOffset >= packetSize  || (nalUnitOffset + naluSize) > packetSize)
							break;
						
						// Reads the big-endian-style length prefix of this NAL unit. If the length
						// field itself does not fit, the loop ends without adding a subsample.
						int len = BufferUtils.byteArrayToInt(packetBuffer, nalUnitOffset, naluSize);
						int minBlockSize = cencEncryptor.getBlockSize();
						
						// A zero, negative or overrunning length turns the rest of the sample into
						// one clear subsample. No fragment is added for those bytes.
						if (len <= 0 || (nalUnitOffset + naluSize + len) > packetSize)
						{
							subSample.clearDataSize = packetSize-nalUnitOffset;
							subSample.encryptedDataSize = 0;
							auxData.subSamples.add(subSample);
							break;
						}
						
						// The low five bits of the byte after the length prefix are the NAL type
						// as H.264 defines it. Only types 1 and 5 get encrypted; every other NAL
						// stays fully clear.
						switch (packetBuffer[nalUnitOffset + naluSize] & 0x1F)
						{
							case 1:	
							case 5:
								// A NAL unit that is too short stays fully clear. For example,
								// with a block size of 16, a 20-byte NAL plus its 4-byte prefix is
								// 24 bytes, which is not more than 28.
								if (len+naluSize <= (12 + minBlockSize))
								{
									subSample.clearDataSize = len+naluSize;
									subSample.encryptedDataSize = 0;
									
									videoFragmentList.addPacketFragment(new PacketFragment(packetBuffer, nalUnitOffset, len+naluSize));
									nalUnitOffset += subSample.clearDataSize;
								}
								else
								{
									// keep at least the first 12 bytes of the NAL unit in the clear
									subSample.encryptedDataSize = (len + naluSize-12)/minBlockSize*minBlockSize;
									// Whole blocks are encrypted and the remainder stays clear.
									// For example, a 1001-byte NAL has 1005 bytes with its prefix;
									// (1005-12)/16*16 = 992 bytes are encrypted and 13 stay clear.
									subSample.clearDataSize = len+naluSize-subSample.encryptedDataSize;

									videoFragmentList.addPacketFragment(new PacketFragment(packetBuffer, nalUnitOffset, subSample.clearDataSize));
									nalUnitOffset += subSample.clearDataSize;
									
									// The encrypted bytes come back in a new buffer, so the
									// fragment points at that buffer instead of the packet. The
									// clear part still points into packetBuffer.
									videoFragmentList.addPacketFragment(new PacketFragment(cencEncryptor.encryptData(packetBuffer, nalUnitOffset, subSample.encryptedDataSize), 0, subSample.encryptedDataSize));
									nalUnitOffset += subSample.encryptedDataSize;
								}
								break;
							default:
								subSample.clearDataSize = len+naluSize;
								subSample.encryptedDataSize = 0;
								
								videoFragmentList.addPacketFragment(new PacketFragment(packetBuffer, nalUnitOffset, subSample.clearDataSize));
								nalUnitOffset += subSample.clearDataSize;
								
								break;
						}
					
						auxData.subSamples.add(subSample);
					}
					// Exactly one auxiliary entry is added per encrypted video sample, in sample
					// order.
					videoAuxDataList.add(auxData);
				}
				else
				{
					// Without encryption, the sample is the payload after the 5-byte tag header,
					// referenced in place with no copy.
					videoFragmentList.addPacketFragment(new PacketFragment(packetBuffer, payloadStart, packetSize-payloadStart));
				}
				
				MP4MediaPacket mp4MediaPacket = new MP4MediaPacket();
				mp4MediaPacket.setType(packetType);
				mp4MediaPacket.getFragmentList().addPacketFragments(videoFragmentList);
				mp4MediaPacket.setTimecode(packetTimecodeVideo);
				mp4MediaPacket.setCTTS(videoTimecodeOffset);
				mp4MediaPacket.setFrameType(videoFrameType);
				// Frame type 1 counts as a keyframe. The count is only used in the chunk log line.
				if (videoFrameType == 1)
					videoKeyframeCount++;
				videoFragment.frames.add(mp4MediaPacket);
				// The fragment size adds up the bytes of the sample parts, and it later becomes
				// mediaSize for the TRUN data offsets.
				videoFragment.size += videoFragmentList.size();
				
				// The first video sample sets the fragment start in video ticks.
				if (videoFragment.startTime == -1)
				{
					videoFragment.startTime = packetTimecodeVideo;
					
					if (logChunk && this.debugLog)
						WMSLoggerFactory.getLogger(CLASS).info(Base64.concat(-42-(-21), "")+getContextStr()+JSON.insert("", 146/46)+chunkId+Base64.concat(666/106, "")+packetTimecode+Base64.concat(13-8, "")+videoFragment.startTime);
				}
				
				if (videoLastTimecode >= 0)
				{
					if (packetTimecodeVideo > videoAvgTimecodePer)
						videoAvgTimecodePer = packetTimecodeVideo-videoLastTimecode;
				}
				videoLastTimecode = packetTimecodeVideo;
					
				videoSampleCount++;
				videoBytes += (packetSize-payloadStart);
			}
			else if (packetType == 8)
			{
				if (!FLVUtils.isAudioCodecConfig(amfPacket))
				{
					// AAC audio tags carry two header bytes before the payload, while codecs 2 and
					// 1 carry one.
					int payloadStart = 2;	// skip the FLV audio tag header
					if (FLVUtils.getAudioCodec(amfPacket) == 2 || FLVUtils.getAudioCodec(amfPacket) == 1)
						payloadStart = 1;
					
					MP4MediaPacket mediaPacket = new MP4MediaPacket();
					mediaPacket.setType(packetType);
					mediaPacket.setTimecode(packetTimecodeAudio);
					mediaPacket.setFrameType(0);

					if (cencEncryptor != null)
					{
						auxData = new MPEGDashSampleAuxiliaryData();
						auxData.iv = cencEncryptor.startEncryption();
						// The whole audio payload is encrypted as a single run. The auxiliary
						// entry is recorded only when encryption returns bytes.
						byte[] audioDataEnc = cencEncryptor.encryptData(packetBuffer, payloadStart, packetSize-payloadStart);
						if (audioDataEnc != null)
							audioAuxDataList.add(auxData);
						
						mediaPacket.getFragmentList().addPacketFragment(new PacketFragment(audioDataEnc, 0, audioDataEnc.length));
					}
					else
					{
						mediaPacket.getFragmentList().addPacketFragment(new PacketFragment(packetBuffer, payloadStart, packetSize-payloadStart));
					}

					audioFragment.frames.add(mediaPacket);
					// Audio fragment size comes from the media packet, which at this point holds
					// only the payload part.
					audioFragment.size += mediaPacket.getSize();
					
					if (audioFragment.startTime == -1)
					{
						audioFragment.startTime = packetTimecodeAudio;
						
						if (logChunk && this.debugLog)
							WMSLoggerFactory.getLogger(CLASS).info(Base64.concat(191/31, "")+getContextStr()+Base64.concat(19*53, "")+chunkId+Base64.concat(-39-39, "")+packetTimecode+JSON.insert("", 29*23)+audioFragment.startTime);
					}
					
					// Keeps the last positive gap between audio timecodes. After the loop, this
					// gap stretches the final sample's duration.
					if (audioLastTimecode >= 0)
					{
						if (packetTimecodeAudio > audioLastTimecode)
							audioAvgTimecodePer = packetTimecodeAudio-audioLastTimecode;	
					}
					audioLastTimecode = packetTimecodeAudio;

					audioSampleCount++;
					audioBytes += (packetSize-payloadStart);
				}
			}
		}
		trackId = 1;
		
		MP4FragmentWriterContext fw = new MP4FragmentWriterContext(); 
		
		// A track is present when it produced at least one sample byte in this chunk.
		int hasVideo = videoFragment.size > 0 ? 1 : 0;
		int hasAudio = audioFragment.size > 0 ? 1 : 0;
		
		if (logChunk)
		{
			if (this.debugLog)
			{
				// Both start times are turned into seconds and compared, and the gap is rounded to
				// milliseconds. A warning is logged only when the gap is more than 1.021 seconds.
				double startDriftDelta = Math.abs((double)videoFragment.startTime / videoTimecodeScale - (double)audioFragment.startTime / audioTimecodeScale);
				startDriftDelta = Math.round(startDriftDelta*1000)/(double)1000;
				if (startDriftDelta > 1.021)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.concat(55-(-16), "")+getContextStr()+Base64.concat(-13-31, "")+chunkId+JSON.insert("", 543/85)+startDriftDelta);
				}
			}
		}
		
		MP4FragmentWriterMedia videoMedia = null;
		MP4FragmentWriterMedia audioMedia = null;
		
		if (hasVideo != 0)
		{
			if (videoAvgTimecodePer >= 0)
			{
				// Once a gap has been seen, the video end is pinned to the chunk stop time. For
				// example, a stop at 3000 ms gives 270000 ticks, and with a start of 90000 the
				// duration is 180000 ticks, or 2 s.
				videoLastTimecode = chunkStopTimecode*videoTimecodeScale/durationScale;
			}
			// With a single video sample and no gap, videoLastTimecode is that sample's own time,
			// so the duration is 0.
			videoFragment.duration = videoLastTimecode-videoFragment.startTime;
			
			if (logChunk && this.debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.insert("", 35+99)+getContextStr()+JSON.insert("", 15+110)+chunkId+JSON.insert("", 7+56)+videoFragment.duration);
			
			videoMedia = new MP4FragmentWriterMedia();
			videoMedia.cencInfo = cencInfo;
			videoMedia.sampleAuxData = videoAuxDataList;
			videoMedia.packets = videoFragment.frames;
			videoMedia.lastTimecode = videoLastTimecode;
			videoMedia.writeUUID = false;
			videoMedia.timescaleAdjust = 1;
			videoMedia.timescale = videoTimecodeScale;
			videoMedia.sequenceNumber = (int)chunkId;
			videoMedia.playReadySampleData = null;
			videoMedia.startTimecode = videoFragment.startTime;
			videoMedia.duration = videoFragment.duration;
			videoMedia.trunFlags = 2821;
			videoMedia.trackId = trackId++;
			videoMedia.trackType = 9;
			// A missing codec id defaults to 7, and the same default applies to audio with 10.
			videoMedia.trackCodec = (videoCodecId == -1) ? 7 : videoCodecId;
			videoMedia.trackTimescale = videoTimecodeScale;
			videoMedia.trackDuration = videoFragment.duration;
			videoMedia.trackWidth = 0;
			videoMedia.trackHeight = 0;
			videoMedia.trackAVCCBytes = null;
			videoMedia.tfhdFlags = 58;
			// When CENC info is valid, one extra tfhd flag is set on top of the base value.
			if (cencInfo != null && cencInfo.isValid())
			{
				videoMedia.tfhdFlags |= 0x20000;
			}
			videoMedia.tfhdSampleDescriptionIndex = 1;
			videoMedia.tfhdDefaultSampleDuration = 0;
			videoMedia.tfhdDefaultSampleSize = 0;
			videoMedia.tfhdDefaultSampleFlags = 0;
			
			videoMedia.mediaSize = videoFragment.size;
			
			if (codecInfoVideo != null)
			{
				if ((chunkBuffer = codecInfoVideo.getCodecConfig()) != null)
				{
					switch (videoCodecId)
					{
						case 7:	
	
							// The H.264 config is split into its SPS and PPS parts and rebuilt
							// into avcC bytes, which are decoded for width and height. If any step
							// returns null, the case stops, leaving width and height at 0.
							H264CodecConfigParts h264CodecConfigParts = H264Utils.breakApartAVCC(chunkBuffer, 0, chunkBuffer.length);
							if (h264CodecConfigParts == null)
								break;				
							
							RTPPacketCodecConfigInfo codecConfigInfo = new RTPPacketCodecConfigInfo();
							codecConfigInfo.sps = h264CodecConfigParts.sps;
							codecConfigInfo.ppss = new ArrayList<byte[]>();
							codecConfigInfo.ppss.addAll(h264CodecConfigParts.ppss);
							
							videoMedia.trackAVCCBytes = H264Utils.codecConfigInfoToAVCC(codecConfigInfo, h264CodecConfigParts.profileLevel);
							if (videoMedia.trackAVCCBytes == null)
								break;				

							H264CodecConfigInfo h264ConfigInfo = H264Utils.decodeAVCC(videoMedia.trackAVCCBytes);
							if (h264ConfigInfo == null)
								break;				
							
							videoMedia.trackWidth = h264ConfigInfo.getDisplayWidth();
							videoMedia.trackHeight = h264ConfigInfo.getDisplayHeight();
							
							break;
						case 12:
							// Mirrors the H.264 path using VPS, SPS and PPS to build the hvcC
							// bytes.
							H265CodecConfigParts h265CodecConfigParts = H265Utils.breakApartHVCC(chunkBuffer, 0, chunkBuffer.length);
							if (h265CodecConfigParts == null)
								break;				
							
							RTPPacketCodecConfigInfo codecConfigInfo2 = new RTPPacketCodecConfigInfo();
							codecConfigInfo2.vps = h265CodecConfigParts.vps;
							codecConfigInfo2.sps = h265CodecConfigParts.sps;
							codecConfigInfo2.ppss = new ArrayList<byte[]>();
							codecConfigInfo2.ppss.addAll(h265CodecConfigParts.ppss);
							
							videoMedia.trackHVCCBytes = H265Utils.codecConfigInfoToHVCC(codecConfigInfo2);
							if (videoMedia.trackHVCCBytes == null)
								break;				

							H265CodecConfigInfo h265ConfigInfo = H265Utils.decodeHVCC(videoMedia.trackHVCCBytes);
							if (h265ConfigInfo == null)
								break;				
							
							videoMedia.trackWidth = h265ConfigInfo.getDisplayWidth();
							videoMedia.trackHeight = h265ConfigInfo.getDisplayHeight();
							
							break;
					}
				}
			}	
		}
			
		if (hasAudio != 0)
		{
			if (audioAvgTimecodePer >= 0)
			{
				// Adding the last gap gives the final sample a duration. For example, packets at 0
				// and 47104, 1024 ticks apart, end at 48128, so the duration is 48128 ticks.
				audioLastTimecode += audioAvgTimecodePer;
			}
			audioFragment.duration = audioLastTimecode-audioFragment.startTime;
			
			if (logChunk && this.debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.insert("", 11*37)+getContextStr()+JSON.insert("", 1270/236)+chunkId+Base64.concat(-2-1, "")+audioFragment.duration);
			
			audioMedia = new MP4FragmentWriterMedia();
			audioMedia.cencInfo = cencInfo;
			audioMedia.sampleAuxData = audioAuxDataList;
			audioMedia.packets = audioFragment.frames;
			audioMedia.lastTimecode = audioLastTimecode;
			audioMedia.writeUUID = false;
			audioMedia.timescaleAdjust = 1;
			audioMedia.timescale = audioTimecodeScale;
			audioMedia.sequenceNumber = (int)chunkId;
			audioMedia.playReadySampleData = null;
			audioMedia.startTimecode = audioFragment.startTime;
			audioMedia.duration = audioFragment.duration;
			audioMedia.trunFlags = 769;
			audioMedia.trackId = trackId++;
			audioMedia.trackType = 8;
			audioMedia.trackCodec = audioCodecId == -1 ? 10 : audioCodecId;
			audioMedia.trackTimescale = audioTimecodeScale;
			audioMedia.trackAudioSampleRate = audioSampleRate;
			audioMedia.trackDuration = audioFragment.duration;
			audioMedia.trackWidth = 0;
			audioMedia.trackHeight = 0;
			audioMedia.trackAVCCBytes = null;
			audioMedia.tfhdFlags = 58;
			if (cencInfo != null && cencInfo.isValid())
			{
				audioMedia.tfhdFlags |= 0x20000;
			}
			audioMedia.tfhdSampleDescriptionIndex = 1;
			audioMedia.tfhdDefaultSampleDuration = 0;
			audioMedia.tfhdDefaultSampleSize = 0;
			audioMedia.tfhdDefaultSampleFlags = 0;

			audioMedia.mediaSize = audioFragment.size;
			if (codecInfoAudio != null)
			{
				audioMedia.trackAudioChannelCount = codecInfoAudio.getAudioChannels();
				// Channel count and config bytes come from the stored codec info, not from the
				// packets.
				if ((chunkBuffer = codecInfoAudio.getCodecConfig()) != null)
					audioMedia.trackAudioCodecConfigBytes = chunkBuffer;
			}
		}

		
		// These brand values are for the media segment headers. They are replaced before the init
		// segments are written further down.
		if (hasAudio != 0)
		{
			audioMedia.majorBrand = Base64.concat(118-95, "");
			audioMedia.compatibleBrands = new String[2];
			audioMedia.compatibleBrands[0] = Base64.concat(87+42, "");
			audioMedia.compatibleBrands[1] = Base64.concat(11*63, "");
		}
		if (hasVideo != 0)
		{
			videoMedia.majorBrand = JSON.insert("", 31+5);
			videoMedia.compatibleBrands = new String[2];
			videoMedia.compatibleBrands[0] = JSON.insert("", 928/195);
			videoMedia.compatibleBrands[1] = JSON.insert("", 97-25);
		}
		
		// Write M4S media fragments
		for (int type = 0; type < 3; type++)
		{
			// Track ids restart at 1 for each variant. In the combined variant video is track 1
			// and audio track 2, and single-track variants use 1.
			trackId = 1;
			
			MP4FragmentWriterMedia videoMedia2 = null;
			MP4FragmentWriterMedia audioMedia2 = null;
			
			List<MP4FragmentWriterMedia> mediaList = null;
			PacketFragmentList allFragments = null;
			
			switch (type)
			{
				case 0:
					// Variant 0 holds both tracks, with video listed first. That order fixes the
					// track order and the data layout in the mdat.
					if (hasVideo == 0 && hasAudio == 0)
						continue;
						
					mediaList = new ArrayList<MP4FragmentWriterMedia>();
								
					if (hasVideo != 0)
					{
						videoMedia2 = videoMedia;
						videoMedia2.trackId = trackId++;
						mediaList.add(videoMedia);
					}
		
					if (hasAudio != 0)
					{
						audioMedia2 = audioMedia;
						audioMedia2.trackId = trackId++;
						mediaList.add(audioMedia);
					}
						
					allFragments = mediaFragments;
					break;
					
				case 1:
					if (hasAudio == 0)
						continue;
						
					videoMedia2 = null;
					audioMedia2 = audioMedia;
					audioMedia2.trackId = trackId++;
						
					mediaList = new ArrayList<MP4FragmentWriterMedia>();
					mediaList.add(audioMedia);
					
					allFragments = audioFragments;
					break;
					
				case 2:
					if (hasVideo == 0)
						continue;
					
					videoMedia2 = videoMedia;
					audioMedia2 = null;
					videoMedia2.trackId = trackId++;
					
					mediaList = new ArrayList<MP4FragmentWriterMedia>();
					mediaList.add(videoMedia);
					
					allFragments = videoFragments;
					break;
				default:
					continue; 
			}
			
			// The first present track, video when it exists, supplies the shared header fields and
			// the CENC info.
			MP4FragmentWriterMedia mfwm1 = null;
			if (videoMedia2 != null)
				mfwm1 = videoMedia2;
			else
				mfwm1 = audioMedia2;
			
			// Both header sizes are computed first, so the whole styp, sidx and moof block fits in
			// one exactly sized buffer. The sidx writer is given the moof size.
			int fileHeaderSize = MP4FragmentWriter.getDashFragmentFileHeaderSize(audioMedia2, videoMedia2);
			boolean isRotatingKeys = mfwm1.cencInfo != null && mfwm1.cencInfo.getIsRotatingKeys();
			int moofHeaderSize = MP4FragmentWriter.getDashFragmentMOOFHeaderSize(audioMedia2, videoMedia2, isRotatingKeys);
			
			byte[] chunkM4S = new byte[fileHeaderSize+moofHeaderSize];
			
			// Write DASH fragment headers
			int atomPos = 0;
			atomPos = MP4FragmentWriter.writeAtomSTYP(chunkM4S, atomPos, fw, audioMedia2, videoMedia2);
			atomPos = MP4FragmentWriter.writeAtomSIDX(chunkM4S, atomPos, fw, audioMedia2, videoMedia2, moofHeaderSize);
			
			// moofPos is kept because the SAIO offsets are measured from the start of the moof.
			int moofPos = atomPos;
			atomPos = MP4FragmentWriter.writeStartMOOF(chunkM4S, atomPos, fw);
			atomPos = MP4FragmentWriter.writeAtomMFHD(chunkM4S, atomPos, fw, mfwm1);
			
			if (mfwm1.cencInfo != null && mfwm1.cencInfo.isValid())
			{
				for (CencDRMInfo drmInfo : (Collection<CencDRMInfo>)(Collection)mfwm1.cencInfo.getDRMs().values())
					atomPos = MP4FragmentWriter.writeAtomPSSH(chunkM4S, atomPos, fw, mfwm1.cencInfo, drmInfo, isRotatingKeys);
			}
			
			// Each track's TRUN data offset starts after the moof header and moves past the media
			// bytes of earlier tracks. This matches the order in which samples are appended below.
			long dataOffset = moofHeaderSize;
			for (MP4FragmentWriterMedia media : mediaList)
			{
				atomPos = MP4FragmentWriter.writeStartTRAF(chunkM4S, atomPos, fw);
				atomPos = MP4FragmentWriter.writeAtomTFHD(chunkM4S, atomPos, fw, media);
				atomPos = MP4FragmentWriter.writeAtomTFDT(chunkM4S, atomPos, fw, media);
				atomPos = MP4FragmentWriter.writeAtomTRUNDASH(chunkM4S, atomPos, fw, media, dataOffset);
				
				if (media.writeUUID)
					atomPos = MP4FragmentWriter.writeAtomUUID(chunkM4S, atomPos, fw, media);
				
				if (cencInfo != null)
				{
					atomPos = MP4FragmentWriter.writeAtomSAIZ(chunkM4S, atomPos, fw, media);
					// The SENC box is written right after SAIO, so the offset SAIO records is
					// atomPos plus SAIO's own size.
					atomPos = MP4FragmentWriter.writeAtomSAIO(chunkM4S, atomPos, fw, media, moofPos, atomPos+MP4FragmentWriter.getSAIOSize(media));
					atomPos = MP4FragmentWriter.writeAtomSENC(chunkM4S, atomPos, fw, media);
					
					if (cencInfo.getIsRotatingKeys())
					{
						atomPos = MP4FragmentWriter.writeAtomSBGP(chunkM4S, atomPos, fw, media);
						atomPos = MP4FragmentWriter.writeAtomSGPD(chunkM4S, atomPos, fw, media);
					}
				}
				
				atomPos = MP4FragmentWriter.writeStopTRAF(chunkM4S, atomPos, fw);
				dataOffset += (long)media.mediaSize;
			}
			
			atomPos = MP4FragmentWriter.writeStopMOOF(chunkM4S, atomPos, fw);
			atomPos = MP4FragmentWriter.writeStartMDAT(chunkM4S, atomPos, fw);
			
			// The header buffer goes into the list first. The sample fragments follow it, so
			// readers see one contiguous segment.
			allFragments.addPacketFragment(new PacketFragment(chunkM4S, 0, chunkM4S.length));
			
			// media data follows the header buffer; the MDAT size is patched in afterwards
			for (MP4FragmentWriterMedia media : mediaList)
			{
				int packetCount = media.packets.size();
				for (int i = 0; i < packetCount; i++)
				{
					IMP4MediaPacket mediaPacket = media.packets.get(i);
					for (IPacketFragment packetFragment : (List<IPacketFragment>)(List)mediaPacket.getFragmentList().getFragments())
					{
						allFragments.addPacketFragment(new PacketFragment(packetFragment.getBuffer(), packetFragment.getOffset(), packetFragment.getLen()));
						// atomPos keeps counting past the header buffer by the length of each
						// payload. writeStopMDAT can then patch in the mdat size, which is still
						// inside chunkM4S.
						atomPos += packetFragment.getLen();
					}
				}
			}
			
			MP4FragmentWriter.writeStopMDAT(chunkM4S, atomPos, fw);
		}
		
		// Four-entry brand arrays are put in place for the init segments. The first entry depends
		// on whether CENC info is valid, and the second depends on the audio codec.
		if (hasAudio != 0)
		{
			audioMedia.majorBrand = Base64.concat(669/175, "");
			audioMedia.compatibleBrands = new String[4];
			audioMedia.compatibleBrands = new String[4];
			audioMedia.compatibleBrands[0] = cencInfo != null && cencInfo.isValid() ? JSON.insert("", 17*25) : JSON.insert("", 711/140);
			if (audioCodecId == 10)
				audioMedia.compatibleBrands[1] = JSON.insert("", 48 - -18);
			else if (audioCodecId == 1)
				audioMedia.compatibleBrands[1] = Base64.concat(23 - -17, "");
			audioMedia.compatibleBrands[2] = Base64.concat(39*63, "");
			audioMedia.compatibleBrands[3] = Base64.concat(210/46, "");
			audioMedia.componentName = JSON.insert("", 5+31);
		}
		if (hasVideo != 0)
		{
			videoMedia.majorBrand = Base64.concat(9*9, "");
			videoMedia.compatibleBrands = new String[4];
			videoMedia.compatibleBrands[0] = cencInfo != null && cencInfo.isValid() ? JSON.insert("", 569/155) : JSON.insert("", 249/68);
			videoMedia.compatibleBrands[1] = Base64.concat(54-50, "");
			videoMedia.compatibleBrands[2] = Base64.concat(509/131, "");
			videoMedia.compatibleBrands[3] = JSON.insert("", 803/140);
			videoMedia.componentName = Base64.concat(50 - -59, "");
		}
		
		long chunkDuration = 0;
		
		// Write M4S chunk init
		for (int type = 0; type < 3; type++)
		{
			// The init loop changes compatibleBrands[1] on shared media objects for each variant.
			// Each variant is written before the next change, so this loop order must stay as it
			// is.
			trackId = 1;
			
			String comment = "";
			int boxSize = 0;
			
			MP4FragmentWriterMedia videoMedia2 = null;
			MP4FragmentWriterMedia audioMedia2 = null;
			
			List<MP4FragmentWriterMedia> mediaList = null;
			PacketFragmentList allFragments = null;
			
			switch (type)
			{
				case 0:
					if (hasVideo == 0 && hasAudio == 0)
						continue;
						
					mediaList = new ArrayList<MP4FragmentWriterMedia>();
								
					if (hasVideo != 0)
					{
						videoMedia2 = videoMedia;
						videoMedia2.trackId = trackId++;
						videoMedia2.compatibleBrands[1] = JSON.insert("", 322/80);
						mediaList.add(videoMedia);
					}
		
					if (hasAudio != 0)
					{
						audioMedia2 = audioMedia;
						audioMedia2.trackId = trackId++;
						audioMedia2.compatibleBrands[1] = JSON.insert("", -99+103);
						mediaList.add(audioMedia);
					}
						
					allFragments = mediaInitFragments;
					
					// The init size is computed ahead of time with both flags false. The buffer is
					// filled exactly by the box writes that follow.
					boxSize = MP4FragmentWriter.getDashInitFileSize(audioMedia2, videoMedia2, false, false);
					
					comment = JSON.insert("", 122+43);
					break;
					
				case 1:
					if (hasAudio == 0)
						continue;
						
					audioMedia.compatibleBrands[1] = Base64.concat(61*13, "");
					videoMedia2 = null;
					audioMedia2 = audioMedia;
					audioMedia2.trackId = trackId++;
						
					mediaList = new ArrayList<MP4FragmentWriterMedia>();
					mediaList.add(audioMedia);
					
					allFragments = audioInitFragments;
					
					boxSize = MP4FragmentWriter.getDashInitFileSize(audioMedia2, null, false, false);
					
					comment = JSON.insert("", 447/67);
					break;
					
				case 2:
					if (hasVideo == 0)
						continue;
					
					videoMedia.compatibleBrands[1] = JSON.insert("", 6 - -42);
					videoMedia2 = videoMedia;
					audioMedia2 = null;
					videoMedia2.trackId = trackId++;
					
					mediaList = new ArrayList<MP4FragmentWriterMedia>();
					mediaList.add(videoMedia);
				
					boxSize = MP4FragmentWriter.getDashInitFileSize(null, videoMedia2, false, false);
					
					allFragments = videoInitFragments;
					
					comment = JSON.insert("", 1026/153);
					break;
				default:
					continue; 
			}
			
			byte[] chunkM4S = new byte[boxSize];

			int atomPos = 0;
			
			MP4FragmentWriterMedia mfwm1 = null;
			if (videoMedia2 != null)
				mfwm1 = videoMedia2;
			else
				mfwm1 = audioMedia2;
			
			// Write DASH init headers
			atomPos = 0;
			atomPos = MP4FragmentWriter.writeAtomFTYP(chunkM4S, atomPos, fw, mfwm1);
			
			atomPos = MP4FragmentWriter.writeStartMOOV(chunkM4S, atomPos, fw);
			// At this point trackId is one past the last id handed out, so it is passed on as the
			// next free track id.
			atomPos = MP4FragmentWriter.writeAtomMVHD(chunkM4S, atomPos, fw, mfwm1, trackId);
			
			if (mfwm1.cencInfo != null)
			{
				// Every DRM entry gets a PSSH box here. This happens whenever CENC info exists,
				// even if it is not valid, unlike the check used for media segments.
				for (CencDRMInfo drmInfo : (Collection<CencDRMInfo>)(Collection)mfwm1.cencInfo.getDRMs().values())
					atomPos = MP4FragmentWriter.writeAtomPSSH(chunkM4S, atomPos, fw, mfwm1.cencInfo, drmInfo, false);
			}
			
			atomPos = MP4FragmentWriter.writeAtomIODS(chunkM4S, atomPos, fw, audioMedia2, videoMedia2);
			
			atomPos = MP4FragmentWriter.writeStartMVEX(chunkM4S, atomPos, fw);
			
			for (MP4FragmentWriterMedia media : mediaList)
				atomPos = MP4FragmentWriter.writeAtomTREX(chunkM4S, atomPos, fw, media);
			
			atomPos = MP4FragmentWriter.writeStopMVEX(chunkM4S, atomPos, fw);
			
			for (MP4FragmentWriterMedia media : mediaList)
			{
				atomPos = MP4FragmentWriter.writeStartTRAK(chunkM4S, atomPos, fw);
				atomPos = MP4FragmentWriter.writeAtomTKHD(chunkM4S, atomPos, fw, media);
				atomPos = MP4FragmentWriter.writeStartMDIA(chunkM4S, atomPos, fw);
				atomPos = MP4FragmentWriter.writeAtomMDHD(chunkM4S, atomPos, fw, media);
				atomPos = MP4FragmentWriter.writeAtomHDLR(chunkM4S, atomPos, fw, media);
				atomPos = MP4FragmentWriter.writeStartMINF(chunkM4S, atomPos, fw);
				atomPos = MP4FragmentWriter.writeAtomVMHDSMHD(chunkM4S, atomPos, fw, media);
				atomPos = MP4FragmentWriter.writeStartDINF(chunkM4S, atomPos, fw);
				atomPos = MP4FragmentWriter.writeAtomDREF(chunkM4S, atomPos, fw, media);
				atomPos = MP4FragmentWriter.writeStopDINF(chunkM4S, atomPos, fw);
				atomPos = MP4FragmentWriter.writeStartSTBL(chunkM4S, atomPos, fw);
				atomPos = MP4FragmentWriter.writeAtomSTSD(chunkM4S, atomPos, fw, media);
				atomPos = MP4FragmentWriter.writeAtomSTTSEmpty(chunkM4S, atomPos, fw, media);
				atomPos = MP4FragmentWriter.writeAtomSTSCEmpty(chunkM4S, atomPos, fw, media);
				atomPos = MP4FragmentWriter.writeAtomSTSZEmpty(chunkM4S, atomPos, fw, media);
				atomPos = MP4FragmentWriter.writeAtomSTCOEmpty(chunkM4S, atomPos, fw, media);
				atomPos = MP4FragmentWriter.writeStopSTBL(chunkM4S, atomPos, fw);
				atomPos = MP4FragmentWriter.writeStopMINF(chunkM4S, atomPos, fw);
				atomPos = MP4FragmentWriter.writeStopMDIA(chunkM4S, atomPos, fw);
				atomPos = MP4FragmentWriter.writeStopTRAK(chunkM4S, atomPos, fw);
			}

			atomPos = MP4FragmentWriter.writeStopMOOV(chunkM4S, atomPos, fw);
			
			allFragments.addPacketFragment(new PacketFragment(chunkM4S, 0, chunkM4S.length));
			
			// The logged and measured duration comes from the video track when there is one. It is
			// turned from ticks into milliseconds; for example, 180000 / 90000 gives 2000 ms.
			long duration = 0;
			if (hasVideo != 0)
				duration = videoFragment.duration;
			else
				duration = audioFragment.duration;
			
			if (duration > 0)
			{
				if (hasVideo != 0)
					duration = duration * 1000 / videoMedia.trackTimescale;
				else
					duration = duration * 1000 / audioMedia.trackTimescale;
			}
			
			// Only the combined variant's duration feeds the bitrate and frame rate below.
			if (type == 0)
				chunkDuration = duration;
			
			if (logChunk)
			{
				String extra = JSON.insert("", 1197/186);
				if (Base64.concat(555/90, "").equals(comment))
					extra = JSON.insert("", 1296/207)+audioSampleCount+""+videoSampleCount+""+videoKeyframeCount;
				else if (JSON.insert("", 25*47).equals(comment))
					extra = JSON.insert("", 31*57)+audioSampleCount;
				else if (JSON.insert("", 260/53).equals(comment))
					extra = Base64.concat(655/114, "")+videoSampleCount+""+videoKeyframeCount;
					
				WMSLoggerFactory.getLogger(CLASS).info(JSON.insert("", 33+88)+getContextStr()+Base64.concat(13*47, "")+chunkId+Base64.concat(1457/214, "")+comment+extra+Base64.concat(88-25, "")+duration);
			}
		}	

		
		// The combined chunk takes its timing from video when present, otherwise from audio.
		MP4FragmentWriterMedia mfwm1 = null;
		if (hasVideo != 0)
			mfwm1 = videoMedia;
		else
			mfwm1 = audioMedia;
		
		mediaChunk.setTimescale(mfwm1.timescale);
		mediaChunk.setTimecode(mfwm1.startTimecode);
		mediaChunk.setDuration(mfwm1.duration);
		
		if (hasVideo != 0)
		{
			videoChunk.setTimescale(videoMedia.timescale);
			videoChunk.setTimecode(videoMedia.startTimecode);
			videoChunk.setDuration(videoMedia.duration);
		}
		if (hasAudio != 0)
		{
			audioChunk.setTimescale(audioMedia.timescale);
			// The audio chunk's start and length are taken from the primary track and rescaled to
			// audio ticks, which keeps audio aligned with video. For example, a video start of
			// 90000 at 90000 becomes 48000 at 48000.
			audioChunk.setTimecode(mfwm1.startTimecode*audioTimecodeScale/mfwm1.timescale);
			audioChunk.setDuration(mfwm1.duration*audioTimecodeScale/mfwm1.timescale);
		}
		
		synchronized (lock)
		{
			// Bitrate is computed as bytes * 8 * 1000 / duration in ms. For example, 250000 bytes
			// over 2000 ms gives 1000000. Frame rate is samples per second, so 60 samples in 2000
			// ms gives 30.
			if (chunkDuration > 0)
			{
				if (hasAudio != 0)
				{
					if (audioBitrate < 0 && audioSampleCount > 0)
						audioBitrate = (int)(((long)audioBytes * 8 * 1000) / chunkDuration);
				}
				
				if (hasVideo != 0)
				{
					if (videoSampleCount > 0)
					{
						int bitrateVideo = (int)(((long)videoBytes * 8 * 1000) / chunkDuration);
						if (videoBitrate < 0)
							videoBitrate = bitrateVideo;
					}
					if (frameRate < 0)
						frameRate = (double)videoSampleCount / ((double)chunkDuration/1000.0);
				}
			}
			
			// Audio and video chunks are stored under this chunk's id in slot 0, and the init
			// chunks replace the previous ones. The combined chunk is not stored.
			MPEGDashChunkSet chunkSet = chunkSets[0];
			
			if (hasAudio != 0)
			{
				chunkSet.putAudioChunk(chunkIdKey, audioChunk);
				chunkSet.audioInit = audioInitChunk;
			}
			
			if (hasVideo != 0)
			{
				chunkSet.putVideoChunk(chunkIdKey, videoChunk);
				chunkSet.videoInit = videoInitChunk;
			}
			
			// Trimming runs under the lock right after the insert, so readers never see more than
			// the set keeps once the call returns.
			chunkSet.trim(trimChunkCount);
		}
	}
	
	/**
	 * Request type 0 maps to slot 1 when baseType is 0 and to slot 0 otherwise. Types 1 and 2 map
	 * to slots 2 and 3, and any other type gives -1.
	 */
	private final int mapChunkSetIndex(int type, int baseType)
	{
		int index = -1;

		switch (type)
		{
			case 0:
				if (baseType == 0)
					index = 1;
				else
					index = 0;
				break;
			case 1:
				index = 2;
				break;
			case 2:
				index = 3;
				break;
		}

		return index;
	}
	
	//
	// Audio Video Delivery
	//
	
	public MPEGDashDashChunk getAudioChunkByTime(int type, long timecodeReq)
	{
		// All delivery getters follow the same pattern: map the type to a slot, warn and return
		// null when the slot is missing, otherwise delegate under the lock.
		synchronized (lock)
		{
			int index = mapChunkSetIndex(type, 2);
			if (index < 0 || chunkSets[index] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.insert("", 30+80)+getContextStr()+Base64.concat(666/175, "")+timecodeReq+Base64.concat(48-(-39), ""));
				return null;
			}
			
			return chunkSets[index].getAudioChunkByTime(timecodeReq);
		}
	}
	
	public MPEGDashDashChunk getVideoChunkByTime(int type, long timecodeReq)
	{
		synchronized (lock)
		{
			int index = mapChunkSetIndex(type, 1);
			if (index < 0 || chunkSets[index] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.concat(69+95, "")+getContextStr()+Base64.concat(53*61, "")+timecodeReq+JSON.insert("", 40+36));
				return null;
			}
			
			return chunkSets[index].getVideoChunkByTime(timecodeReq);
		}
	}
	
	public MPEGDashDashChunk getMediaChunkByTime(int type, long timecodeReq)
	{
		synchronized (lock)
		{
			int index = mapChunkSetIndex(type, 0);
			if (index < 0 || chunkSets[index] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.concat(50+88, "")+getContextStr()+Base64.concat(243/81, "")+timecodeReq+JSON.insert("", 15*47));
				return null;
			}
			
			return chunkSets[index].getMediaChunkByTime(timecodeReq);
		}
	}


	public MPEGDashDashChunk getAudioChunk(int type, long nChunkNumber)
	{
		synchronized (lock)
		{
			int index = mapChunkSetIndex(type, 2);
			if (index < 0 || chunkSets[index] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.concat(7*39, "")+getContextStr()+Base64.concat(9*63, "")+nChunkNumber+Base64.concat(1577/242, ""));
				return null;
			}
			
			return chunkSets[index].getAudioChunk(nChunkNumber);
		}
	}
	
	public MPEGDashDashChunk getVideoChunk(int type, long nChunkNumber)
	{
		synchronized (lock)
		{
			int index = mapChunkSetIndex(type, 1);
			if (index < 0 || chunkSets[index] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.concat(49+45, "")+getContextStr()+Base64.concat(924/153, "")+nChunkNumber+JSON.insert("", -23-(-22)));
				return null;
			}
			
			return chunkSets[index].getVideoChunk(nChunkNumber);
		}
	}
	
	public MPEGDashDashChunk getMediaChunk(int type, long nChunkNumber)
	{
		synchronized (lock)
		{
			int index = mapChunkSetIndex(type, 0);
			if (index < 0 || chunkSets[index] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.insert("", 47*15)+getContextStr()+JSON.insert("", 36+99)+nChunkNumber+JSON.insert("", 94-46));
				return null;
			}

			return chunkSets[index].getMediaChunk(nChunkNumber);
		}
	}


	public MPEGDashDashChunk getAudioInit(int type)
	{
		synchronized (lock)
		{
			int index = mapChunkSetIndex(type, 2);
			if (index < 0 || chunkSets[index] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.concat(810/141, "")+getContextStr()+JSON.insert("", 681/100));
				return null;
			}
			
			return chunkSets[index].getAudioInit();
		}
	}
	
	public MPEGDashDashChunk getVideoInit(int type)
	{
		synchronized (lock)
		{
			int index = mapChunkSetIndex(type, 1);
			if (index < 0 || chunkSets[index] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.insert("", 11*45)+getContextStr()+Base64.concat(47-(-19), ""));
				return null;
			}
			
			return chunkSets[index].getVideoInit();
		}
	}
	
	public MPEGDashDashChunk getMediaInit(int type)
	{
		synchronized (lock)
		{
			int index = mapChunkSetIndex(type, 0);
			if (index < 0 || chunkSets[index] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.insert("", -18-(-4))+getContextStr()+Base64.concat(86+110, ""));
				return null;
			}
			
			return chunkSets[index].getMediaInit();
		}
	}

	
	/**
	 * The MIME type getters use the same slot mapping but return null quietly when the slot is
	 * missing.
	 */
	public String getVideoMimeType(int type)
	{
		String mimeType = null;
		
		synchronized (lock)
		{
			int index = mapChunkSetIndex(type, 1);
			if (index < 0 || chunkSets[index] == null)
				return null;
			
			mimeType = chunkSets[index].getVideoMimeType();
		}
		
		return mimeType;
	}
	
	public String getAudioMimeType(int type)
	{
		String mimeType = null;
		
		synchronized (lock)
		{
			int index = mapChunkSetIndex(type, 2);
			if (index < 0 || chunkSets[index] == null)
				return null;
			
			mimeType = chunkSets[index].getAudioMimeType();
		}
		
		return mimeType;
	}
	
	public String getMediaMimeType(int type)
	{
		String mimeType = null;
		
		synchronized (lock)
		{
			int index = mapChunkSetIndex(type, 0);
			if (index < 0 || chunkSets[index] == null)
				return null;
			
			mimeType = chunkSets[index].getMediaMimeType();
		}
		
		return mimeType;
	}


	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	public boolean getMpdPublishTime()
	{
		return mpdPublishTime;
	}

	/**
	 * Reads chunkId without the lock.
	 */
	public long getChunkId()
	{
		return chunkId;
	}
	
	/**
	 * Indexes chunkSets directly by type, without mapChunkSetIndex.
	 */
	public int getChunkCount(int type)
	{
		int numChunks = 0;
		
		synchronized (lock)
		{
			numChunks = chunkSets[type].getChunkCount();
		}
		
		return numChunks;
	}

	
	//
	// Stream List Items
	//
	
	
	public void indexStream(HTTPStreamerMPEGDashLiveIndexItem streamItem, int type)
	{
		// Fills a stream index item for the chunk set at slot type. It covers bitrate, codec info,
		// size, timescales and MIME type, plus one entry per chunk within indexWindow. Video
		// chunks drive the entries, and audio chunks are listed only when there is no video.
		IHTTPStreamerMPEGDashIndexItem indexItem = null;
		MPEGDashDashChunk dashChunk = null;
		MPEGDashChunkSet chunkSet = null;
		MediaCodecInfoVideo codecInfoVideo = null;
		MediaCodecInfoAudio codecInfoAudio = null;
		long chunkStartIdRel = -1;
		long chunkStopIdRel;
		long chunkId = -1;

		synchronized (lock)
		{
			chunkSet = chunkSets[type];

			codecInfoVideo = this.codecInfoVideo;
			chunkStartIdRel = chunkSet.getVideoChunkIDFirst();

			// A track counts only when its codec info is known and the set holds at least one
			// chunk for it.
			Boolean hasVideo = (codecInfoVideo != null) && (chunkStartIdRel != -1);

			codecInfoAudio = this.codecInfoAudio;
			chunkStartIdRel = chunkSet.getAudioChunkIDFirst();

			Boolean hasAudio = (codecInfoAudio != null) && (chunkStartIdRel != -1);

			String mimeType = null;

			if (hasVideo)
			{
				if (streamItem.getBitrateVideo() <= 0)
					streamItem.setBitrateVideo(videoBitrate >= 0 ? videoBitrate : 0);
				
				streamItem.setFrameRate(this.frameRate);

				MediaCodecInfoVideo codecInfo = streamItem.getCodecInfoVideo();
				codecInfo.deepCopy(codecInfoVideo);

				// make a calculation to make sure we only index a limited number
				// of chunks
				chunkId = chunkSet.getVideoChunkIDFirst();
				chunkStopIdRel = chunkSet.getVideoChunkIDLast();
				if ((chunkStopIdRel - chunkId + 1) > indexWindow)
					chunkId = chunkStopIdRel - indexWindow + 1;
				dashChunk = chunkSet.getVideoChunk(chunkId);
				streamItem.setTimescaleVideo(dashChunk.getTimescale());
				// The stream duration comes from the first listed chunk, converted from ticks to
				// milliseconds.
				streamItem.setDuration(dashChunk.getDuration() * 1000 / dashChunk.getTimescale());

				streamItem.setHeight(codecInfo.getDisplayHeight());
				streamItem.setWidth(codecInfo.getDisplayWidth());

				mimeType = Base64.concat(563 / 152, "");

				for (; chunkId <= chunkStopIdRel; chunkId++)
				{
					indexItem = new HTTPStreamerMPEGDashIndexItemH264();
					indexItem.setIndex((int)chunkId);
					dashChunk = chunkSet.getVideoChunk(chunkId);

					// Chunk times are converted to milliseconds. For example, 180000 ticks at
					// 90000 gives 2000 ms, and the stop time is the start plus the duration.
					long startTimecode = dashChunk.getTimecode() * 1000/ dashChunk.getTimescale();
					long duration = dashChunk.getDuration() * 1000 / dashChunk.getTimescale();
					
					// Setup the real timecodes here for this chunk
					indexItem.setStartTimecode(startTimecode);
					indexItem.setStopTimecode(startTimecode+duration);
					
					indexItem.setCreationDate(dashChunk.getCreationDate());

					streamItem.addIndexItem(indexItem);

					if (debugIndex)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.insert("", 77-28)+getContextStr()+JSON.insert("", 21*53)+chunkId+JSON.insert("", -39-34)+startTimecode+""+duration+""+(startTimecode+duration));
				}
			}

			if (hasAudio)
			{
				// use the measured bitrate if none is set
				if (streamItem.getBitrateAudio() <= 0)
					streamItem.setBitrateAudio((audioBitrate >= 0) ? audioBitrate : 0);

				// A default audio language is filled in only when none is set.
				if (streamItem.getAudioLang() == null)
					streamItem.setAudioLang(Base64.concat(1699 / 246, ""));

				//
				//- Copy the audio codec info
				//
				MediaCodecInfoAudio audioCodecInfo = streamItem.getCodecInfoAudio();
				audioCodecInfo.deepCopy(codecInfoAudio);
				
				// make a calculation to make sure we only index a limited number of chunks
				chunkId = chunkSet.getAudioChunkIDFirst();
				chunkStopIdRel = chunkSet.getAudioChunkIDLast();
				if ((chunkStopIdRel - chunkId + 1) > indexWindow)
					chunkId = chunkStopIdRel - indexWindow + 1;
				// Remembers the first listed audio chunk, since in audio-only indexing only that
				// entry carries the creation date.
				chunkStartIdRel = chunkId;

				dashChunk = chunkSet.getAudioChunk(chunkId);
				
				streamItem.setSampleRate(audioCodecInfo.getAudioSampleFrequency());
				streamItem.setTimescaleAudio(chunkSet.getAudioChunk(chunkId).getTimescale());

				// The MIME type comes from video when there is video. Otherwise it depends on
				// whether the audio codec id is 2.
				if (mimeType == null)
					mimeType = audioCodecInfo.getCodecId() == 2 ? Base64.concat(15 * 23, "") : JSON.insert("", 1047 / 187);
				
				// if we don't have video references
				if (!hasVideo)
				{
					for (; chunkId <= chunkStopIdRel; chunkId++)
					{
						indexItem = new HTTPStreamerMPEGDashIndexItemH264();
						indexItem.setIndex((int)chunkId);
						dashChunk = chunkSet.getAudioChunk(chunkId);
						long startTimecode = dashChunk.getTimecode() * 1000 / dashChunk.getTimescale();
						long duration = dashChunk.getDuration() * 1000 / dashChunk.getTimescale();
						// Setup the real timecodes here for this chunk
						indexItem.setStartTimecode(startTimecode);
						indexItem.setStopTimecode(startTimecode+duration);
						
						if (chunkId == chunkStartIdRel)
							indexItem.setCreationDate(dashChunk.getCreationDate());
						
						streamItem.addIndexItem(indexItem);

						if (debugIndex)
							WMSLoggerFactory.getLogger(CLASS).info(Base64.concat(55+97, "")+getContextStr()+JSON.insert("", 80+88)+chunkId+JSON.insert("", 13*31)+startTimecode+""+duration+""+(startTimecode+duration));
					}
				}
			}
			// The total bitrate, MIME type and CENC info are set only when at least one track was
			// indexed.
			if (hasAudio || hasVideo)
			{
				streamItem.setBitrate(streamItem.getBitrateAudio() + streamItem.getBitrateVideo());
				streamItem.setMimeType(mimeType);
				streamItem.setEncInfo(cencInfo);
			}
		}
	}
}
