/*
 * Splits a live stream's FLV-style packets (8 audio, 9 video, 18 data) into chunks and hands them
 * to an ISanJoseChunkWriter. handlePacket can first reorder packets through a
 * LiveReceiverPacketSorter, then handlePacketSorted picks up metadata and codec configuration
 * (H.264 AVCC, AAC, MP3 header), drops packets whose timecode goes backwards, and wraps the rest
 * in SanJosePacketHolder objects. handleHolder passes each holder to handleHolderInternal, which
 * writes it to the open chunk, holds it in pendingHolders, or asks for a chunk break. After a
 * break, the held holders are replayed so they open the next chunk. setChunkWriter must be called
 * before the first chunk starts, because chunk start, chunk end, metadata and codec info calls use
 * the writer without a null check.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class SanJosePacketHandler
{
	/**
	 * While true, video packets are dropped until a key frame arrives, so the first video a chunk
	 * receives is a key frame; resetStream and resetState set it back to true.
	 */
	private boolean waitingForVideoKey = true;
	/**
	 * The last accepted timecode for each packet type, or -1 when none has been accepted yet; a
	 * later packet with a smaller timecode is dropped.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	private boolean needVideoConfig = true;
	private boolean needAudioConfig = true;
	/**
	 * The most recent decoded AAC configuration; its sample rate and sample count drive the
	 * running sample counter kept in audioSampleRate and audioSampleTimecode.
	 */
	private AACFrame aacConfig = null;
	private int audioSampleRate = -1;
	private long audioSampleTimecode = -1;

	private SanJosePacketHolder pendingHolder = null;
	private int videoCodecId = -1;
	private int audioCodecId = -1;

	/**
	 * Before initialization every holder is queued; initialization ends once both codec ids are
	 * known, the queue passes maxSaveHolderSize, or more than waitForCodecTime ms have passed
	 * since firstTimecode.
	 */
	private boolean initialized = false;
	private long firstTimecode = -1;

	private int chunkStreamId = 1;
	/**
	 * Holders held back, either until initialization ends or until the next chunk opens;
	 * handleHolder replays them on every flush.
	 */
	private List<SanJosePacketHolder> pendingHolders = new ArrayList<SanJosePacketHolder>();
	/**
	 * Time limits are in milliseconds; chunkDurationTarget is both the span limit for audio-only
	 * chunks and the grid that video chunks end on.
	 */
	private int waitForCodecTime = 9000;	// 9s
	private int chunkDurationTarget = 10000;	// 10s
	private int chunkDurationTolerance = 500;
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	/**
	 * When true, the pts used for video break decisions includes the composition offset read from
	 * the packet.
	 */
	private boolean chunkBreakOnPTS = true;
	/**
	 * Zero or less bypasses the packet sorter entirely.
	 */
	private int packetSortTime = 0;
	private boolean debugAACTimecodes = false;

	/**
	 * Per-chunk break state below is cleared when the next holder after a break request is
	 * processed.
	 */
	private long lastAudioEndTimecode = -1;
	private long lastKeyFrameTimecode = -1;
	/**
	 * Set by a key frame that should open a new chunk while audio is also present; until the break
	 * happens, video is held and audio keeps filling the current chunk.
	 */
	private boolean breakPending = false;
	private long chunkStartTimecode = -1;
	private long chunkStartPts = -1;
	private long firstVideoPts = -1;
	private long chunkEndPts = -1;
	private long videoKeyCount = 0;
	private long audioDurationSum = 0;
	private long audioFrameCount = 0;
	private boolean chunkStarted = false;
	/**
	 * Breaks are requested by one holder and carried out at the start of the next, so endChunk
	 * gets the timecode of the holder that follows.
	 */
	private boolean chunkEndRequested = false;
	private boolean chunkBreakRequested = false;
	
	private ISanJoseChunkWriter chunkWriter = null;
	
	/**
	 * Reset to zero at each chunk start and end; a zero count makes writeHolder insert the codec
	 * configuration packet before the first AAC or H.264 frame of the chunk.
	 */
	private int chunkAudioCount = 0;
	private int chunkVideoCount = 0;
	private int chunkDataCount = 0;

	private boolean ready = true;
	
	private MediaCodecInfoAudio audioCodecInfo = null;
	private MediaCodecInfoVideo videoCodecInfo = null;

	/**
	 * The codec info sent to the writer for the current chunk, and whether it has been sent; each
	 * is sent at most once per chunk.
	 */
	private MediaCodecInfoAudio chunkAudioCodecInfo = null;
	private boolean audioCodecInfoSent = false;
	private MediaCodecInfoVideo chunkVideoCodecInfo = null;
	private boolean videoCodecInfoSent = false;
	/**
	 * Set by resetStream so the next key frame (or, without video, the next holder) forces a chunk
	 * break.
	 */
	private boolean firstHolder = false;
	private AMFPacket metaDataPacket = null;
	private boolean metaDataSent = false;
	
	private int audioDropCount = 0;
	private int videoDropCount = 0;
	/**
	 * True means the next backwards timecode logs a warning; logging then turns it off until the
	 * stream is reset.
	 */
	private boolean audioDropWarned = true;
	private boolean videoDropWarned = true;
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
	public SanJosePacketHandler()
	{
	}
	
	/**
	 * Clears drop tracking and the sorter, then logs the stream path.
	 */
	public void startStream(IMediaStream stream)
	{
		resetState();
		WMSLoggerFactory.getLogger(SanJosePacketHandler.class).info(JSON.insert("", 59 * 31) + getStreamPath(stream) + "");
	}
	
	/**
	 * Same reset as resetState, plus firstHolder so that the next chunk begins at a fresh key
	 * frame; used by handlePacketSorted after too many dropped packets.
	 */
	public void resetStream(IMediaStream stream)
	{
		audioDropCount = 0;
		videoDropCount = 0;
		audioDropWarned = true;
		videoDropWarned = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitingForVideoKey = true;
		firstHolder = true;
		
		packetSorter = new LiveReceiverPacketSorter();

	}	

	private void resetState()
	{
		audioDropCount = 0;
		videoDropCount = 0;
		audioDropWarned = true;
		videoDropWarned = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitingForVideoKey = true;
		
		packetSorter = new LiveReceiverPacketSorter();
	}	

	/**
	 * Builds the application, instance and stream names into one string for log messages.
	 */
	private final String getStreamPath(IMediaStream stream)
	{
		return  stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		handlePacket(stream, amfPacket, false);
	}
	
	/**
	 * With sorting on, each packet is stamped with the wall-clock time and the sorter hands back
	 * whatever packets it releases for the packetSortTime window; none may come back on a given
	 * call, and several may.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket, boolean isSorted)
	{
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, amfPacket, isSorted);
		}
		else
		{
			long currentTimeMillis = System.currentTimeMillis();		
			
			packetSorter.addPacket(amfPacket, currentTimeMillis);

			List<AMFPacket> dataList = packetSorter.getPackets(currentTimeMillis, packetSortTime);

			if (dataList.size() > 0)
			{
				for(int n = 0; n < dataList.size(); n++)
				{
					AMFPacket holder = dataList.get(n);
					handlePacketSorted(stream, holder, isSorted);
				}
			}
		}
	}

	public void handlePacketSorted(IMediaStream stream, AMFPacket amfPacket, boolean isSorted)
	{
		try
		{
			// The timecode is in milliseconds and is used for ordering checks and as the holder
			// timecode.
			long timecode = amfPacket.getAbsTimecode();
			int type = amfPacket.getType();
				
			// Empty packets are ignored before any state changes.
			if(amfPacket.getSize() <= 0)
				return;
						
			boolean isCodecInfo = false;
			boolean isKeyFrame = false;
			boolean doAdd = true;
			boolean isMetaData = false;
			int codec = -1;
			
			// 18: data packet
			if (type == 18)
			{
				try
				{
					byte rawBytes[] = amfPacket.getData();
					if (rawBytes != null && rawBytes.length > 0)
					{
						int i = 0;
						if (rawBytes[0] == 0)
							i++;
						
						AMFDataList lDataList = new AMFDataList(rawBytes, i, rawBytes.length - i);
						// 2: AMF string
						if (lDataList.size() > 1 && lDataList.get(0).getType() == 2)
						{
							String lPacketType = lDataList.getString(0);
							// When the first string matches this marker it is removed, so that the
							// following string is the one tested next.
							if (lPacketType.equals(JSON.insert("", -26 - 50)))
							{
								lDataList.remove(0);
							}
							if (lDataList.size() > 1 && lDataList.get(0).getType() == 2)
							{
								String lMetaDataType = lDataList.getString(0);
								// When that string matches, the whole raw packet is kept as the
								// metadata to send at the start of each chunk.
								if (lMetaDataType.equalsIgnoreCase(JSON.insert("", 370 / 93)))
								{
									metaDataPacket = amfPacket;
								}
							}
						}
					}
				}
				catch (Exception ex)
				{
					// A parse failure is only logged; the packet still continues as ordinary data.
					WMSLoggerFactory.getLogger(SanJosePacketHandler.class).error(Base64.concat(17 + 124, ""), ex);
				}
			}
			
			// While no metadata has been seen in the stream, the stream's metadata provider is
			// asked on every packet; the first packet it returns is used.
			if(metaDataPacket == null)
			{
				IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
				if (metaDataProvider != null)
				{
					List<AMFPacket> data = new ArrayList<AMFPacket>();
					metaDataProvider.onStreamStart(data, timecode);
					
					if (data.size() > 0)
					{
						AMFPacket packet = data.get(0);
						if(packet != null)
						{
							metaDataPacket = packet;
						}
					}
				}
			}
			
			// Codec ids come from the publishing stream and are filled in once each; after that
			// they are no longer changed here.
			if (!initialized)
			{
				if (videoCodecId == -1)
				{
					int videoCodecId = stream.getPublishVideoCodecId();
					if (videoCodecId != -1)
					{
						this.videoCodecId = videoCodecId;
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.concat(-41 - 2, "") + getStreamPath(stream) + Base64.concat(-5 - -30, "") + FLVUtils.videoCodecToString(videoCodecId));
					}
				}
				
				if (audioCodecId == -1)
				{
					int audioCodecId = stream.getPublishAudioCodecId();
					if (audioCodecId != -1)
					{
						this.audioCodecId = audioCodecId;
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.insert("", -16 - -11) + getStreamPath(stream) + Base64.concat(23 * 13, "") + FLVUtils.audioCodecToString(audioCodecId));
					}
				}				
			}
			
			// 9: video packet
			if (type == 9)
			{
				// For video, config, key-frame status and codec come from the FLV tag header in
				// the packet's first bytes.
				isCodecInfo = FLVUtils.isVideoCodecConfig(amfPacket);
				isKeyFrame = FLVUtils.isVideoKeyFrame(amfPacket);
				codec = FLVUtils.getVideoCodec(amfPacket.getFirstByte());
				
				if (isCodecInfo)
				{
					// The choice here uses the stream's published codec id, not the packet's own
					// codec nibble.
					switch (videoCodecId)
					{
						case 7:	// H.264
							
							H264CodecConfigInfo codecConfig = null;
							if(amfPacket.getSize() > 5)
							{
								// The AVCC record starts after the 5-byte FLV AVC header (codec
								// byte, packet type, 3-byte composition time); a 40-byte config
								// packet yields 35 config bytes.
								codecConfig = H264Utils.decodeAVCC(amfPacket.getData(), 5);
							}
							if(codecConfig != null)
							{
								byte[] codecBytes = new byte[amfPacket.getSize()-5];
								System.arraycopy(amfPacket.getData(), 5, codecBytes, 0, codecBytes.length);
								
								videoCodecInfo = new MediaCodecInfoVideo();
								videoCodecInfo.setCodecId(7);
								videoCodecInfo.setVideoLevel(codecConfig.levelIDC);
								videoCodecInfo.setVideoProfile(codecConfig.profileIDC);
								videoCodecInfo.setVideoWidth(codecConfig.width);
								videoCodecInfo.setVideoHeight(codecConfig.height);
								videoCodecInfo.setDisplayWidth(codecConfig.displayWidth);
								videoCodecInfo.setDisplayHeight(codecConfig.displayHeight);
								videoCodecInfo.setFrameRate(codecConfig.frameRate);
								videoCodecInfo.setCodecConfig(codecBytes);

								if(needVideoConfig)
									needVideoConfig = false;
								
								break;
							}
					}
				}	
				
				// Until the first key frame, non-key video is dropped; from that key frame on,
				// every video packet passes this check.
				if (waitingForVideoKey)
				{
					if (isKeyFrame)
					{
						waitingForVideoKey = false;
					}
					else
					{
						doAdd = false;
					}
				}
				
			}
			// 8: audio packet
			else if (type == 8)
			{
				isCodecInfo = FLVUtils.isAudioCodecConfig(amfPacket);
				codec = FLVUtils.getAudioCodec(amfPacket.getFirstByte());

				// 10: AAC
				if (isCodecInfo && codec == 10)
				{
					// AAC config starts after the 2-byte header (sound format byte and AAC packet
					// type), so at least 4 bytes are required; a 4-byte packet yields 2 config
					// bytes.
					aacConfig = amfPacket.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(amfPacket.getData(), 2) : null;
					if(aacConfig != null)
					{
						byte[] codecBytes = new byte[amfPacket.getSize()-2];
						System.arraycopy(amfPacket.getData(), 2, codecBytes, 0, codecBytes.length);
						
						audioCodecInfo = new MediaCodecInfoAudio();
						audioCodecInfo.setCodecId(10);
						audioCodecInfo.setAudioObjectType(aacConfig.getProfileObjectType());
						audioCodecInfo.setAudioSamplesPerFrame(aacConfig.getSampleCount());
						audioCodecInfo.setAudioChannels(aacConfig.getChannels());
						audioCodecInfo.setAudioSampleFrequency(aacConfig.getSampleRate());
						audioCodecInfo.setCodecConfig(codecBytes);
						
						if(needAudioConfig)
							needAudioConfig = false;
					}
					
				}

				// 2: MP3
				if (codec == 2 && audioCodecInfo == null)
				{
					if (amfPacket.getSize() >= 5)
					{
						byte rawBytes[] = new byte[4];	
						MP3HeaderData mp3HeaderData = new MP3HeaderData();
	
						System.arraycopy(amfPacket.getData(), 1, rawBytes, 0, 4);
						int mp3HeaderBits = MP3BufferedDecoder.syncHeader((byte)0, rawBytes, mp3HeaderData);
	
						if (mp3HeaderBits != 0)
						{
							MP3BufferedDecoder.decodeHeader(mp3HeaderBits, 0, mp3HeaderData);
	
							int channelCount = 2;
							
							// MPEG mode 3 is single channel; every other mode is treated as two
							// channels.
							switch (mp3HeaderData.h_mode)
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
							
							audioCodecInfo = new MediaCodecInfoAudio();
							audioCodecInfo.setCodecId(2);
							audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
							audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
							audioCodecInfo.setAudioChannels(channelCount);
							audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
							
							if(needAudioConfig)
							{
								String codecConfigStr = audioCodecInfo.toCodecsStr();
								// Logged once, while needAudioConfig is still set, when the
								// derived object type differs from 34.
								if(audioCodecInfo.getAudioObjectType() != 34)
								{
									WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.concat(51 - 29, "") + getStreamPath(stream) + JSON.insert("", 1251 / 218) + codecConfigStr + Base64.concat(58 - 9, ""));
								}								
								
								needAudioConfig = false;
							}
						}
	
					}	
				}					
			}
			else
			{
				// Packets of any type other than 8, 9 or 18 are dropped.
				if (type != 18)
				{
					doAdd = false;
				}
			}
			
			if (doAdd)
			{
				if (type == 9)
				{
					// A video timecode earlier than the last accepted one is dropped and counted;
					// an equal timecode is accepted.
					if (lastVideoTimecode >= 0 && (timecode < lastVideoTimecode))
					{
						if (videoDropWarned)
						{
							WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.concat(59 * 13, "") + getStreamPath(stream) + Base64.concat(27 + 126, "") + timecode + "" + lastVideoTimecode);
							videoDropWarned = false;
						}
						
						videoDropCount++;
					}
					else
					{
						lastVideoTimecode = timecode;
						videoDropCount = 0;
						
						if (doAdd)
						{
							SanJosePacketHolder videoHolder = new SanJosePacketHolder(amfPacket, 9, codec, isCodecInfo, timecode);
							videoHolder.setKey(isKeyFrame);
							videoHolder.setCodecInfo(videoCodecInfo);
							videoHolder.setMetaDataPacket(metaDataPacket);
							handleHolder(stream, videoHolder);
						}
					}
				}
				else if (type == 8)
				{
					if (lastAudioTimecode >= 0 && (timecode < lastAudioTimecode))
					{
						if (audioDropWarned)
						{
							WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(JSON.insert("", 7 * 3) + getStreamPath(stream) + Base64.concat(527 / 92, "") + timecode + "" + lastAudioTimecode);
							audioDropWarned = false;
						}
						audioDropCount++;
					}
					else
					{
						lastAudioTimecode = timecode;
						audioDropCount = 0;
				
						// The default sample timecode puts milliseconds on a 90 kHz clock, e.g.
						// 1000 ms becomes 90000.
						long sampleTimecode = timecode * 90;
						if (!isCodecInfo)
						{
							if (codec == 10 && aacConfig != null)
							{
								// A new or changed sample rate resets the counter from the packet
								// time; at 44100 Hz and 1000 ms the counter becomes 44100.
								if (this.audioSampleRate == -1 || this.audioSampleRate != aacConfig.getSampleRate())
								{
									this.audioSampleRate = aacConfig.getSampleRate();
									audioSampleTimecode = Math.round(timecode * this.audioSampleRate / 1000.0);
								}
								else
								{
									// Otherwise the counter advances by one frame: 44100 plus 1024
									// gives 45124 samples, about 1023 ms.
									long tmpSampleTimecode = audioSampleTimecode + aacConfig.getSampleCount();
									long tmpTimecode = Math.round(tmpSampleTimecode * 1000.0 / this.audioSampleRate);
	
									int diff = (int)Math.abs(tmpTimecode - timecode);
									if (debugAACTimecodes)
									{
										System.out.println(Base64.concat(382 / 65, "") + diff + Base64.concat(1263 / 229, "") + tmpTimecode + "" + timecode + "" + this.audioSampleRate);
									}
									
									// If that prediction is within 1 ms of the packet time (1022
									// to 1024 here), the counter is kept and the 90 kHz value
									// becomes round(45124*90000/44100) = 92090; otherwise the
									// counter is reset from the packet time.
									if (diff <= 1){
										sampleTimecode = Math.round((double)(tmpSampleTimecode * 90000L) / this.audioSampleRate);
										audioSampleTimecode = tmpSampleTimecode;
									}else{
										audioSampleTimecode = Math.round(timecode * this.audioSampleRate / 1000.0);
										if (debugAACTimecodes)System.out.println(JSON.insert("", 24 + 35) + audioSampleTimecode);
									}
								}
							}
						}
						
						if (doAdd)
						{
							SanJosePacketHolder audioHolder = new SanJosePacketHolder(amfPacket, 8, codec, isCodecInfo, timecode);
							audioHolder.setCodecInfo(audioCodecInfo);
							audioHolder.setMetaDataPacket(metaDataPacket);
							handleHolder(stream, audioHolder);
						}
					}
				}
				else if (type == 18)
				{
					// Data packets with a backwards timecode are dropped without counting or
					// warning.
					if (lastDataTimecode < 0 || timecode >= lastDataTimecode)
					{
						lastDataTimecode = timecode;
						
						if (doAdd)
						{
							SanJosePacketHolder dataHolder = new SanJosePacketHolder(amfPacket, 18, -1, false, timecode);
							dataHolder.setMetaDataPacket(metaDataPacket);
							handleHolder(stream, dataHolder);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.insert("", 37 * 13), e);
		}
		
		// This runs even after a caught exception; more than 10 drops in a row of one type (any
		// accepted packet of that type resets its count) resets the stream, so the next packets
		// are accepted and a new chunk opens at the next key frame.
		if (audioDropCount > 10 || videoDropCount > 10)
		{
			WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.concat(1053 / 185, "") + getStreamPath(stream) + JSON.insert("", 112 + 125) + audioDropCount + "" + videoDropCount + Base64.concat(29 * 37, ""));
			audioDropCount = 0;
			videoDropCount = 0;
			resetStream(stream);
		}
	}
	
	
	/**
	 * Runs the holder through handleHolderInternal with the live queue size, then queues it and/or
	 * replays the queue. On a flush the holder just added is replayed together with the older
	 * ones, in arrival order, with a queue size of 0, so the maxSaveHolderSize checks cannot fire
	 * during replay.
	 */
	public void handleHolder(IMediaStream stream, SanJosePacketHolder holder)
	{
		try
		{
			HandlerHolderResult result = handleHolderInternal(holder, false, pendingHolders.size());
			if (result.addToQueue)
			{
				pendingHolders.add(holder);
			}

			if (result.flushQueue)
			{
				List<SanJosePacketHolder> tmpPendingHolders = new ArrayList<SanJosePacketHolder>();
				tmpPendingHolders.addAll(pendingHolders);
				pendingHolders.clear();

				List<SanJosePacketHolder> tmp2list = new ArrayList<SanJosePacketHolder>();

				int sameListCount = 0;
				// Bounds the replay loop: with 30 held holders, up to 300 re-queue rounds are
				// allowed before giving up.
				int warningTimes = tmpPendingHolders.size() * 10;
				while (tmpPendingHolders.size() > 0)
				{
					SanJosePacketHolder tphanlder = tmpPendingHolders.remove(0);
					HandlerHolderResult tpresult = handleHolderInternal(tphanlder, true, 0);

					// A holder that asks to be held during replay is set aside in tmp2list rather
					// than written.
					if (tpresult.addToQueue)
						tmp2list.add(tphanlder);

					if (tpresult.flushQueue)
					{
						// A break during replay puts the set-aside holders back at the front, in
						// order, so they are reprocessed in the chunk that follows.
						tmpPendingHolders.addAll(0, tmp2list);
						tmp2list.clear();

						if (tmpPendingHolders.size() <= 0)
						{
							break;
						}
						// give up when the queue keeps being re-queued without progress
						if (++sameListCount > warningTimes)
						{
							// When the limit is reached the set-aside list is dropped, the stuck
							// holder and the chunk state are logged, and the loop stops; holders
							// still left in the local list are not put back.
							tmp2list.clear();

							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).warn(
									Base64.concat(3 - -28, "") + getStreamPath(stream) + Base64.concat(-53 - -3, "") + tphanlder.getType() + JSON.insert("", -50 - 60) + tphanlder.getCodec() + JSON.insert("", 20 + 106) + tphanlder.getTimecode());
							String state = "" + Base64.concat(1710 / 246, "") + lastAudioEndTimecode
									+ Base64.concat(15 * 47, "") + lastKeyFrameTimecode
									+ Base64.concat(329 / 75, "") + chunkStartTimecode
									+ JSON.insert("", 33 * 33) + chunkStartPts
									+ JSON.insert("", 36 - -61) + firstVideoPts
									+ JSON.insert("", 35 * 57) + chunkEndPts
									+ Base64.concat(43 * 59, "") + breakPending
									+ JSON.insert("", 71 + 28) + chunkAudioCodecInfo
									+ JSON.insert("", 1498 / 233) + audioCodecInfoSent
									+ Base64.concat(64 + 126, "") + chunkVideoCodecInfo
									+ Base64.concat(1250 / 184, "") + videoCodecInfoSent
									+ JSON.insert("", 3 * 47) + videoKeyCount
									+ Base64.concat(544 / 175, "") + audioFrameCount
									+ Base64.concat(88 + 43, "") + audioDurationSum;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).warn(
									Base64.concat(51 + 34, "") + getStreamPath(stream) + Base64.concat(127 + 126, "") + state);
							break;
						}
					}
				}
				// Holders still waiting after the replay stay queued for the next flush.
				pendingHolders.addAll(tmp2list);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.insert("", 44 + 66), e);
		}
	}
	
	/**
	 * addToQueue means the holder was not written and must be kept; flushQueue means the caller
	 * should replay the queue now.
	 */
	class HandlerHolderResult
	{
		boolean addToQueue = false;
		boolean flushQueue = false;
	}

	/**
	 * Decides, for one holder, whether to write it, hold it, or break the chunk. The decision
	 * depends on which codec ids are known (audio and video, video only, or neither or audio
	 * only). Writes happen only when the holder is not held. Break requests set flags that the
	 * next call carries out.
	 */
	public HandlerHolderResult handleHolderInternal(SanJosePacketHolder holder, boolean inFlushQueue, int curPendingHolderSize)
	{
		HandlerHolderResult result = new HandlerHolderResult();
		
		long holdertimecode = holder.getTimecode();
		// The end time adds the holder's duration and is what audio gaps and audio-only chunk
		// spans are measured with.
		long holderTimecodeEnd = holdertimecode + holder.getDuration();
		int type = holder.getType();
		int codec = holder.getCodec();
		long pts = holder.getTimecode();
		if (type == 9)
		{	
			AMFPacket videoPacket = holder.getPacket();
			if (videoPacket != null)
			{
				long movToSec = FLVUtils.getVideoTimecodeOffset(videoPacket);
				if (chunkBreakOnPTS)
					pts += movToSec;
			}
		}
		// Before initialization every holder is held and this call returns early; the flush that
		// ends initialization replays the held holders through the code below.
		if (!initialized)
		{
			boolean needRet = true;
			if (firstTimecode == -1)
				firstTimecode = holdertimecode;
			
			if(this.videoCodecId != -1 && audioCodecId != -1)
			{
				initialized = true;
				result.addToQueue = true;
				result.flushQueue = true;
			}
			else
			{
				// With the defaults, a first holder at 2000 ms and a holder at 11001 ms gives 9001
				// > 9000, so initialization ends even though one codec id is still unknown.
				if (curPendingHolderSize > maxSaveHolderSize || (holdertimecode - firstTimecode) > waitForCodecTime)
				{
					initialized = true;
					result.addToQueue = true;
					result.flushQueue = true;
				}
				else
				{
					result.addToQueue = true;
				}
			}
			
			if (needRet)
				return result;
		}
		
		// A break requested by the previous holder is carried out here: the chunk is ended only if
		// one was started, and all per-chunk state is cleared so this holder opens the next chunk.
		if (chunkEndRequested || chunkBreakRequested)
		{
			if(chunkEndRequested)
			{
				endChunk(holdertimecode);
			}
			
			lastAudioEndTimecode = -1;
			lastKeyFrameTimecode = -1;
			chunkStartTimecode = -1;
			chunkStartPts = -1;
			firstVideoPts = -1;
			chunkEndPts = -1;
			breakPending = false;
			chunkAudioCodecInfo = null;
			audioCodecInfoSent = false;
			chunkVideoCodecInfo = null;
			videoCodecInfoSent = false;
			metaDataSent = false;
			
			videoKeyCount = 0;
			audioFrameCount = 0;
			audioDurationSum = 0;			
			
			chunkBreakRequested = false;
			chunkEndRequested = false;
		}
		
		// The first holder after a reset fixes the chunk start time and pts.
		if(chunkStartTimecode == -1)
		{
			chunkStartTimecode = holdertimecode;
			chunkStartPts = pts;
		}	
			
		boolean breakChunk = false;
		MediaCodecInfoVideo holdertimecodeInfoVideo = null;

		if (videoCodecId != -1 && audioCodecId != -1)
		{
			boolean isAudioOnlyBreak = false;
			
			if (type == 9)
			{
				// Each video frame resets the audio frame count, so the audio-length break below
				// needs 100 audio frames with no video between them.
				audioFrameCount = 0;
									
				if (breakPending)
				{
					// While a break is pending all video is held for the next chunk; a further key
					// frame also forces the break to happen now.
					isAudioOnlyBreak = holder.isKey();
									
					// hold the frame back for the next chunk
					result.addToQueue = true;
					
				}
				else if (holder.isKey())
				{
					boolean isNewCodecInfoVideo = false;
					holdertimecodeInfoVideo = (MediaCodecInfoVideo) holder.getCodecInfo();
					if (holdertimecodeInfoVideo != null)
					{
						// A key frame whose codec info differs from the info recorded for the
						// chunk forces a break; the first info seen in a chunk is recorded.
						if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(holdertimecodeInfoVideo))
						{
							isNewCodecInfoVideo = true;
						}
						if (chunkVideoCodecInfo == null)
						{
							chunkVideoCodecInfo = holdertimecodeInfoVideo;
						}
					}
					
					if (firstHolder)
					{
						isNewCodecInfoVideo = true;
						firstHolder = false;
					}
										
					videoKeyCount++;

					if (firstVideoPts < 0)
					{
						firstVideoPts = pts;
						// The chunk end is the next multiple of the target above the first key
						// frame's pts: pts 23456 with target 10000 gives 30000, and pts 30000
						// gives 40000.
						chunkEndPts = (((pts / chunkDurationTarget) + 1) * chunkDurationTarget);
					}								
					
					// A break is triggered by changed codec info or a reset, more than
					// maxChunkKeyCount key frames, a pts earlier than the chunk start, or reaching
					// the chunk end pts; the triggering key frame is held for the next chunk.
					if (isNewCodecInfoVideo || (videoKeyCount > maxChunkKeyCount || pts < chunkStartPts) || (pts >= chunkEndPts))
					{
						lastKeyFrameTimecode = holdertimecode;										
						
						breakPending = true;
						
						// hold the key frame back for the next chunk
						result.addToQueue = true;
					}
				}
				
			}
			else if (type == 8)
			{
				audioFrameCount++;
				
				long diff = 0;
				if (this.lastAudioEndTimecode >= 0)
				{
					// The gap counts audio end to end: a frame ending at 1046 after one ending at
					// 1023 adds 23; the first frame adds 0, and a negative gap counts as 47.
					diff = holderTimecodeEnd - this.lastAudioEndTimecode;
				}
				if (diff < 0)
					diff = 47;
				audioDurationSum += diff;
									
				if (this.chunkAudioCodecInfo == null)
					this.chunkAudioCodecInfo = (MediaCodecInfoAudio) holder.getCodecInfo();
									
				this.lastAudioEndTimecode = holderTimecodeEnd;				
			}
								
								
			// With a break pending, audio keeps filling the chunk until an audio frame's end
			// reaches the held key frame's time; with the key frame at 20000, the first audio
			// frame ending at 20000 or later triggers the break and is itself held.
			if ((audioFrameCount >= 100 && audioDurationSum >= chunkDurationTarget) || 
				(breakPending && (curPendingHolderSize > maxSaveHolderSize || isAudioOnlyBreak || this.lastAudioEndTimecode >= lastKeyFrameTimecode)))
			{
				breakChunk = true;
				
				if (type == 8)
				{
					result.addToQueue = true;
				}
			}
		}
		else if (videoCodecId != -1)
		{
			// With video only there is no audio to wait for, so a qualifying key frame requests
			// the break at once and is held for the next chunk.
			if (holder.isKey())
			{
				boolean isNewCodecInfoVideo = false;
				holdertimecodeInfoVideo = (MediaCodecInfoVideo) holder.getCodecInfo();
				
				if (holdertimecodeInfoVideo != null)
				{
					if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(holdertimecodeInfoVideo))
					{
						isNewCodecInfoVideo = true;
					}
	
					if (chunkVideoCodecInfo == null)
					{
						chunkVideoCodecInfo = holdertimecodeInfoVideo;
					}
				}
				
				if (firstHolder)
				{
					isNewCodecInfoVideo = true;
					firstHolder = false;
				}
				
				
				videoKeyCount++;

				if (firstVideoPts < 0)
				{
					firstVideoPts = pts;
					chunkEndPts = (((pts / chunkDurationTarget) + 1) * chunkDurationTarget);
				}
			
				if (isNewCodecInfoVideo || (videoKeyCount > maxChunkKeyCount || pts < chunkStartPts) || (pts >= chunkEndPts))
				{
					lastKeyFrameTimecode = holdertimecode;										
					breakPending = true;
					breakChunk = true;
										
					// hold the key frame back for the next chunk
					result.addToQueue = true;
					
				}
			}
							
		}
		else
		{
			
			boolean isNewCodecInfoVideo = false;
			
			if (firstHolder)
			{
				isNewCodecInfoVideo = true;
				firstHolder = false;
			}
			
			// Without video the holder that triggers a break is still written: with a chunk start
			// at 0 and a target of 10000, a holder ending at 10000 closes the chunk, and the next
			// holder opens a new one.
			if(isNewCodecInfoVideo || curPendingHolderSize > maxSaveHolderSize || holderTimecodeEnd < chunkStartTimecode || (holderTimecodeEnd - chunkStartTimecode) >= chunkDurationTarget)
			{
				breakChunk = true;
			}
		}		
		
			
		if (!result.addToQueue)
		{
			// The chunk is opened lazily on the first holder to be written, using the recorded
			// chunk start time.
			if (!chunkStarted)
			{
				startChunk(chunkStartTimecode);
				
				chunkStarted = true;
			}

			
			// Metadata is sent once per chunk, as soon as a written holder carries a metadata
			// packet.
			if(!metaDataSent)
			{
				AMFPacket metaData = holder.getMetaDataPacket();
				if(metaData != null)
				{
					SanJosePacketHolder metaDataHolder = new SanJosePacketHolder(metaData, 18, -1, false, holder.getTimecode());
					chunkWriter.setMetaData(metaDataHolder);
					metaDataSent = true;
				}
			}
						
			if(holder.getType() == 8 && chunkAudioCodecInfo == null)
				chunkAudioCodecInfo = (MediaCodecInfoAudio) holder.getCodecInfo();
			
			if(chunkAudioCodecInfo != null && !audioCodecInfoSent)
			{
				chunkWriter.setCodecInfoAudio(chunkAudioCodecInfo);
				audioCodecInfoSent = true;
			}
			
			if(chunkVideoCodecInfo != null && !videoCodecInfoSent)
			{
				chunkWriter.setCodecInfoVideo(chunkVideoCodecInfo);
				videoCodecInfoSent = true;
			}
						
			// add frame to current chunk
			boolean add = true;
			// The writer can decline a packet type; a declined holder is neither written nor
			// counted.
			switch(holder.getType())
			{
				case 8:
					add = chunkWriter.isPacketizeAudio();
					break;
				case 9:
					add = chunkWriter.isPacketizeVideo();
					break;
				case 18:
					add = chunkWriter.isPacketizeData();
					break;
			}
			
			if(add)
			{
				writeHolder(holder);
			}
		}
		
		if (breakChunk)
		{
			
			// The end is requested only when a chunk is open; breakChunk also clears the per-chunk
			// state on the next call and asks the caller to replay the queue.
			if(chunkStarted)
			{
				chunkEndRequested = true;
				chunkStarted = false;
			}
						
			// break current chunk
			chunkBreakRequested = true;
			result.flushQueue = true;
		}
		
		return result;
	}
	
	/**
	 * Every chunk uses stream id 1 and the codec ids known when the chunk starts.
	 */
	private final void startChunk(long timecode)
	{
		chunkWriter.startChunk(chunkStreamId, videoCodecId, audioCodecId, timecode);
		chunkAudioCount = 0;
		chunkVideoCount = 0;
		chunkDataCount = 0;
	}
	
	private final void endChunk(long timecode)
	{
		chunkWriter.endChunk(timecode);
		chunkAudioCount = 0;
		chunkVideoCount = 0;
		chunkDataCount = 0;
	}
	
	/**
	 * Writes the holder into the open chunk, first inserting an H.264 or AAC configuration packet
	 * before the chunk's first frame of that type, so each chunk carries its own decoder
	 * configuration.
	 */
	private final void writeHolder(SanJosePacketHolder holder)
	{
		int type = holder.getType();
		
		if(chunkWriter != null)
		{
			long timecode = holder.getTimecode();

			if (type == 9 && chunkVideoCount == 0 && holder.getCodec() == 7)
			{	
				MediaCodecInfoVideo videoCodecConfigInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
				if(videoCodecConfigInfo != null)
				{
					byte codecBytes[] = videoCodecConfigInfo.getCodecConfig();
					if(codecBytes != null)
					{
						byte videoConfig[] = new byte[codecBytes.length+5];
						
						// 23 is FLV frame type 1 (key frame) with codec id 7; byte 1 set to 0
						// marks an AVC sequence header, and bytes 2 to 4 stay zero as the
						// composition time. 35 config bytes give a 40-byte packet.
						videoConfig[0] = 23;	// key frame, H.264
						videoConfig[1] = 0x0;
						
						System.arraycopy(codecBytes, 0, videoConfig, 5, codecBytes.length);
						
						AMFPacket videoConfigAMFPacket = new AMFPacket(9, 0, videoConfig.length);
						videoConfigAMFPacket.setAbsTimecode(timecode);
						videoConfigAMFPacket.addData(videoConfig, 0, videoConfig.length);

						SanJosePacketHolder videoConfigHolder = new SanJosePacketHolder(videoConfigAMFPacket, 9, 7, false, timecode);
						chunkWriter.addToChunk(videoConfigHolder);
					}
				}
			}		
	
		
			if (type == 8 && chunkAudioCount == 0 && holder.getCodec() == 10)
			{
				MediaCodecInfoAudio audioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
				if(audioCodecInfo != null)
				{
					byte codecBytes[] = audioCodecInfo.getCodecConfig();
					if(codecBytes != null)
					{
						byte audioConfig[] = new byte[codecBytes.length+2];
		
						// 0xAF is FLV sound format 10 with the rate, size and channel flags set;
						// byte 1 set to 0 marks an AAC sequence header.
						audioConfig[0] = (byte)0xAF;	// AAC, 44kHz, 16-bit, stereo
						audioConfig[1] = 0x0;
						
						System.arraycopy(codecBytes, 0, audioConfig, 2, codecBytes.length);
		
						AMFPacket audioConfigAMFPacket = new AMFPacket(8, 0, audioConfig.length);
						audioConfigAMFPacket.setAbsTimecode(timecode);
						audioConfigAMFPacket.addData(audioConfig, 0, audioConfig.length);
		
						SanJosePacketHolder audioConfigHolder = new SanJosePacketHolder(audioConfigAMFPacket, 8, 10, false, timecode);
						chunkWriter.addToChunk(audioConfigHolder);
					}
				}				
			}
			
			chunkWriter.addToChunk(holder);
			
		}
		
		
		// Counts are kept even when no writer is set; the inserted configuration packets are not
		// counted.
		if (type == 9)
		{
			chunkVideoCount++;
		}
		else if (type == 8)
		{
			chunkAudioCount++;
		}
		else
		{
			chunkDataCount++;
		}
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
	 * Must be set before the first holder is written, since chunk start, chunk end, metadata and
	 * codec info calls use the writer directly.
	 */
	public void setChunkWriter(ISanJoseChunkWriter chunkWriter)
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

	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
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

	public void setPacketSortTime(int packetSortTime)
	{
		// Read on every handlePacket call, so a change takes effect with the next packet.
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}
	
}
