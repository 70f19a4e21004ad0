/*
 * Turns a live sequence of audio, video and data packets into chunks handed to a chunk writer.
 * handlePacket can reorder packets through a time-based sorter. It then checks codecs against the
 * writer, waits for a first video key frame, drops packets whose timecode runs backwards, parses
 * codec configuration into codec info, refines MP3 and AAC presentation times, and wraps each
 * packet in a holder. handleHolder passes each holder to handleHolderInternal, which adds it to
 * the open chunk, saves it for later or ends the chunk; saved holders are replayed in order
 * whenever a flush is requested. The chunk writer must be set before packets arrive, because codec
 * validity and packetizing choices are delegated to it.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class LiveStreamPacketizerPacketHandler
{
	protected static final Class<LiveStreamPacketizerPacketHandler> CLASS = LiveStreamPacketizerPacketHandler.class;
	protected static final String CLASSNAME = "";
	
	/**
	 * Stream modes passed to the chunk writer when a chunk starts; handleHolderInternal switches
	 * to audio-only when the codecs lock without a usable video track.
	 */
	public final static int STREAMMODE_AUDIOVIDEO = 1;
	public final static int STREAMMODE_AUDIO = 2;
	
	/**
	 * Verdict from handleHolderInternal: saveHolder keeps the holder in the saved list for a later
	 * replay instead of adding it now, and flushHolders asks handleHolder to replay that list.
	 * With neither set, the holder was either consumed or dropped.
	 */
	class HandlerHolderResult
	{
		boolean saveHolder = false;
		boolean flushHolders = false;
	}

	/**
	 * Read and cleared by handleHolderInternal; a true value makes the next key frame, or with no
	 * valid video codec the next holder, end the chunk.
	 */
	protected boolean didStreamReset = false;
	
	/**
	 * Video packets are dropped until a key frame arrives; doStreamReset sets this again.
	 */
	protected boolean waitForKeyFrame = true;
	
	/**
	 * Last accepted timecode per packet type in milliseconds, -1 until the first one; a later
	 * packet with a smaller timecode is dropped.
	 */
	protected long lastAudioTimecode = -1;
	protected long lastVideoTimecode = -1;
	protected long lastDataTimecode = -1;

	// AAC
	protected AACFrame aacFrame = null;
	/**
	 * AAC sample rate and running position used to refine presentation times; the position counts
	 * samples, not milliseconds.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;

	// MP3
	protected int lastMP3SampleRate = -1;
	/**
	 * MP3 running position in samples, kept the same way as lastAACTimecode.
	 */
	protected long lastMP3Timecode = -1;
	
	/**
	 * Parent holder that collects audio holders when audioGroupCount is above one; null between
	 * groups.
	 */
	protected LiveStreamPacketizerPacketHolder audioGroupPacket = null;
		
	/**
	 * Codec ids copied from the stream's published ids while unlocked; -1 means not yet known.
	 */
	protected int videoCodec = -1;
	protected int audioCodec = -1;
	/**
	 * Once true, codec discovery stops and holders go through the chunk logic instead of all being
	 * saved. codecLockStartTimecode is the timecode of the first holder seen while unlocked and
	 * measures the waitForCodecTime limit.
	 */
	protected boolean codecIsLocked = false;
	protected long codecLockStartTimecode = -1;
		
	protected int streamMode = STREAMMODE_AUDIOVIDEO;

	/**
	 * Holders deferred to a later chunk or until the codecs lock; handleHolder replays them in
	 * order on flush.
	 */
	protected List<LiveStreamPacketizerPacketHolder> savedHolders = new ArrayList<LiveStreamPacketizerPacketHolder>();

	protected int audioGroupCount = 0;					// The number of audio packets to group together before writing to chunk (0 and 1 will not group)
	protected int waitForCodecTime = 9000;				// The maximum amount of milliseconds to wait to see if both audio and video codecs are available 
	protected int chunkDurationTarget = 10000;		// The default chunk duration target in milliseconds
	protected int chunkDurationTolerance = 500;			// Subtracted from the duration target when deciding whether to break on a key
	protected int maxSaveHolderSize = 500;				// The maximum packets to buffer before giving up and writing a chunk
	protected int maxChunkKeyCount = 50;				// The maximum number of keys in a single chunk
	protected boolean chunkBreakOnPTS = true;			// Use PTS when deciding whether to break on key or not
	/**
	 * Reorder window handed to packetSorter together with the wall clock; zero or below skips the
	 * sorter.
	 */
	protected int packetSortTime = 0;
	
	protected boolean debugAACTimecodes = false;
	protected boolean debugMP3Timecodes = false;

	/**
	 * Scratch buffer and header state reused for every MP3 timing pass, allocated on first use.
	 */
	protected byte[] mp3HeaderBuf = null;
	protected MP3HeaderData mp3HeaderData = null;

	protected boolean enableDataEvents = true;
	
	/**
	 * Codec info for the chunk being built, and whether it has already been pushed to the writer;
	 * both are reset when a chunk ends.
	 */
	protected MediaCodecInfoAudio chunkCodecInfoAudio = null;
	protected boolean chunkCodecInfoAudioSent = false;
	protected MediaCodecInfoVideo chunkCodecInfoVideo = null;
	protected boolean chunkCodecInfoVideoSent = false;

	/**
	 * Per-chunk progress. All of it goes back to -1, false or zero when a pending chunk end is
	 * processed.
	 */
	protected long chunkLastAudioTimecode = -1;
	protected long chunkHitEndKeyTimecode = -1;
	protected boolean chunkHitEndKey = false;
	protected long chunkStartTimecode = -1;
	protected long chunkStartTimecodePTS = -1;
	protected long chunkStartKeyTimecode = -1;
	protected long chunkStopKeyTimecode = -1;
	protected long chunkKeyCount = 0;
	protected long chunkAudioDuration = 0;
	protected long chunkAudioInARowCount = 0;
		
	/**
	 * isChunkOpen is true from startChunk until the end decision. sendEndChunk and clearEndChunk
	 * defer the writer's end call and the state reset to the next valid holder, whose timecode
	 * becomes the end timecode.
	 */
	protected boolean isChunkOpen = false;
	protected boolean sendEndChunk = false;
	protected boolean clearEndChunk = false;
	
	protected ILiveStreamPacketizerChunkWriter chunkWriter = null;
		
	/**
	 * Video codec config that arrived while waiting for a key frame; it is emitted just ahead of
	 * the next accepted video packet.
	 */
	protected AMFPacket saveVideoCodecConfig = null;

	/**
	 * Consecutive backwards timecodes per track; more than ten on either resets the stream. The
	 * warning flags limit logging to one message per track per reset.
	 */
	protected int lastAdjAudioTimecodeBackwardsCount = 0;
	protected int lastAdjVideoTimecodeBackwardsCount = 0;
	protected boolean lastAdjAudioTimecodeWarning = true;
	protected boolean lastAdjVideoTimecodeWarning = true;
	
	/**
	 * Latest codec info parsed from config packets or frame headers; each new holder carries it.
	 */
	protected MediaCodecInfoAudio codecInfoAudio = null;
	protected MediaCodecInfoVideo codecInfoVideo = null;
	
	/**
	 * doStreamReset replaces this object, so packets still waiting in the old sorter are never
	 * released.
	 */
	protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	/**
	 * Fallback for getContextStr when no stream is passed.
	 */
	protected IMediaStream lastStream = null;
	
	/**
	 * Same as resetStream, plus an info log naming the stream.
	 */
	public void startStream(IMediaStream stream)
	{
		lastStream = stream;
		doStreamReset();
		WMSLoggerFactory.getLogger(CLASS).info(JSON.insert("", 21 * 11)+getContextStr(stream)+"");
	}
	
	public void resetStream(IMediaStream stream)
	{
		lastStream = stream;
		doStreamReset();
	}
	
	/**
	 * Clears timecode ordering, the backwards counters and warnings, the key frame wait and the
	 * sorter; codec lock, saved holders, MP3/AAC timing and chunk state are left as they are.
	 */
	protected void doStreamReset()
	{
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitForKeyFrame = true;
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	/**
	 * Builds a label from the application name, instance name and stream name. A null stream falls
	 * back to lastStream, and a fixed string is used when neither exists.
	 */
	protected String getContextStr(IMediaStream stream)
	{
		if (stream == null)
			stream = lastStream;
		
		if (stream != null)
			return stream.getStreams().getAppInstance().getApplication().getName()+""+stream.getStreams().getAppInstance().getName()+""+stream.getName();
		return Base64.concat(45 - -49, "");
	}
	
	/**
	 * With packetSortTime above zero, each packet is added to packetSorter stamped with the wall
	 * clock, and whatever the sorter releases for that time is processed in order; otherwise the
	 * packet goes straight through.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		if (packetSortTime <= 0)
			handlePacketSorted(stream, amfPacket);
		else
		{
			long curtime = System.currentTimeMillis();
			packetSorter.addPacket(amfPacket, curtime);
			List<AMFPacket> packets = packetSorter.getPackets(curtime, packetSortTime);
			if (packets.size() > 0)
			{
				for(AMFPacket packet : packets)
					handlePacketSorted(stream, packet);
			}
		}
	}
	
	/**
	 * Entry for packets already in order; never marked as a handler flush.
	 */
	public void handlePacketSorted(IMediaStream stream, AMFPacket amfPacket)
	{
		handlePacket(stream, amfPacket, false);
	}
	
	/**
	 * Filters one packet and turns it into holders; empty packets are ignored. Type 9 is video and
	 * 8 is audio, as the config checks show, and 18 is data, matching the writer's packetize
	 * flags. Exceptions are logged, and the backwards-timecode check at the end still runs.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket, boolean isHandlerFlush)
	{
		try
		{
			long timecode = amfPacket.getAbsTimecode();
			int type = amfPacket.getType();
			int size = amfPacket.getSize();

			int codecType = -1;

			if (size > 0)
			{
				boolean isValidPacket = true;

				boolean isCodecConfig = false;
				boolean isKey = false;
				
				// Codec ids are picked up from the stream only until the lock; once known, an id
				// is kept.
				if ((!codecIsLocked))
				{
					if (videoCodec == -1)
					{
						int videoCodecId = stream.getPublishVideoCodecId();
						if (videoCodecId != -1)
						{
							videoCodec = videoCodecId;
							WMSLoggerFactory.getLogger(CLASS).info(Base64.concat(121 + 4, "")+getContextStr(stream)+Base64.concat(49 * 21, "")+FLVUtils.videoCodecToString(videoCodec)+JSON.insert("", 36 + 2)+isValidVideoCodec(videoCodec));
						}

					}

					if (audioCodec == -1)
					{
						int audioCodecId = stream.getPublishAudioCodecId();
						if (audioCodecId != -1)
						{
							audioCodec = audioCodecId;
							WMSLoggerFactory.getLogger(CLASS).info(JSON.insert("", 52 - 30)+getContextStr(stream)+JSON.insert("", 45 * 55)+FLVUtils.audioCodecToString(audioCodec)+JSON.insert("", 1145 / 243)+isValidAudioCodec(audioCodec));
						}
					}
				}
				
				// Video: codecs the writer rejects invalidate the packet, then config packets are
				// parsed into codecInfoVideo.
				if (type == 9)
				{
					isCodecConfig = FLVUtils.isVideoCodecConfig(amfPacket);
					isKey = FLVUtils.isVideoKeyFrame(amfPacket);
					codecType = FLVUtils.getVideoCodec(amfPacket.getFirstByte());

					if (!isValidVideoCodec(codecType))
						isValidPacket = false;
					
					if (isValidPacket && isCodecConfig)
					{
						// Codec 7 goes through the AVCC decoder from byte 5. codecInfoVideo is
						// replaced only when decoding returns a result, and the bytes from offset
						// 5 to the end become the stored config.
						if (codecType == 7)
						{
							H264CodecConfigInfo codecConfig = null;
							if (amfPacket.getSize() > 5)
								codecConfig = H264Utils.decodeAVCC(amfPacket.getData(), 5);
							
							if (codecConfig != null)
							{
								byte[] codecConfigBytes = new byte[amfPacket.getSize() - 5];
								System.arraycopy(amfPacket.getData(), 5, codecConfigBytes, 0, codecConfigBytes.length);
								
								codecInfoVideo = new MediaCodecInfoVideo();
								codecInfoVideo.setCodecId(7);
								codecInfoVideo.setVideoLevel(codecConfig.levelIDC);
								codecInfoVideo.setVideoProfile(codecConfig.profileIDC);
								codecInfoVideo.setVideoWidth(codecConfig.width);
								codecInfoVideo.setVideoHeight(codecConfig.height);
								codecInfoVideo.setDisplayWidth(codecConfig.displayWidth);
								codecInfoVideo.setDisplayHeight(codecConfig.displayHeight);
								codecInfoVideo.setFrameRate(codecConfig.frameRate);
								codecInfoVideo.setCodecConfig(codecConfigBytes);
							}
						}
						else if (codecType == 8)
						{
							// Codec 8 config is read as a WebM track from byte 5 and replaces
							// codecInfoVideo directly.
							codecInfoVideo = WebMUtils.webmTrackToVideoCodecConfig(amfPacket.getData(), 5, amfPacket.getData().length - 5);
						}
						else if (codecType == 12)
						{
							// Codec 12 follows the codec 7 path, using the HVCC decoder.
							H265CodecConfigInfo codecConfig =  null;
							if (amfPacket.getSize() > 5)
								codecConfig = H265Utils.decodeHVCC(amfPacket.getData(), 5);
							
							if (codecConfig != null)
							{
								byte[] codecConfigBytes = new byte[amfPacket.getSize() - 5];
								System.arraycopy(amfPacket.getData(), 5, codecConfigBytes, 0, codecConfigBytes.length);
								
								codecInfoVideo = new MediaCodecInfoVideo();
								codecInfoVideo.setCodecId(12);
								codecInfoVideo.setVideoLevel(codecConfig.getLevel());
								codecInfoVideo.setVideoProfile(codecConfig.getProfile());
								codecInfoVideo.setVideoWidth(codecConfig.getFrameWidth());
								codecInfoVideo.setVideoHeight(codecConfig.getFrameHeight());
								codecInfoVideo.setDisplayWidth(codecConfig.getDisplayWidth());
								codecInfoVideo.setDisplayHeight(codecConfig.getDisplayHeight());
								codecInfoVideo.setFrameRate(codecConfig.getFrameRate());
								codecInfoVideo.setCodecConfig(codecConfigBytes);
							}
						}
					}
					
					// Until the first key frame, video is dropped. A config packet seen meanwhile
					// is kept in saveVideoCodecConfig so it still reaches the chunk ahead of the
					// key.
					if (isValidPacket)
					{
						if (waitForKeyFrame)
						{
							if (isKey)
							{
								waitForKeyFrame = false;
							}
							else
							{
								isValidPacket = false;
								if (isCodecConfig)
									saveVideoCodecConfig = amfPacket;
							}
						}
					}					
				}
				else if (type == 8)
				{
					// Audio: the same codec filter, then config parsing.
					isCodecConfig = FLVUtils.isAudioCodecConfig(amfPacket);
					codecType = FLVUtils.getAudioCodec(amfPacket.getFirstByte());

					if (!isValidAudioCodec(codecType))
						isValidPacket = false;
					
					if (isValidPacket && isCodecConfig)
					{
						// Codec 10 config is decoded from byte 2 when at least four bytes exist.
						// aacFrame is cleared first, so a failed decode also turns off AAC timing
						// refinement below.
						if (codecType == 10)
						{
							aacFrame = null;
							if (amfPacket.getSize() >= 4)
								aacFrame = AACUtils.decodeAACCodecConfig(amfPacket.getData(), 2);
							
							if (aacFrame != null)
							{
								byte[] codecConfigBytes = new byte[amfPacket.getSize() - 2];
								System.arraycopy(amfPacket.getData(), 2, codecConfigBytes, 0, codecConfigBytes.length);
	
								codecInfoAudio = new MediaCodecInfoAudio();
								codecInfoAudio.setCodecId(10);
								codecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
								codecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
								codecInfoAudio.setAudioChannels(aacFrame.getChannels());
								codecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
								codecInfoAudio.setCodecConfig(codecConfigBytes);
							}
						}
						else if (codecType == 9)
						{
							// Codec 9 config is read as a WebM track from byte 2.
							codecInfoAudio = WebMUtils.webmTrackToAudioCodecConfig(amfPacket.getData(), 2, amfPacket.getData().length - 2);
						}
					}

					if (isValidPacket)
					{
						// Codecs 2 and 1 are not parsed from config packets here. Their codec info
						// is derived from a frame header, only while codecInfoAudio is still null.
						if (codecType == 2)
						{
							if (codecInfoAudio == null)
							{
								if (amfPacket.getSize() >= 5)
								{
									// The four bytes after the first byte go to the MP3 decoder; a
									// sync result of 0 means no header was found.
									byte[] headBuf = new byte[4];
									MP3HeaderData headerData = new MP3HeaderData();
	
									System.arraycopy(amfPacket.getData(), 1, headBuf, 0, 4);
									int syncHeader = MP3BufferedDecoder.syncHeader((byte)0, headBuf, headerData);
									if (syncHeader != 0)
									{
										MP3BufferedDecoder.decodeHeader(syncHeader, 0, headerData);
										int channels = 2;
										// Header mode 3 gives one channel; every other mode gives
										// two.
										switch(headerData.h_mode)
										{
											case 0:
												channels = 2;
												break;
											case 1:
												channels = 2;
												break;
											case 2:
												channels = 2;
												break;
											case 3:
												channels = 1;
												break;
										}
										
										codecInfoAudio = new MediaCodecInfoAudio();
										codecInfoAudio.setCodecId(2);
										codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
										codecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
										codecInfoAudio.setAudioChannels(channels);
										codecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));
									}
								}
							}
						}
						else if (codecType == 1)
						{
							if (codecInfoAudio == null)
							{
								if (amfPacket.getSize() >= 9)
								{
									// Codec 1 needs at least nine bytes; the frame is decoded from
									// byte 1.
									AC3Frame frame = AC3Utils.decodeAC3Frame(amfPacket.getData(), 1, amfPacket.getSize() - 1);
									if (frame != null)
									{
										codecInfoAudio = new MediaCodecInfoAudio();
										codecInfoAudio.setCodecId(1);
										codecInfoAudio.setAudioObjectType(0);
										codecInfoAudio.setAudioSamplesPerFrame(frame.getSamplesPerFrame());
										codecInfoAudio.setAudioChannels(frame.getChannels());
										codecInfoAudio.setAudioSampleFrequency(frame.getSampleRate());
										codecInfoAudio.setCodecConfig(AC3Utils.getCodecConfig(frame));
									}
								}
							}
						}
					}
				}

				
				if (isValidPacket)
				{
					if (type == 9)
					{
						// A video timecode below the last accepted one drops the packet and counts
						// toward the reset threshold; the warning is logged once until the next
						// reset.
						if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
						{
							if (lastAdjVideoTimecodeWarning)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.concat(1679 / 253, "")+getContextStr(stream)+JSON.insert("", 109 - 39)+timecode+""+lastVideoTimecode);
								lastAdjVideoTimecodeWarning = false;
							}
							lastAdjVideoTimecodeBackwardsCount++;
						}
						else
						{
							lastVideoTimecode = timecode;
							lastAdjVideoTimecodeBackwardsCount = 0;


							if (isValidPacket)
							{
								if (saveVideoCodecConfig != null)
								{
									// The held config gets the current packet's timecode so it
									// lands right before it. Times 90 turns milliseconds into 90
									// kHz ticks: 40 ms becomes 3600.
									LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(saveVideoCodecConfig, 9, codecType, true, timecode, timecode*90);
									saveVideoCodecConfig = null;
									
									handleHolder(stream, holder);
								}
								
								LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(amfPacket, 9, codecType, isCodecConfig, timecode, timecode*90);
								holder.setKey(isKey);
								holder.setCodecInfo(codecInfoVideo);

								handleHolder(stream, holder);
							}
						}
					}
					else if (type == 8)
					{
						// Audio follows the same backwards rule as video.
						if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
						{
							if (lastAdjAudioTimecodeWarning)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(JSON.insert("", 127 + 69)+getContextStr(stream)+Base64.concat(13 * 7, "")+timecode+""+lastAudioTimecode);
								lastAdjAudioTimecodeWarning = false;
							}
							lastAdjAudioTimecodeBackwardsCount++;
						}
						else
						{
							lastAudioTimecode = timecode;
							lastAdjAudioTimecodeBackwardsCount = 0;

							// Default PTS is the millisecond timecode in 90 kHz ticks; MP3 and AAC
							// may refine it from sample counts.
							long ptsTimecode = timecode * 90;
							
							if (size >= 5 && codecType == 2)
							{
								if (mp3HeaderBuf == null)
								{
									mp3HeaderBuf = new byte[4];
									mp3HeaderData = new MP3HeaderData();
								}
								
								System.arraycopy(amfPacket.getData(), 1, mp3HeaderBuf, 0, 4);
								int syncHeader = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBuf, mp3HeaderData);
								if (syncHeader != 0)
								{
									MP3BufferedDecoder.decodeHeader(syncHeader, 0, mp3HeaderData);
									
									int ptsSamples = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
									int ptsSampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
									
									// On the first frame or a rate change, the sample position
									// restarts from the timecode: 1000 ms at 44100 Hz gives 44100.
									if (lastMP3SampleRate == -1 || lastMP3SampleRate != ptsSampleRate)
									{
										lastMP3SampleRate = ptsSampleRate;
										lastMP3Timecode = Math.round(timecode * lastMP3SampleRate / 1000.0);
									}
									else
									{
										// Predicts the next position by adding this frame's
										// samples and accepts it if it lies within 1 ms of the
										// real timecode. Example at 44100 Hz: 44100 + 1152 = 45252
										// samples, which is 1026 ms. An incoming 1026 gives dsync
										// 0 and PTS round(45252 * 90000 / 44100) = 92351.
										// Otherwise the position resyncs to the timecode and the
										// default PTS stays.
										long tsmp3 =  lastMP3Timecode + ptsSamples;
										long tsmp3b = Math.round(tsmp3 * 1000.0 / lastMP3SampleRate);
										
										int dsync = (int)Math.abs(tsmp3b-timecode);
										
										if (debugMP3Timecodes)
											System.out.println(JSON.insert("", 5 * 5)+dsync+JSON.insert("", -56 - -43)+tsmp3b+""+timecode+""+lastMP3SampleRate);
										
										if (dsync <= 1)
										{
											ptsTimecode = Math.round((double)(tsmp3 * 90000L) / lastMP3SampleRate);
											lastMP3Timecode = tsmp3;
										}
										else
										{
											lastMP3Timecode = Math.round(timecode * lastMP3SampleRate / 1000.0);
											if (debugMP3Timecodes)
												System.out.println(JSON.insert("", 736 / 138)+lastMP3Timecode);
										}
									}
								}
							}
							else if (!isCodecConfig && codecType == 10)
							{
								// AAC uses the sample rate and count from the last decoded config
								// frame and skips config packets. Example at 48000 Hz with 1024
								// samples: from position 0 the prediction is 1024 samples, or 21
								// ms, giving PTS 1920 when the packet says 21 ms.
								if (aacFrame != null)
								{
									if (lastAACSampleRate == -1 || lastAACSampleRate != aacFrame.getSampleRate())
									{
										lastAACSampleRate = aacFrame.getSampleRate();
										lastAACTimecode = Math.round(timecode * lastAACSampleRate / 1000.0);
									}
									else
									{
										long tsaac = lastAACTimecode + aacFrame.getSampleCount();
										long tsaac2 = Math.round(tsaac * 1000.0 / lastAACSampleRate);
										
										int dsync = (int)Math.abs(tsaac2-timecode);
										if (debugAACTimecodes)
											System.out.println(Base64.concat(122 - 9, "")+dsync+Base64.concat(929 / 157, "")+tsaac2+""+timecode+""+lastAACSampleRate);
										
										if (dsync <= 1)
										{
											ptsTimecode = Math.round((double)(tsaac * 90000L) / lastAACSampleRate);
											lastAACTimecode = tsaac;
										}
										else
										{
											lastAACTimecode = Math.round(timecode * lastAACSampleRate / 1000.0);
											if (debugAACTimecodes)
												System.out.println(JSON.insert("", 234 / 67)+lastAACTimecode);
										}
									}
								}
							}


							LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(amfPacket, 8, codecType, isCodecConfig, timecode, ptsTimecode);
							holder.setCodecInfo(codecInfoAudio);
							
							// With grouping on, holders collect into one parent holder that
							// carries the first packet's timecode and PTS. With audioGroupCount 3,
							// the third packet sends the group; a partial group waits for more
							// audio.
							if (audioGroupCount > 1)
							{
								if (audioGroupPacket == null)
								{
									audioGroupPacket = new LiveStreamPacketizerPacketHolder(null, 8, codecType, false, timecode, ptsTimecode);
									audioGroupPacket.setCodecInfo(codecInfoAudio);
								}
								audioGroupPacket.addHolder(holder);
								if (audioGroupPacket.getPacketCount() >= audioGroupCount)
								{
									handleHolder(stream, audioGroupPacket);
									audioGroupPacket = null;
								}
							}
							else
							{
								handleHolder(stream, holder);
							}
						}
					}
					else if (type == 18)
					{
						if (lastDataTimecode < 0 || timecode >= lastDataTimecode)
						{
							lastDataTimecode = timecode;

							if (isValidPacket)
							{
								// Data holders carry no codec and are never keys; a data timecode
								// below the last one drops the packet without warning.
								LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(amfPacket, 18, -1, isCodecConfig, timecode, timecode*90);
								holder.setKey(isKey);

								handleHolder(stream, holder);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.insert("", 51 * 21), e);
		}

		// Runs after every packet, even after an exception. More than ten consecutive backwards
		// timecodes on either track reset the stream state.
		if (lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.concat(59 * 51, "")+getContextStr(stream)+JSON.insert("", 1428 / 248)+lastAdjAudioTimecodeBackwardsCount+""+lastAdjVideoTimecodeBackwardsCount+Base64.concat(15 + 2, ""));
			lastAdjAudioTimecodeBackwardsCount = 0;
			lastAdjVideoTimecodeBackwardsCount = 0;
			resetStream(stream);
		}
	}
	
	/**
	 * Runs one holder through handleHolderInternal with the current saved count and saves it if
	 * asked. On flush, every saved holder is replayed in order.
	 */
	public void handleHolder(IMediaStream stream, LiveStreamPacketizerPacketHolder holder)
	{
		try
		{
			HandlerHolderResult result = handleHolderInternal(holder, false, savedHolders.size());
			if (result.saveHolder)
			{
				savedHolders.add(holder);
			}
			
			if (result.flushHolders)
			{
				// The saved list moves to a local queue first, because replayed holders may be
				// saved again.
				List<LiveStreamPacketizerPacketHolder> currentSavedHolders = new ArrayList<LiveStreamPacketizerPacketHolder>();
				currentSavedHolders.addAll(savedHolders);
				savedHolders.clear();

				List<LiveStreamPacketizerPacketHolder> newSavedHolders = new ArrayList<LiveStreamPacketizerPacketHolder>();
				
				int loopCount = 0;
				// Caps flush restarts at ten per queued holder: 3 saved holders allow 30.
				int loopError = currentSavedHolders.size() * 10;
				
				while(currentSavedHolders.size() > 0)
				{
					LiveStreamPacketizerPacketHolder holder2 = currentSavedHolders.remove(0);
					// Replays pass 0 as the saved count, so the maxSaveHolderSize limits never
					// trigger during a replay.
					HandlerHolderResult result2 = handleHolderInternal(holder2, true, 0);
					if (result2.saveHolder)
						newSavedHolders.add(holder2);
					
					// A replayed holder can end a chunk again. Holders re-saved so far go back to
					// the front of the queue and are tried in the new chunk.
					if (result2.flushHolders)
					{
						currentSavedHolders.addAll(0, newSavedHolders);
						newSavedHolders.clear();

						if (currentSavedHolders.size() > 0)
						{
							loopCount++;
							if (loopCount > loopError)
							{
								// Past the cap, the chunk state is logged, and the rest of the
								// queue and the re-saved holders are abandoned.
								newSavedHolders.clear();
								
								WMSLoggerFactory.getLogger(CLASS).warn(JSON.insert("", 460 / 141)+getContextStr(stream)+JSON.insert("", 27 * 43)+holder2.getType()+Base64.concat(104 + 108, "")+holder2.getCodec()+JSON.insert("", -26 - -4)+holder2.getTimecode());

								String flushStatus = "";

								flushStatus += JSON.insert("", 108 / 32)+chunkLastAudioTimecode;
								flushStatus += JSON.insert("", 1348 / 205)+chunkHitEndKeyTimecode;
								flushStatus += Base64.concat(39 - -5, "")+chunkStartTimecode;
								flushStatus += Base64.concat(25 * 15, "")+chunkStartTimecodePTS;
								flushStatus += JSON.insert("", 397 / 131)+chunkStartKeyTimecode;
								flushStatus += Base64.concat(52 - 34, "")+chunkStopKeyTimecode;
								flushStatus += Base64.concat(50 - -50, "")+chunkHitEndKey;
								flushStatus += Base64.concat(31 * 25, "")+chunkCodecInfoAudio;
								flushStatus += Base64.concat(-55 - 31, "")+chunkCodecInfoAudioSent;
								flushStatus += Base64.concat(23 * 5, "")+chunkCodecInfoVideo;
								flushStatus += Base64.concat(61 + 40, "")+chunkCodecInfoVideoSent;
								flushStatus += Base64.concat(840 / 248, "")+chunkKeyCount;
								flushStatus += Base64.concat(28 + 104, "")+chunkAudioInARowCount;
								flushStatus += JSON.insert("", 925 / 252)+chunkAudioDuration;
								
								WMSLoggerFactory.getLogger(CLASS).warn(JSON.insert("", 1277 / 202)+getContextStr(stream)+JSON.insert("", 71 - 65)+flushStatus);
								
								break;
							}
						}
					}
				}
				
				// Holders still saved after the replay wait for the next flush.
				savedHolders.addAll(newSavedHolders);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.insert("", 15 * 13)+getContextStr(stream)+Base64.concat(68 + 93, ""), e);
		}
	}
	
	/**
	 * Decides the fate of one holder. Before the codecs lock it only saves holders. Afterwards it
	 * tracks chunk boundaries according to which codecs are valid, adds unsaved holders to the
	 * open chunk and requests a flush when a chunk ends.
	 */
	public HandlerHolderResult handleHolderInternal(LiveStreamPacketizerPacketHolder holder, boolean sortedAfterInterleave, int savedHolderSize)
	{
		HandlerHolderResult result = new HandlerHolderResult();

		long timecode = holder.getTimecode();
		long ptsTimeCode = holder.getTimecode();
		int type = holder.getType();

		// For video, cot is the packet's timecode offset. With chunkBreakOnPTS it is added, so
		// break decisions use presentation time, still in milliseconds.
		long cot = 0;
		if (type == 9)
		{
			if (holder.getPacket() != null)
			{
				cot = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
			}
		}

		if (chunkBreakOnPTS)
			ptsTimeCode+=cot;
		
		// End time includes the holder's duration and is used for the audio span and the length of
		// chunks without video.
		long timecodeEnd = timecode + holder.getDuration();
		int codec = holder.getCodec();

		if (!codecIsLocked)
		{
			boolean skipPacketHandling = false;
			if (codecLockStartTimecode == -1)
				codecLockStartTimecode = timecode;

			// Locks once both codecs are known, once more than maxSaveHolderSize holders are
			// saved, or once more than waitForCodecTime ms have passed since the first unlocked
			// holder (first at 0, lock at 9001 with the default). Every holder here is saved, and
			// locking also flushes so the saved ones replay through the chunk logic.
			if (videoCodec != -1 && audioCodec != -1)
			{
				codecIsLocked = true;
				result.saveHolder = true;
				result.flushHolders = true;
				skipPacketHandling = true;
			}
			else
			{
				if (savedHolderSize > maxSaveHolderSize || (timecode - codecLockStartTimecode) > waitForCodecTime)
				{
					// lock the codecs on what we have
					codecIsLocked = true;

					// save the packet and flush packets
					result.saveHolder = true;
					result.flushHolders = true;
					skipPacketHandling = true;
				}
				else
				{
					// save the packet and don't flush packets
					result.saveHolder = true;
    	    		skipPacketHandling = true;
				}
			}
    	
			if (skipPacketHandling)
			{
				// update the stream mode
				if (codecIsLocked)
				{
					// With no video codec, or a writer that does not packetize video, the stream
					// runs audio-only and video holders become invalid.
					if (videoCodec == -1 || !chunkWriter.isPacketizeVideo())
					{
						streamMode = STREAMMODE_AUDIO;
					}
				}
				return result;
			}
		}

		// Invalid holders set no flags, so handleHolder drops them.
		boolean isValid = false;
		if (type == 8)
		{
			isValid = isValidAudioCodec(codec);
		}
		else if (type == 9)
		{
			if (isValidVideoCodec(codec))
			{
				if (streamMode != STREAMMODE_AUDIO)
					isValid = true;
			}
		}
		else
		{
			isValid = true;
		}
				
		if (isValid)
		{
			// A chunk end flagged by an earlier holder is carried out now, with this holder's
			// timecode as the end, and the per-chunk state is cleared for the new chunk.
			if (sendEndChunk || clearEndChunk)
			{
				if (sendEndChunk)
				{
					endChunk(timecode);
				}
				
				chunkLastAudioTimecode = -1;
				chunkHitEndKeyTimecode = -1;
				chunkStartTimecode = -1;
				chunkStartTimecodePTS = -1;
				chunkStartKeyTimecode = -1;
				chunkStopKeyTimecode = -1;
				chunkHitEndKey = false;

				chunkCodecInfoAudio = null;
				chunkCodecInfoAudioSent = false;
				chunkCodecInfoVideo = null;
				chunkCodecInfoVideoSent = false;
				
				chunkKeyCount = 0;
				chunkAudioInARowCount = 0;
				chunkAudioDuration = 0;
				
				clearEndChunk = false;
				sendEndChunk = false;
			}
	
			// The first valid holder after a reset marks the chunk start.
			if (chunkStartTimecode == -1)
			{
				chunkStartTimecode = timecode;
				chunkStartTimecodePTS = ptsTimeCode;
			}

			boolean endChunkNow = false;
			
			// Both codecs usable: chunks break on video key frames, and audio up to the key's time
			// stays in the closing chunk.
			if (isValidVideoCodec(videoCodec) && isValidAudioCodec(audioCodec))
			{
				boolean allowSplit = false;

				if (type == 9)
				{
					chunkAudioInARowCount = 0;
					// After the end key is found, all further video waits for the next chunk; a
					// later key allows the split.
					if (chunkHitEndKey)
					{
						result.saveHolder = true; // hold the video for the next chunk
						if (holder.isKey())
						{
							allowSplit = true;
						}
					}
					else
					{
						if (holder.isKey())
						{
							// A key ends the chunk when the video codec info changed, a reset was
							// flagged, the key count passes maxChunkKeyCount, PTS fell below the
							// chunk start, or PTS reached the stop point. With defaults, a first
							// key at 2000 sets the stop to 2000 + 9500 = 11500, so a key at 11500
							// or later ends the chunk.
							boolean hasVideoCodecAndKey = false;
							
							MediaCodecInfoVideo codecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
							if (codecInfo != null)
							{
				        		if (chunkCodecInfoVideo != null && !chunkCodecInfoVideo.equals(codecInfo))
				        		{
				        			hasVideoCodecAndKey = true;
				        		}
				        		
				        		if (chunkCodecInfoVideo == null)
				        		{
				        			chunkCodecInfoVideo = codecInfo;
				        		}
							}

							if (didStreamReset)
							{
								hasVideoCodecAndKey = true;
								didStreamReset = false;
							}
							
							chunkKeyCount++;
							if (chunkStartKeyTimecode < 0)
							{
								chunkStartKeyTimecode = ptsTimeCode;
								chunkStopKeyTimecode = ptsTimeCode + (chunkDurationTarget - chunkDurationTolerance);
							}

							if (hasVideoCodecAndKey || chunkKeyCount > maxChunkKeyCount || ptsTimeCode < chunkStartTimecodePTS || ptsTimeCode >= chunkStopKeyTimecode)
							{
								chunkHitEndKeyTimecode = timecode;
								chunkHitEndKey = true;
								result.saveHolder = true; // save the key video
							}
						}
					}
				}
				else if (type == 8)
				{
					// Audio adds the gap between successive end timecodes to chunkAudioDuration;
					// the first holder adds 0, and a negative gap counts as 47.
					chunkAudioInARowCount++;
					long ad = 0;
					if (chunkLastAudioTimecode >= 0)
						ad = timecodeEnd - chunkLastAudioTimecode;
					if (ad < 0)
						ad = 47;
					
					chunkAudioDuration += ad;
					
					if (chunkCodecInfoAudio == null)
					{
						chunkCodecInfoAudio = (MediaCodecInfoAudio)holder.getCodecInfo();
					}
					
					chunkLastAudioTimecode = timecodeEnd;
				}
				
				// avoid case where keyframes are too long apart
				if (chunkAudioInARowCount >= 100 && chunkAudioDuration >= chunkDurationTarget)
				{
					// With defaults, this means 100 audio holders in a row spanning at least 10000
					// ms without video; the audio holder is saved so it opens the next chunk.
					endChunkNow = true;
					if (type == 8)
						result.saveHolder = true;
				}
				// normal case where a key was found and we don't want to put the next key in the chunk
				else if (chunkHitEndKey && (savedHolderSize > maxSaveHolderSize || allowSplit || chunkLastAudioTimecode >= chunkHitEndKeyTimecode))
				{
					// Audio reaching the end key's timecode goes to the next chunk. Example: with
					// the end key at 10000, audio ending at 9980 is still added, while audio
					// ending at 10023 ends the chunk and is saved.
					if (type == 8)
						result.saveHolder = true;

					endChunkNow = true;
				}
			}
			else if (isValidVideoCodec(videoCodec))
			{
				// Valid video codec but no valid audio codec: the same key break rules apply, but
				// the chunk ends at once and the key is saved to open the next one.
				if (holder.isKey())
				{
					boolean hasVideoCodecAndKey = false;
					
					MediaCodecInfoVideo codecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
					if (codecInfo != null)
					{
						if (chunkCodecInfoVideo != null && !chunkCodecInfoVideo.equals(codecInfo))
						{
							hasVideoCodecAndKey = true;
						}

						if (chunkCodecInfoVideo == null)
		        			chunkCodecInfoVideo = codecInfo;
					}

					if (didStreamReset)
					{
						hasVideoCodecAndKey = true;
						didStreamReset = false;
					}
					
					chunkKeyCount++;
					if (chunkStartKeyTimecode < 0)
					{
						chunkStartKeyTimecode = ptsTimeCode;
						chunkStopKeyTimecode = ptsTimeCode + (chunkDurationTarget - chunkDurationTolerance);
					}

					if (hasVideoCodecAndKey || chunkKeyCount > maxChunkKeyCount || ptsTimeCode < chunkStartTimecodePTS || ptsTimeCode >= chunkStopKeyTimecode)
					{
						chunkHitEndKeyTimecode = timecode;
						chunkHitEndKey = true;
						endChunkNow = true;
						
						result.saveHolder = true;
					}
				}
			}
			else
			{
				// No valid video codec: the chunk ends after the holder that reaches
				// chunkDurationTarget from the chunk start, or when timecodes go back, saved
				// holders overflow or a reset was flagged. That holder is still added first.
				// Example: with a start of 0, a holder ending at 10000 ends the chunk.
				boolean hasVideoCodecAndKey = false;
				
				if (didStreamReset)
				{
					hasVideoCodecAndKey = true;
					didStreamReset = false;
				}

				if (hasVideoCodecAndKey || savedHolderSize > maxSaveHolderSize || timecodeEnd < chunkStartTimecode || ((timecodeEnd - chunkStartTimecode) >= chunkDurationTarget))
					endChunkNow = true;
			}
		
			if (!result.saveHolder)
			{
				// Chunks open lazily at chunkStartTimecode, and codec info goes to the writer once
				// per chunk, before the first holder is added.
				if (!isChunkOpen)
				{
					startChunk(chunkStartTimecode);
					isChunkOpen = true;
				}

				if (holder.getType() == 8 && chunkCodecInfoAudio == null)
				{
					chunkCodecInfoAudio = (MediaCodecInfoAudio)holder.getCodecInfo();
				}
				
				if (chunkCodecInfoAudio != null && !chunkCodecInfoAudioSent)
				{
					chunkWriter.setCodecInfoAudio(chunkCodecInfoAudio);
					chunkCodecInfoAudioSent = true;
				}

				if (chunkCodecInfoVideo != null && !chunkCodecInfoVideoSent)
				{
					chunkWriter.setCodecInfoVideo(chunkCodecInfoVideo);
					chunkCodecInfoVideoSent = true;
				}

				// The writer can refuse whole packet types; refused holders are consumed without
				// being added.
				boolean doAdd = true;
				switch (holder.getType())
				{
					case 8 :
						if (!chunkWriter.isPacketizeAudio())
							doAdd = false;
						break;
					case 9 :
						if (!chunkWriter.isPacketizeVideo())
							doAdd = false;
						break;
					case 18 :
						if (!chunkWriter.isPacketizeData())
							doAdd = false;
						break;
				}

				if (doAdd)
					addToChunk(holder);
        	}        	        		        	
    		
			// Ending only sets flags: the writer's endChunk runs when the next valid holder
			// arrives. clearEndChunk resets state even if no chunk was opened, and the flush
			// replays saved holders into the new chunk.
			if (endChunkNow)
			{
	    		if (isChunkOpen)
	    		{
					sendEndChunk = true;
					isChunkOpen = false;
	    		}
				
				clearEndChunk = true;
				result.flushHolders = true;
			}
        }		
		
		return result;
	}
	
	protected void startChunk(long timecode)
	{
		// The last two arguments are always null here.
		chunkWriter.startChunk(streamMode, videoCodec, audioCodec, timecode, null, null);
	}

	protected void endChunk(long timecode)
	{
		chunkWriter.endChunk(timecode);
	}

	protected void addToChunk(LiveStreamPacketizerPacketHolder holder)
	{
		chunkWriter.addToChunk(holder);
	}
	

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	/**
	 * Also the audio span that ends chunks without video, and chunks with long gaps between key
	 * frames.
	 */
	public void setChunkDurationTarget(int chunkDurationTarget)
	{
		this.chunkDurationTarget = chunkDurationTarget;
	}

	public int getChunkDurationTolerance()
	{
		return chunkDurationTolerance;
	}

	/**
	 * Places the stop point for key breaks: 10000 and 500 give 9500 ms after the first key.
	 */
	public void setChunkDurationTolerance(int chunkDurationTolerance)
	{
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	/**
	 * Must be set before the first packet: codec checks, packetize flags and chunk output all call
	 * it without a null check.
	 */
	public void setChunkWriter(ILiveStreamPacketizerChunkWriter chunkWriter)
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
	 * Checked against the saved count during the codec wait and at chunk breaks; replays pass 0,
	 * so it never triggers there.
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
	 * Takes effect on the next packet. Setting it to zero or below leaves packets already in the
	 * sorter unreleased until the next reset.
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
	 * Read on every holder; when false, video break decisions ignore the packet's timecode offset.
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

	protected boolean isValidAudioCodec(int codec)
	{
		// The writer decides codec validity; the handler keeps no list of its own.
		return chunkWriter.isValidAudioCodec(codec);
	}

	protected boolean isValidVideoCodec(int codec)
	{
		return chunkWriter.isValidVideoCodec(codec);
	}

	
}
