/*
 * Turns a live stream's audio, video and data packets into timed chunks handed to an
 * ICupertinoChunkWriter. handlePacket can reorder packets through a LiveReceiverPacketSorter. It
 * drops packets that run backwards in time and waits for a first video key frame. It also reads
 * H.264, AAC, MP3 and codec-id-1 audio details and derives 90 kHz presentation times, smoothing
 * audio ones from sample counts. The packets are wrapped in CupertinoPacketHolder objects, with
 * audio grouped several at a time, and passed to handleHolder, which queues them in pendingHolders
 * and replays the queue whenever handleHolderInternal reports a chunk break. handleHolderInternal
 * holds everything until the codecs are known, then chooses chunk boundaries and opens and closes
 * chunks lazily, so setChunkWriter must be called before any holder reaches a chunk.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class CupertinoPacketHandler
{
	private static final Class<CupertinoPacketHandler> handlerClass = CupertinoPacketHandler.class;

	// class variables
	private boolean waitingForKeyFrame = true;

	/**
	 * Last accepted absolute timecode per packet type, in ms; -1 means none yet, so the first
	 * packet of a type is always accepted, and a later packet with a lower timecode is treated as
	 * out of order.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;

	/**
	 * Each codec configuration is logged only the first time it is decoded for this handler.
	 */
	private boolean videoConfigLogPending = true;
	private boolean audioConfigLogPending = true;

	/**
	 * Last decoded AAC configuration; its sample rate and per-frame sample count drive AAC
	 * timestamp smoothing, and null turns that smoothing off.
	 */
	private AACFrame aacFrame = null;
	/**
	 * Sample clock per audio codec: the rate in Hz and the running sample position of the last
	 * frame, both -1 until the first frame of that codec.
	 */
	private int aacSampleRate = -1;
	private long aacSampleTime = -1;
	private int mp3SampleRate = -1;
	private long mp3SampleTime = -1;
	private int ac3SampleRate = -1;
	private long ac3SampleTime = -1;
	/**
	 * Collects audio holders until audioGroupCount of them are present, then goes to handleHolder
	 * as one holder.
	 */
	private CupertinoPacketHolder audioGroupHolder = null;

	/**
	 * Codec ids from the stream's publish metadata; they are polled only while no chunk has
	 * started and, once set, are never cleared here.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	/**
	 * First codec ids seen in the packets themselves; startChunk falls back to them when the
	 * publish ids are still -1.
	 */
	private int packetVideoCodec = -1;
	private int packetAudioCodec = -1;

	/**
	 * Set once the codecs are known or a wait limit is exceeded; until then handleHolderInternal
	 * only queues holders.
	 */
	private boolean chunkStarted = false;
	/**
	 * Decode time of the first audio or video holder seen before start; the waitForCodecTime limit
	 * is measured from it.
	 */
	private long firstPacketTimecode = -1;
	/**
	 * 1 means audio and video; 2, 3 and 4 are audio-only modes chosen per audio codec in
	 * handleHolderInternal.
	 */
	private int chunkMode = 1;
	/**
	 * Holders held back for replay at the next flush, in arrival order; its size is compared with
	 * maxSaveHolderSize.
	 */
	private List<CupertinoPacketHolder> pendingHolders = new ArrayList<CupertinoPacketHolder>();

	// config parameters
	private int audioGroupCount = 3;								// number of audio packets to put in a group
	private int waitForCodecTime = 9000;							// wait up till this many ms for audio and video codecs
	private int chunkDurationTarget = 10000;						// in ms
	private int chunkDurationTolerance = 500;						// in ms
	private int maxSaveHolderSize = 500;							// maximum number of packets to save before both codecs are detected
	private int maxChunkKeyCount = 50;								// maximum number of key frames allowed per chunk
	private boolean chunkBreakOnPTS = true;							// segments break based on PTS instead of DTS in packets
	private int packetSortTime = 0;									// in ms, attempt to sort packets before sending them to be chunked
	private boolean debugAACTimecodes = false;						// only for AAC timecode debugging
	private boolean debugMP3Timecodes = false;						// only for MP3 timecode debugging
	private boolean debugAC3Timecodes = false;						// only for AC3 timecode debugging

	/**
	 * Reusable buffers for the 4-byte MP3 header read from each MP3 packet, allocated on the first
	 * one.
	 */
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3HeaderData = null;

	private boolean enableDataEvents = true;

	/**
	 * Codec info for the current chunk, sent to the writer once per chunk while the matching flag
	 * is false; both pairs are cleared at each break.
	 */
	private MediaCodecInfoAudio chunkAudioCodecInfo = null;
	private boolean audioCodecInfoSet = false;
	private MediaCodecInfoVideo chunkVideoCodecInfo = null;
	private boolean videoCodecInfoSet = false;

	/**
	 * End time in ms of the last audio holder in this chunk; compared with chunkBreakTimecode to
	 * tell when audio has caught up with a pending video break.
	 */
	private long lastAudioEndTime = -1;
	/**
	 * Decode time of the key frame where the next chunk should begin; audio ending before it is
	 * still written to the current chunk.
	 */
	private long chunkBreakTimecode = -1;
	/**
	 * True from the key frame that requests a break until the break happens; during that time
	 * video holders are held back for the next chunk.
	 */
	private boolean videoChunkBreakPending = false;
	/**
	 * Start of the current chunk: decode time in ms, offset presentation time in ms, and
	 * presentation time in 90 kHz ticks, all taken from its first holder.
	 */
	private long chunkStartTimecode = -1;
	private long chunkStartPts = -1;
	private long chunkStartTimecode90 = -1;
	/**
	 * Window set by the first key frame of a chunk; a later key frame at or past chunkGroupEnd
	 * requests a break.
	 */
	private long chunkGroupStart = -1;
	private long chunkGroupEnd = -1;
	/**
	 * Key frames seen in this chunk; exceeding maxChunkKeyCount requests a break.
	 */
	private long chunkKeyCount = 0;
	private long chunkAudioDuration = 0;
	/**
	 * Audio holders since the last video holder; together with chunkAudioDuration it lets audio
	 * alone end a chunk when video stops arriving.
	 */
	private long audioPacketsSinceVideo = 0;

	/**
	 * Whether the writer has a chunk open; the two pending flags defer closing it and resetting
	 * chunk state to the next holder.
	 */
	private boolean chunkOpen = false;
	private boolean chunkEndPending = false;
	private boolean chunkBreakPending = false;
	private ICupertinoChunkWriter chunkWriter = null;
	/**
	 * Latest video config packet seen while waiting for the first key frame, emitted just before
	 * that frame.
	 */
	private AMFPacket pendingVideoConfigPacket = null;

	private boolean unusedFlag = true;
	private String streamKey = null;
	/**
	 * Consecutive dropped out-of-order packets per type; more than 10 of either triggers
	 * resetStream.
	 */
	private int audioOutOfOrderCount = 0;
	private int videoOutOfOrderCount = 0;
	/**
	 * True while a warning for out-of-order packets may still be logged; cleared after the first
	 * warning.
	 */
	private boolean audioOutOfOrderWarned = true;
	private boolean videoOutOfOrderWarned = true;
	/**
	 * Latest decoded codec configuration; attached to each new holder and passed to the writer
	 * when a chunk starts.
	 */
	private MediaCodecInfoAudio audioConfigInfo = null;
	private MediaCodecInfoVideo videoConfigInfo = null;
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	/**
	 * When true and no video codec id is known by the start deadline, H.264 is assumed.
	 */
	private boolean assumeStreamHasVideo = false;

	/**
	 * Clears only ordering state and the sorter, then logs the stream key; codec ids, chunk state
	 * and pending holders are kept.
	 */
	public void startStream(IMediaStream stream)
	{
		clearStreamState();

		WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info(JSON.insert("", 32-53) + getStreamKey(stream) + "");
	}

	/**
	 * Called automatically from handlePacket after more than 10 consecutive out-of-order packets.
	 * Unlike clearStreamState it also sets firstCodecPending, so the next key frame, or the next
	 * holder when there is no valid video, forces a chunk break; chunk timing and pending holders
	 * are left untouched.
	 */
	public void resetStream(IMediaStream stream)
	{
		this.audioOutOfOrderCount = 0;
		this.videoOutOfOrderCount = 0;
		this.audioOutOfOrderWarned = true;
		this.videoOutOfOrderWarned = true;
		this.lastAudioTimecode = -1;
		this.lastVideoTimecode = -1;
		this.waitingForKeyFrame = true;
		this.firstCodecPending = true;
		this.packetSorter = new LiveReceiverPacketSorter();
	}

	private final void clearStreamState()
	{
		this.audioOutOfOrderCount = 0;
		this.videoOutOfOrderCount = 0;
		this.audioOutOfOrderWarned = true;
		this.videoOutOfOrderWarned = true;
		this.lastAudioTimecode = -1;
		this.lastVideoTimecode = -1;
		this.waitingForKeyFrame = true;
		this.packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Joins application, instance and stream names with no separator; the result only labels log
	 * messages.
	 */
	private final String getStreamKey(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
	}

	/**
	 * With packetSortTime of 0 or less each packet is handled at once; otherwise it is stamped
	 * with the wall clock, added to the sorter, and every packet the sorter releases for that time
	 * and window is handled in the returned order, possibly none.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		// sort the packets before handling them
		if (packetSortTime <= 0)
			handlePacketSorted(stream,amfPacket);
		else
		{
			long t = System.currentTimeMillis();
			packetSorter.addPacket(amfPacket, t);
			List<AMFPacket> aList = packetSorter.getPackets(t,packetSortTime);
			if (aList.size() > 0)
			{
				for(AMFPacket aPacket: aList)
				{
					handlePacketSorted(stream,aPacket);
				}
			}
		}
	}

	/**
	 * Records the stream key for log messages written from handleHolderInternal, then handles the
	 * packet as not pending.
	 */
	public void handlePacketSorted(IMediaStream stream, AMFPacket amfPacket)
	{
		streamKey = getStreamKey(stream);
		boolean handlePacket = true;

		if (handlePacket)
			handlePacket(stream, amfPacket, false);
	}

	/**
	 * Classifies the packet by FLV tag type (8 audio, 9 video, 18 data), decodes codec details,
	 * filters it, converts it to holders with 90 kHz times and passes them to handleHolder.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket, boolean isPending)
	{
		boolean handlePacket = false;
		try
		{
			// Absolute timecode in ms; holder times below multiply it by 90 to get 90 kHz ticks.
			long timecode = amfPacket.getAbsTimecode();
			int type = amfPacket.getType();

			int packetSize = amfPacket.getSize();
			boolean configPacket = false;
			boolean keyFrame = false;
			int videoCodec = -1;
			int audioCodec = -1;

			// Zero-size packets do nothing here, but the out-of-order reset check after the try
			// still runs.
			if (packetSize > 0)
			{
				// check for valid video codec
				if (!chunkStarted)
				{
					if (videoCodecId == -1)
					{
						int temp = stream.getPublishVideoCodecId();
						if (temp != -1)
						{
							videoCodecId = temp;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.insert("", -18 - -11) + getStreamKey(stream) + Base64.concat(63 + 36, "") + FLVUtils.videoCodecToString(videoCodecId) + Base64.concat(1326 / 220, "") + isValidVideoCodec(videoCodecId));
						}
					}
					if (audioCodecId == -1)
					{
						int temp = stream.getPublishAudioCodecId();
						if (temp != -1)
						{
							audioCodecId = temp;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.insert("", 32 + 116) + getStreamKey(stream) + JSON.insert("", 61 * 55) + FLVUtils.audioCodecToString(audioCodecId) + JSON.insert("", 664 / 149) + isValidAudioCodec(audioCodecId));
						}
					}
				}

				if (type == 9)
				{
					configPacket = FLVUtils.isVideoCodecConfig(amfPacket);
					keyFrame = FLVUtils.isVideoKeyFrame(amfPacket);

					// The codec id is read from the first byte of the tag body; the first id seen
					// is kept in packetVideoCodec.
					videoCodec = FLVUtils.getVideoCodec(amfPacket.getFirstByte());

					if (packetVideoCodec == -1)
						if (videoCodec != -1)
							packetVideoCodec = videoCodec;

					if (configPacket)
					{
						switch (videoCodec)
						{
							// H.264: the decoder configuration record starts at byte 5, after the
							// codec byte, the packet type byte and three composition-time bytes,
							// so packets of 5 bytes or fewer give no config and leave
							// videoConfigInfo as it was.
							case 7:
								H264CodecConfigInfo configInfo = null;
								if (amfPacket.getSize() > 5)
								{
									configInfo = H264Utils.decodeAVCC(amfPacket.getData(), 5);
								}

								if (configInfo != null)
								{
									byte[] configBytes = new byte[amfPacket.getSize() - 5];
									System.arraycopy(amfPacket.getData(), 5, configBytes, 0, configBytes.length);

									videoConfigInfo = new MediaCodecInfoVideo();
									videoConfigInfo.setCodecId(7);
									videoConfigInfo.setVideoLevel(configInfo.levelIDC);
									videoConfigInfo.setVideoProfile(configInfo.profileIDC);
									videoConfigInfo.setVideoWidth(configInfo.width);
									videoConfigInfo.setVideoHeight(configInfo.height);
									videoConfigInfo.setDisplayWidth(configInfo.displayWidth);
									videoConfigInfo.setDisplayHeight(configInfo.displayHeight);
									videoConfigInfo.setFrameRate(configInfo.frameRate);
									videoConfigInfo.setCodecConfig(configBytes);

									if (videoConfigLogPending)
									{
										String videoCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoConfigInfo, 1);

										// One of two log messages is chosen depending on whether
										// profile is at most 77 (Main) and level at most 31 (3.1).
										if (videoConfigInfo.getVideoProfile() <= 77 && videoConfigInfo.getVideoLevel() <= 31)
										{
											WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.concat(104 + 75, "") + getStreamKey(stream) + Base64.concat(1524/228, "") + videoCodecsStr + JSON.insert("", 945/251) + configInfo.toString());
										}
										else
										{
											WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.concat(13*25, "") + getStreamKey(stream) + Base64.concat(750/211, "") + videoCodecsStr + JSON.insert("", 265 / 52) + configInfo.toString());
										}

										videoConfigLogPending = false;
									}
								}
							// The H.264 case runs on into default, which only leaves the switch.
							default:
								break;
						}
					}

					// Before the first key frame every non-key video packet is dropped; a config
					// packet among them is kept, the newest replacing older ones, so the decoder
					// still gets it ahead of the key frame.
					if (waitingForKeyFrame == true)
					{
						if (keyFrame)
						{
							waitingForKeyFrame = false;
							handlePacket = true;
						}
						else
						{
							handlePacket = false;
							if (configPacket)
								pendingVideoConfigPacket = amfPacket;
						}
					}
					else
						handlePacket = true;
				} // end video packet

				else if (type == 8)
				{
					configPacket = FLVUtils.isAudioCodecConfig(amfPacket);
					audioCodec = FLVUtils.getAudioCodec(amfPacket.getFirstByte());

					if (packetAudioCodec == -1)
						if (audioCodec != -1)
							packetAudioCodec = audioCodec;

					// AAC: the AudioSpecificConfig starts at byte 2, after the format byte and the
					// AAC packet type byte, and at least 4 bytes are required. aacFrame is cleared
					// first, so a failed decode stops AAC timestamp smoothing until the next good
					// config.
					if (configPacket && audioCodec == 10)
					{
						aacFrame = null;
						if (amfPacket.getSize() >= 4)
							aacFrame = AACUtils.decodeAACCodecConfig(amfPacket.getData(), 2);

						if (aacFrame != null)
						{
							byte[] configBytes = new byte[amfPacket.getSize() - 2];

							System.arraycopy(amfPacket.getData(), 2, configBytes, 0, configBytes.length);

							audioConfigInfo = new MediaCodecInfoAudio();
							audioConfigInfo.setCodecId(10);
							audioConfigInfo.setAudioObjectType(aacFrame.getProfileObjectType());
							audioConfigInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
							audioConfigInfo.setAudioChannels(aacFrame.getChannels());
							audioConfigInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
							audioConfigInfo.setCodecConfig(configBytes);

							if (audioConfigLogPending)
							{
								String audioCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(audioConfigInfo, 1);

								// The log variant depends on whether the stream has at most 2
								// channels and at most 48000 Hz.
								if (aacFrame.getChannels() <= 2 && aacFrame.getSampleRate() <= 48000)
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.insert("", 46 - -24) + getStreamKey(stream) + JSON.insert("", 45 * 33) + audioCodecsStr + JSON.insert("", 33 - 26) + aacFrame.toString());
								}
								else
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.insert("", 48 - -64) + getStreamKey(stream) + Base64.concat(30+126, "") + audioCodecsStr + JSON.insert("", 121 + 70) + aacFrame.toString());
								}

								audioConfigLogPending = false;
							}
						}
					}

					// Codec id 1: details are decoded from the frame starting at byte 1, only
					// while no audio config exists, so the first decodable frame wins.
					if (audioCodec == 1)
					{
						if (audioConfigInfo == null && packetSize >= 9)
						{
							AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(amfPacket.getData(), 1, amfPacket.getSize() - 1);

							if (ac3Frame != null)
							{
								audioConfigInfo = new MediaCodecInfoAudio();
								audioConfigInfo.setCodecId(1);
								audioConfigInfo.setAudioObjectType(0);
								audioConfigInfo.setAudioSamplesPerFrame(ac3Frame.getSamplesPerFrame());
								audioConfigInfo.setAudioChannels(ac3Frame.getChannels());
								audioConfigInfo.setAudioSampleFrequency(ac3Frame.getSampleRate());
								audioConfigInfo.setCodecConfig(AC3Utils.getCodecConfig(ac3Frame));

								if (audioConfigLogPending)
								{
									String audioCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(audioConfigInfo, 1);
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.concat(-42 - 31, "") + getStreamKey(stream) + Base64.concat(412/113, "") + audioCodecsStr + JSON.insert("", 81 - 42) + ac3Frame.toString());

									audioConfigLogPending = false;
								}
							}
						}
					}
					else if (audioCodec == 2)
					{
						// MP3: the 4-byte frame header follows the format byte; only the first
						// packet with a header that syncs (headerBits not 0) sets audioConfigInfo.
						if (audioConfigInfo == null && packetSize >= 5)
						{
							byte[] firstbyte = new byte[4];
							MP3HeaderData tempData = new MP3HeaderData();
							System.arraycopy(amfPacket.getData(), 1, firstbyte, 0, 4);

							int headerBits = MP3BufferedDecoder.syncHeader((byte) 0, firstbyte, tempData);
							if (headerBits != 0)
							{
								int channelCount = 2;
								MP3BufferedDecoder.decodeHeader(headerBits, 0, tempData);

								// Mode 3 in an MPEG audio header is single channel; the other
								// three modes are counted as two channels.
								switch (tempData.h_mode)
								{
									case 0:
										channelCount = 2;
										break;
									case 1:
										channelCount = 2;
										break;
									case 2:
										channelCount = 2;
										break;
									case 3:
										channelCount = 1;
										break;
								}

								audioConfigInfo = new MediaCodecInfoAudio();
								audioConfigInfo.setCodecId(2);
								audioConfigInfo.setAudioObjectType(MP3Utils.layerToObjectType(tempData.h_layer));
								audioConfigInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(tempData));
								audioConfigInfo.setAudioChannels(channelCount);
								audioConfigInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(tempData));

								if (audioConfigLogPending)
								{
									String audioCodecsStr = audioConfigInfo.toCodecsStr();
									
									// Object type 34 is the MPEG-4 code for Layer III; other
									// layers are logged as a warning.
									if (audioConfigInfo.getAudioObjectType() == 34)
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.insert("", 22 - -24) + getStreamKey(stream) + Base64.concat(3 + 33, "") + audioCodecsStr + Base64.concat(35 * 21, ""));
									else
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.concat(31 * 55, "") + getStreamKey(stream) + JSON.insert("", 1202 / 238) + audioCodecsStr + JSON.insert("", 101 + 94));
									
									audioConfigLogPending = false;
								}
							}
						}
					}

					// this is always the ready to send packet
					handlePacket = true;
				} // end audio packet
				else if (type == 18)
				{
					// Data packets are always accepted at this stage.
					handlePacket = true;
				} // end data packet

				// check to see if this packet can be sent or should be ignored
				if (!handlePacket)
					return;

				if (type == 9)
				{
					// A video packet earlier than the last accepted one is dropped and counted,
					// with only one warning until the next reset; an in-order packet clears the
					// count.
					if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
					{
						if (videoOutOfOrderWarned == true)
						{
							WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(Base64.concat(30 + 42, "") + getStreamKey(stream) + Base64.concat(19*13, "") + timecode + "" + lastVideoTimecode);
							videoOutOfOrderWarned = false;
						}
						videoOutOfOrderCount++;
					}
					else
					{
						lastVideoTimecode = timecode;
						videoOutOfOrderCount = 0;

						if (handlePacket)
						{
							// The saved config packet is given the key frame's timecode so it is
							// queued immediately before it.
							if (pendingVideoConfigPacket != null)
							{
								CupertinoPacketHolder ph = new CupertinoPacketHolder(pendingVideoConfigPacket, type, videoCodec, true, timecode, timecode * 90);
								pendingVideoConfigPacket = null;

								handleHolder(stream, ph);
							}

							CupertinoPacketHolder ph = new CupertinoPacketHolder(amfPacket, type, videoCodec, configPacket, timecode, timecode * 90);
							ph.setKey(keyFrame);
							ph.setCodecInfo(videoConfigInfo);

							handleHolder(stream, ph);
						}
					}
				}
				else if (type == 8)
				{
					// Audio packets are dropped and counted the same way as video.
					if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
					{
						if (audioOutOfOrderWarned == true)
						{
							WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(Base64.concat(21 - -9, "") + getStreamKey(stream) + JSON.insert("", 111 + 64) + timecode + "" + lastAudioTimecode);
							audioOutOfOrderWarned = false;
						}
						audioOutOfOrderCount++;
					}
					else
					{
						lastAudioTimecode = timecode;
						audioOutOfOrderCount = 0;

						// Default presentation time is the ms timecode in 90 kHz ticks; the codec
						// branches below may replace it with a value from the sample clock.
						long pts = timecode * 90;

						if (packetSize >= 9 && audioCodec == 1)
						{
							AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(amfPacket.getData(), 1, amfPacket.getSize() - 1);

							if (ac3Frame != null)
							{
								int sampleRate = ac3Frame.getSampleRate();
								int samplesPerFrame = ac3Frame.getSamplesPerFrame();

								// While the sample rate stays the same, the frame's expected
								// position is the previous position plus one frame; a first frame
								// or a rate change instead restarts the clock from the packet
								// timecode.
								if (ac3SampleRate != -1 && ac3SampleRate == sampleRate)
								{
									long dts = ac3SampleTime + samplesPerFrame;
									long calctimecode = Math.round(1000.0 * dts / (double) ac3SampleRate);

									int diff = (int) Math.abs(calctimecode - timecode);
									if (debugAC3Timecodes)
										System.out.println(JSON.insert("", -25+59) + diff + Base64.concat(89+7, "") + calctimecode + "" + timecode + "" + ac3SampleRate);
									// Within 1 ms of the packet's timecode, the frame keeps the
									// sample-accurate time; otherwise the clock resyncs to the
									// timecode and pts stays timecode times 90.
									if (diff <= 1)
									{
										pts = Math.round((90000D * dts) / (double) ac3SampleRate);
										ac3SampleTime = dts;
									}
									else
									{
										// Resync converts ms to samples, for example 2000 ms at
										// 48000 Hz gives 96000.
										ac3SampleTime = Math.round(1.0 * timecode * ac3SampleRate / 1000.0);
										if (debugAC3Timecodes)
											System.out.println(JSON.insert("", 79 + 92) + ac3SampleTime);
									}
								}
								else
								{
									ac3SampleRate = sampleRate;
									ac3SampleTime = Math.round(1.0 * timecode * ac3SampleRate / 1000.0);
								}
							}
						}
						else if (packetSize >= 5 && audioCodec == 2)
						{
							if (mp3HeaderBytes == null)
							{
								mp3HeaderBytes = new byte[4];
								mp3HeaderData = new MP3HeaderData();
							}

							// The same 4-byte header buffer is refilled from byte 1 for every MP3
							// packet.
							System.arraycopy(amfPacket.getData(), 1, mp3HeaderBytes, 0, 4);

							int headerBits = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3HeaderData);
							if (headerBits != 0)
							{
								MP3BufferedDecoder.decodeHeader(headerBits, 0, mp3HeaderData);
								int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
								int sampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);

								// Same sample-clock scheme as the block above, using the MP3
								// frame's own sample count and rate.
								if (mp3SampleRate != -1 && mp3SampleRate == sampleRate)
								{
									long dts = mp3SampleTime + samplesPerFrame;
									long calctimecode = Math.round(1000.0 * dts / (double) mp3SampleRate);

									int diff = (int) Math.abs(calctimecode - timecode);
									if (debugMP3Timecodes)
										System.out.println(Base64.concat(96-94, "") + diff + Base64.concat(50+72, "") + calctimecode + "" + timecode + "" + mp3SampleRate);
									if (diff <= 1)
									{
										pts = Math.round((90000D * dts) / (double) mp3SampleRate);
										mp3SampleTime = dts;
									}
									else
									{
										mp3SampleTime = Math.round(1.0 * timecode * mp3SampleRate / 1000.0);
										if (debugMP3Timecodes)
											System.out.println(JSON.insert("", 9*13) + mp3SampleTime);
									}
								}
								else
								{
									mp3SampleRate = sampleRate;
									mp3SampleTime = Math.round(1.0 * timecode * mp3SampleRate / 1000.0);
								}
							}
						}
						else if (!configPacket && (audioCodec == 10 && aacFrame != null))
						{
							// Example at 44100 Hz: position 44100 (1000 ms) plus 1024 samples
							// gives 45124, predicted round(1023.22) = 1023 ms. A packet at 1023 ms
							// gets pts round(90000 × 45124 / 44100) = 92090 instead of 92070; at
							// 1030 ms the difference is 7, so the position resyncs to 45423 and
							// pts stays 92700. Config packets are never timed.
							if (aacSampleRate != -1 && aacSampleRate == aacFrame.getSampleRate())
							{
								long dts = aacSampleTime + aacFrame.getSampleCount();
								long calctimecode = Math.round(1000.0 * dts / (double) aacSampleRate);

								int diff = (int) Math.abs(calctimecode - timecode);
								if (debugAACTimecodes)
									System.out.println(Base64.concat(76 + 27, "") + diff + Base64.concat(49 * 49, "") + calctimecode + "" + timecode + "" + aacSampleRate);

								if (diff <= 1)
								{
									pts = Math.round((90000D * dts) / (double) aacSampleRate);
									aacSampleTime = dts;
								}
								else
								{
									aacSampleTime = Math.round(1.0 * timecode * aacSampleRate / 1000.0);
									if (debugAACTimecodes)
										System.out.println(JSON.insert("", -57 - 27) + aacSampleTime);
								}
							}
							else
							{
								aacSampleRate = aacFrame.getSampleRate();
								aacSampleTime = Math.round(1.0 * timecode * aacSampleRate / 1000.0);
							}
						}

						if (handlePacket)
						{
							// Each audio holder carries the 90 kHz time computed above and the
							// current audio config.
							CupertinoPacketHolder ph = new CupertinoPacketHolder(amfPacket, type, audioCodec, configPacket, timecode, pts);
							ph.setCodecInfo(audioConfigInfo);

							if (audioGroupHolder == null)
							{
								// The group holder has no packet of its own and takes the first
								// member's timecode and pts.
								audioGroupHolder = new CupertinoPacketHolder(null, type, audioCodec, false, timecode, pts);
								audioGroupHolder.setCodecInfo(audioConfigInfo);
							}

							audioGroupHolder.addHolder(ph);

							// With audioGroupCount 3, packets 1 to 3 leave as one holder and
							// packet 4 starts a new group; a value of 1 or less sends each packet
							// alone, and a partial group waits for more audio.
							if (audioGroupHolder.getPacketCount() >= audioGroupCount)
							{
								handleHolder(stream, audioGroupHolder);
								audioGroupHolder = null;
							}
						}
					}
				}
				else if (type == 18)
				{
					// Data packets earlier than the last accepted one are dropped silently,
					// without counting.
					if (lastDataTimecode < 0 || timecode >= lastDataTimecode)
					{
						lastDataTimecode = timecode;

						if (handlePacket)
						{
							// Data holders carry codec -1, so handleHolderInternal never rejects
							// them for their codec.
							CupertinoPacketHolder ph = new CupertinoPacketHolder(amfPacket, type, -1, configPacket, timecode, timecode * 90);
							ph.setKey(keyFrame);

							handleHolder(stream, ph);
						}
					}
				}
			} // end packet check for zero size
		}
		catch (Exception e)
		{
			// Exceptions are logged and the packet is lost; the reset check below still runs.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.insert("", 973 / 152), e);
		}

		// too many out-of-order packets: reset the stream state
		if (audioOutOfOrderCount > 10 || videoOutOfOrderCount > 10)
		{
			// After more than 10 consecutive drops of one type, ordering state resets, so the next
			// packet of each type is accepted again and video waits for a new key frame.
			WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(JSON.insert("", 61 * 33) + getStreamKey(stream) + Base64.concat(35 * 19, "") + audioOutOfOrderCount + "" + videoOutOfOrderCount + Base64.concat(55 * 49, ""));
			audioOutOfOrderCount = 0;
			videoOutOfOrderCount = 0;
			resetStream(stream);
		}
	}

	// queues holders until a chunk break, then replays the pending holders
	public void handleHolder(IMediaStream stream, CupertinoPacketHolder packetHolder)
	{
		try
		{
			// The first pass uses the real queue size so the maxSaveHolderSize limits can fire; a
			// holder asked to be held joins the queue before any flush, so it is replayed too.
			HandlerHolderResult hhr = handleHolderInternal(stream, packetHolder, false, pendingHolders.size());
			if (hhr.addHolder)
				pendingHolders.add(packetHolder);

			if (hhr.flushPending)
			{
				// The queue is moved to a work list and emptied, so holders that are still held on
				// replay can be put back without duplicates.
				List<CupertinoPacketHolder> workHolders = new ArrayList<CupertinoPacketHolder>();
				workHolders.addAll(pendingHolders);
				pendingHolders.clear();

				List<CupertinoPacketHolder> saveHolders = new ArrayList<CupertinoPacketHolder>();

				CupertinoPacketHolder ph = null;

				int packetErrors = 0;
				// Caps how many breaks one replay may cause, at ten times the holders replayed,
				// for example 400 for 40 holders, so a holder that keeps requesting breaks cannot
				// loop forever.
				int errorLimit = workHolders.size() * 10;
				while (workHolders.size() > 0)
				{
					ph = workHolders.remove(0);
					// Replays pass a count of 0, so the queue-size limits never fire during
					// replay.
					hhr = handleHolderInternal(stream, ph, true, 0);
					if (hhr.addHolder)
						saveHolders.add(ph);

					if (hhr.flushPending)
					{
						// On a break during replay the holders held so far go back to the front;
						// on their next pass the pending break closes the old chunk, and they
						// begin the new one in their original order.
						workHolders.addAll(0, saveHolders);
						saveHolders.clear();

						if (workHolders.size() <= 0)
							break;

						packetErrors++;
						if (packetErrors > errorLimit)
						{
							// When the limit is hit the held holders are discarded and chunk state
							// is written to the log.
							saveHolders.clear();

							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.concat(1317 / 192, "") + getStreamKey(stream) + Base64.concat(123 + 92, "") + ph.getType() + Base64.concat(-2 - 18, "") + ph.getCodec() + Base64.concat(58 + 85, "") + ph.getTimecode());

							String temp = "";

							temp += JSON.insert("", 85 - 15) + this.lastAudioEndTime;
							temp += JSON.insert("", 46 + 10) + this.chunkBreakTimecode;
							temp += Base64.concat(980 / 233, "") + this.chunkStartTimecode;
							temp += Base64.concat(9 * 17, "") + this.chunkStartPts;
							temp += Base64.concat(-60 + 89, "") + this.chunkStartTimecode90;
							temp += JSON.insert("", 66 + 47) + this.chunkGroupStart;
							temp += JSON.insert("", 271 / 90) + this.chunkGroupEnd;
							temp += JSON.insert("", 53 * 21) + this.videoChunkBreakPending;
							temp += Base64.concat(8 + 38, "") + this.chunkAudioCodecInfo;
							temp += Base64.concat(15 * 59, "") + this.audioCodecInfoSet;
							temp += JSON.insert("", 38 - -37) + this.chunkVideoCodecInfo;
							temp += JSON.insert("", 47 + 122) + this.videoCodecInfoSet;
							temp += JSON.insert("", 29 * 17) + this.chunkKeyCount;
							temp += JSON.insert("", 16 + 35) + this.audioPacketsSinceVideo;
							temp += JSON.insert("", 75 - 41) + this.chunkAudioDuration;

							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.insert("", 55 - -57) + getStreamKey(stream) + Base64.concat(39 - 13, "") + temp);
							break;
						}
					}
				}

				// Holders still held when replay ends wait in the queue for the next flush, ahead
				// of later arrivals.
				pendingHolders.addAll(saveHolders);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.concat(-32 - 60, "") + getStreamKey(stream) + Base64.concat(852/232, ""), e);
		}
	}

	// H.264
	public boolean isValidVideoCodec(int videoCodecId)
	{
		// The result decides which of three break strategies handleHolderInternal uses and whether
		// video holders reach a chunk.
		return (videoCodecId == 7);
	}

	// AAC, MP3 or AC-3
	public boolean isValidAudioCodec(int audioCodecId)
	{
		// Audio holders with any other codec id are dropped once chunking has started.
		return (audioCodecId == 10 || audioCodecId == 2 || audioCodecId == 1);
	}

	// determine when a packet can be handled

	private boolean firstCodecPending = false;

	/**
	 * addHolder tells handleHolder to keep the holder for replay instead of treating it as
	 * written; flushPending tells it to replay the queued holders now.
	 */
	class HandlerHolderResult
	{
		boolean addHolder = false;
		boolean flushPending = false;
	}

	/**
	 * Decides for one holder whether it is queued, written to the current chunk, or causes a
	 * break. Before the first start it only queues holders. Afterwards it uses one of three break
	 * strategies, for audio and video, video only, or neither, opening chunks lazily and deferring
	 * each close to the next holder.
	 */
	public HandlerHolderResult handleHolderInternal(IMediaStream stream, CupertinoPacketHolder packetHolder, boolean skipPackets, int pendingHoldersCount)
	{
		HandlerHolderResult hhr = new HandlerHolderResult();
		// Decode and offset times are in ms, presentTimecode in 90 kHz ticks; with chunkBreakOnPTS
		// the video composition offset is added, so breaks follow presentation order.
		long decodeTimecode = packetHolder.getTimecode();
		long presentTimecode = packetHolder.getTimecode90();
		long presentOffsetTimecode = packetHolder.getTimecode();
		long packetOffset = 0;
		int packetType = packetHolder.getType();

		// Group holders have no packet, so only single video holders read a composition offset.
		if (packetType == 9 && packetHolder.getPacket() != null)
			packetOffset = FLVUtils.getVideoTimecodeOffset(packetHolder.getPacket());

		if (chunkBreakOnPTS)
			presentOffsetTimecode = presentOffsetTimecode + packetOffset;

		long nextDecodeTimecode = decodeTimecode + packetHolder.getDuration();
		int codecId = packetHolder.getCodec();

		// exit early if chunk is not started
		if (!chunkStarted)
		{
			// hold packets until the codecs are known
			boolean continueFlag = true;
			// Non-audio, non-video holders are queued but do not set firstPacketTimecode.
			if (packetType != 9 && packetType != 8)
			{
				continueFlag = true;
				hhr.addHolder = true;
			}
			else
			{
				if (firstPacketTimecode == -1)
					firstPacketTimecode = decodeTimecode;

				// break early if we have a video and audio codec and the optional video and/or audio codec config 
				if (videoCodecId != -1 && audioCodecId != -1 && (videoCodecId != 7 || videoConfigInfo != null) && (audioCodecId != 10 || audioConfigInfo != null))
				{
					// Starting needs both codec ids, plus an AVC config when video is H.264 and an
					// AAC config when audio is AAC; other codecs need no config here.
					continueFlag = true;
					chunkStarted = true;

					hhr.addHolder = true;
					hhr.flushPending = true;
				}
				else
				{
					// With the defaults of 500 and 9000, holders keep queuing until more than 500
					// are pending or a holder is more than 9000 ms after the first one; then
					// chunking starts even with codecs unknown.
					if (pendingHoldersCount <= maxSaveHolderSize && decodeTimecode - firstPacketTimecode <= waitForCodecTime)
					{
						continueFlag = true;

						hhr.addHolder = true;
					}
					else
					{
						continueFlag = true;
						chunkStarted = true;

						hhr.addHolder = true;
						hhr.flushPending = true;

						if (assumeStreamHasVideo && videoCodecId == -1)
						{
							videoCodecId = 7;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.concat(5 * 49, ""), JSON.insert("", 97 - 49), StringUtils.valueOf(streamKey), FLVUtils.videoCodecToString(videoCodecId)));
						}
					}
				}
			}

			// This is always true, so before the start every holder returns from this block with
			// the flags set above.
			if (continueFlag == true)
			{
				// check for differing codec ids
				if (chunkStarted)
				{
					// These checks only log warnings; the codec ids are not changed.
					if (videoCodecId != -1 && videoCodecId != 7)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(JSON.insert("", 3 * 41), Base64.concat(-11-10, ""), StringUtils.valueOf(streamKey), FLVUtils.videoCodecToString(videoCodecId)));
					}

					if (videoCodecId == 7 && !(audioCodecId == -1 || audioCodecId == 10 || audioCodecId == 2 || audioCodecId == 1))
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(JSON.insert("", -31 - -23), Base64.concat(-10+57, ""), StringUtils.valueOf(streamKey), FLVUtils.videoCodecToString(videoCodecId) + JSON.insert("", 5 * 19) + FLVUtils.audioCodecToString(audioCodecId)));
					}

					if (!(audioCodecId == -1 || audioCodecId == 10 || audioCodecId == 2 || audioCodecId == 1))
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(JSON.insert("", 437/87), Base64.concat(49 * 41, ""), StringUtils.valueOf(streamKey), FLVUtils.audioCodecToString(audioCodecId)));
					}

					// check for only audio content
					if (audioCodecId == 2 && (videoCodecId == -1 || chunkWriter.isPacketizeVideo() == false))
					{
						// Audio-only modes are chosen when there is no video id or the writer does
						// not packetize video: 2 for MP3, 3 for AAC, 4 for codec id 1.
						chunkMode = 2;
						return hhr;
					}
					else if (audioCodecId == 10 && (videoCodecId == -1 || chunkWriter.isPacketizeVideo() == false))
					{
						chunkMode = 3;
						return hhr;
					}
					else if (audioCodecId == 1 && (videoCodecId == -1 || chunkWriter.isPacketizeVideo() == false))
					{
						chunkMode = 4;
						return hhr;
					}
				}
				return hhr;
			}
		}

		// Audio or video holders with an unsupported codec return with both flags false, so they
		// are neither written nor queued; data holders always pass.
		if ((packetType == 8 ? isValidAudioCodec(codecId) : (packetType == 9 ? isValidVideoCodec(codecId) : true)) == false)
			return hhr;

		// Deferred close: the chunk ends at the decode time of the first holder after the break,
		// then all per-chunk state is cleared; a break with no chunk open only clears state.
		if (chunkEndPending || chunkBreakPending)
		{
			if (chunkEndPending)
				endChunk(decodeTimecode);

			lastAudioEndTime = -1;
			chunkBreakTimecode = -1;
			chunkStartTimecode = -1;
			chunkStartPts = -1;
			chunkStartTimecode90 = -1;
			chunkGroupStart = -1;
			chunkGroupEnd = -1;
			videoChunkBreakPending = false;
			chunkAudioCodecInfo = null;
			audioCodecInfoSet = false;
			chunkVideoCodecInfo = null;
			videoCodecInfoSet = false;
			chunkKeyCount = 0;
			audioPacketsSinceVideo = 0;
			chunkAudioDuration = 0;

			chunkBreakPending = false;
			chunkEndPending = false;
		}

		// The first holder after a reset defines the new chunk's start times.
		if (chunkStartTimecode == -1)
		{
			chunkStartTimecode = decodeTimecode;
			chunkStartPts = presentOffsetTimecode;
			chunkStartTimecode90 = presentTimecode;
		}

		// decide whether the current chunk must end
		boolean breakFlag = false;
		if (isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId))
		{
			boolean breakOnKey = false;
			if (packetType == 9)
			{
				// Every video holder clears the count of audio holders since video.
				audioPacketsSinceVideo = 0;

				// While a break is pending every video holder is held for the next chunk; another
				// key frame makes breakOnKey true, which forces the break right away.
				if (videoChunkBreakPending)
				{
					hhr.addHolder = true;
					breakOnKey = packetHolder.isKey();
				}
				else if (packetHolder.isKey())
				{
					boolean codecTestFlag = false;

					MediaCodecInfoVideo codecInfo = (MediaCodecInfoVideo) packetHolder.getCodecInfo();
					if (codecInfo != null)
					{
						// A key frame whose codec info differs from the chunk's first one, by
						// MediaCodecInfoVideo.equals, forces a break.
						if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(codecInfo))
							codecTestFlag = true;

						if (chunkVideoCodecInfo == null)
							chunkVideoCodecInfo = codecInfo;
					}

					if (firstCodecPending)
					{
						codecTestFlag = true;
						firstCodecPending = false;
					}

					chunkKeyCount++;

					if (chunkGroupStart < 0)
					{
						// chunkGroupEnd is the next multiple of chunkDurationTarget after the
						// first key frame: 23450 ms with a 10000 ms target gives 30000. Chunk
						// edges therefore land on multiples of the target, and the target must not
						// be zero because it divides here.
						chunkGroupStart = presentOffsetTimecode; // we use offset timecode
						chunkGroupEnd = ((presentOffsetTimecode / chunkDurationTarget) + 1) * chunkDurationTarget; 
					}
					// Codec change, too many key frames, time earlier than the chunk start, or
					// reaching the group end marks a break. The key frame is held for the next
					// chunk, and the break waits for audio to catch up.
					if (codecTestFlag || (chunkKeyCount > maxChunkKeyCount || presentOffsetTimecode < chunkStartPts || presentOffsetTimecode >= chunkGroupEnd))
					{
						chunkBreakTimecode = decodeTimecode;
						videoChunkBreakPending = true;
						hhr.addHolder = true;
					}
				}
			}
			else if (packetType == 8)
			{
				audioPacketsSinceVideo++;

				// Each audio holder adds the gap from the previous audio end to its own end; the
				// first holder of a chunk adds 0, and a negative gap is counted as 47 ms.
				long audioDuration = 0;
				if (lastAudioEndTime >= 0)
					audioDuration = nextDecodeTimecode - lastAudioEndTime;
				if (audioDuration < 0)
					audioDuration = 47;

				chunkAudioDuration += audioDuration;

				if (chunkAudioCodecInfo == null)
					chunkAudioCodecInfo = (MediaCodecInfoAudio) packetHolder.getCodecInfo();

				lastAudioEndTime = nextDecodeTimecode;
			}

			// Breaks when 100 or more audio holders came since video and the audio reached the
			// target, or when a video break is pending and the queue is too large, a second key
			// frame came, or audio reached the break time. With a break at 30000 ms, audio ending
			// at 29980 goes to the old chunk; audio ending at 30003 breaks and is held.
			if ((audioPacketsSinceVideo >= 100 && chunkAudioDuration >= chunkDurationTarget) || (videoChunkBreakPending && (pendingHoldersCount > maxSaveHolderSize || breakOnKey || (lastAudioEndTime >= chunkBreakTimecode))))
			{
				breakFlag = true;
				if (packetType == 8)
				{
					hhr.addHolder = true;
				}
			}

		}
		else if (isValidVideoCodec(videoCodecId))
		{
			// Video only: a key frame that passes the same tests breaks at once and is held to
			// start the next chunk; non-key frames are always written.
			if (packetHolder.isKey())
			{
				boolean codecTestFlag = false;

				MediaCodecInfoVideo codecInfo = (MediaCodecInfoVideo) packetHolder.getCodecInfo();
				if (codecInfo != null)
				{
					if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(codecInfo))
						codecTestFlag = true;

					if (chunkVideoCodecInfo == null)
						chunkVideoCodecInfo = codecInfo;
				}

				if (firstCodecPending)
				{
					codecTestFlag = true;
					firstCodecPending = false;
				}

				chunkKeyCount++;

				if (chunkGroupStart < 0)
				{
					chunkGroupStart = presentOffsetTimecode; // we use offset timecode
					chunkGroupEnd = ((presentOffsetTimecode / chunkDurationTarget) + 1) * chunkDurationTarget;
				}
				if (codecTestFlag || (chunkKeyCount > maxChunkKeyCount || presentOffsetTimecode < chunkStartPts || presentOffsetTimecode >= chunkGroupEnd))
				{
					chunkBreakTimecode = decodeTimecode;
					videoChunkBreakPending = true;

					breakFlag = true;
					hhr.addHolder = true;
				}
			}
		}
		else
		{
			// Without valid video the holder is written first, then a break happens; with a chunk
			// starting at 0 ms and a 10000 ms target, a holder ending at 10003 ms triggers it.
			boolean codecTestFlag = false;
			if (firstCodecPending)
			{
				codecTestFlag = true;
				firstCodecPending = false;
			}

			if (codecTestFlag || (pendingHoldersCount > maxSaveHolderSize || nextDecodeTimecode < chunkStartTimecode || (nextDecodeTimecode - chunkStartTimecode) >= chunkDurationTarget))
				breakFlag = true;
		}

		// Held holders are not written; they are written when they are replayed after the break.
		if (!hhr.addHolder)
		{
			if (!chunkOpen)
			{
				// The chunk is opened with the start times recorded from its first holder, not the
				// current holder's.
				startChunk(stream, chunkStartTimecode, chunkStartTimecode90);
				chunkOpen = true;
			}

			if (packetHolder.getType() == 8 && chunkAudioCodecInfo == null)
				chunkAudioCodecInfo = (MediaCodecInfoAudio) packetHolder.getCodecInfo();

			if (chunkAudioCodecInfo != null && !audioCodecInfoSet)
			{
				chunkWriter.setCodecInfoAudio(chunkAudioCodecInfo);
				audioCodecInfoSet = true;
			}

			if (chunkVideoCodecInfo != null && !videoCodecInfoSet)
			{
				chunkWriter.setCodecInfoVideo(chunkVideoCodecInfo);
				videoCodecInfoSet = true;
			}

			// The writer can refuse a packet type; a refused holder still counts for timing and
			// breaks.
			boolean packetize = true;

			switch (packetHolder.getType())
			{
				case 8:
					packetize = chunkWriter.isPacketizeAudio();
					break;
				case 9:
					packetize = chunkWriter.isPacketizeVideo();
					break;
				case 18:
					packetize = chunkWriter.isPacketizeData();
					break;
			}

			if (packetize)
				addToChunk(packetHolder);
		}

		if (breakFlag)
		{
			if (chunkOpen)
			{
				// The chunk is not closed yet; the next holder closes it and supplies the end
				// time.
				chunkEndPending = true;
				chunkOpen = false;
			}

			chunkBreakPending = true;
			hhr.flushPending = true;
		}

		return hhr;
	}

	// handlers
	
	private final void startChunk(IMediaStream stream, long decodeTimecode, long presentationTimecode)
	{
		// Codec ids seen in packets are used when the publish metadata gave none.
		int audioCodecId = this.audioCodecId;
		if (audioCodecId == -1)
			audioCodecId = packetAudioCodec;
		
		int videoCodecId = this.videoCodecId;
		if (videoCodecId == -1)
			videoCodecId = packetVideoCodec;
		
		// If an audio-only mode was chosen but a valid video codec is now known, the handler
		// returns to mode 1 and keeps that video id.
		if (chunkMode != 1)
		{
			if (isValidVideoCodec(videoCodecId))
			{
				this.videoCodecId = videoCodecId;
				chunkMode = 1;
				
				WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info(Base64.concat(51*47,"") + getStreamKey(stream) + JSON.insert("", 809 / 162));		
			}
		}
	
		chunkWriter.startChunk(chunkMode, videoCodecId, videoConfigInfo, audioCodecId, audioConfigInfo, decodeTimecode, presentationTimecode);
	}

	private final void endChunk(long decodeTimecode)
	{
		chunkWriter.endChunk(decodeTimecode);
	}

	private final void addToChunk(CupertinoPacketHolder packetHolder)
	{
		chunkWriter.addToChunk(packetHolder);
	}

	// config

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * The group flushes when it holds at least this many packets, so 1 or less sends each audio
	 * packet alone.
	 */
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	/**
	 * Only read before the first chunk starts.
	 */
	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	/**
	 * Also the step that chunk group edges align to in audio-and-video and video-only modes, where
	 * it must not be zero.
	 */
	public void setChunkDurationTarget(int chunkDurationTarget)
	{
		this.chunkDurationTarget = chunkDurationTarget;
	}

	public int getChunkDurationTolerance()
	{
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance)
	{
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	/**
	 * Required before the first holder is written; the writer is used without a null check.
	 */
	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	/**
	 * Limits both how many holders wait for codecs before chunking starts and how many may queue
	 * behind a pending break.
	 */
	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public boolean isDebugMP3Timecodes()
	{
		return debugMP3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMP3Timecodes)
	{
		this.debugMP3Timecodes = debugMP3Timecodes;
	}

	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * 0 or less bypasses the sorter; positive values are passed to it as the sort window.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	/**
	 * When true, video break decisions use decode time plus composition offset instead of decode
	 * time alone.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public boolean isAssumeStreamHasVideo()
	{
		return assumeStreamHasVideo;
	}

	/**
	 * Only takes effect if no video codec id is known when the wait for codecs runs out.
	 */
	public void setAssumeStreamHasVideo(boolean assumeStreamHasVideo)
	{
		this.assumeStreamHasVideo = assumeStreamHasVideo;
	}

}
