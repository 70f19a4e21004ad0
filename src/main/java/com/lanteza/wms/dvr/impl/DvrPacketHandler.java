/*
 * Turns a live stream's packets into recording chunks handed to an IDvrPacketWriter. Packet types
 * follow FLV tags: 8 audio, 9 video, 18 data. handlePacket can first reorder packets by arrival
 * time, then handlePacketSorted filters them, reads codec configuration, drops out-of-order or
 * over-long packets, derives a 90 kHz presentation time and wraps accepted packets in
 * DvrPacketHolder objects, grouping several audio packets per holder. handleHolder passes each
 * holder to handleHolderInternal, which picks chunk boundaries from key frames, durations and
 * codec changes. A holder is either written into the open chunk or kept in a pending list that is
 * replayed after a boundary.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.logging.WMSLogger;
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

import org.apache.log4j.Level;

/**
 * Expected call order: initCapabilities and setChunkWriter, then startStream, then handlePacket
 * for each incoming packet. The writer must be set before packets arrive, because chunk decisions
 * call it directly once a chunk starts.
 */
public class DvrPacketHandler
{
	private static final Class<DvrPacketHandler> loggerClass = DvrPacketHandler.class;
	
	/**
	 * Outcome of one chunk decision. shouldAddHolder means the holder was not written and must
	 * wait in the pending list. shouldFlush means the pending list must be replayed. When both
	 * stay false and the holder was not written, it is dropped, as happens for invalid codecs.
	 */
	class HandlerHolderResult
	{
		boolean shouldAddHolder = false;
		boolean shouldFlush = false;

		@Override
		public String toString()
		{
			// Joins two fixed label strings with the values of both flags.
			StringBuffer formatString = new StringBuffer();
			formatString.append(JSON.insert("", 570 / 86));
			formatString.append(this.shouldAddHolder);
			formatString.append(Base64.concat(4 - 16, ""));
			formatString.append(this.shouldFlush);
			return formatString.toString();
		}
	}

	/**
	 * Class-wide switch, shared by every instance, that enables the extra info-level log lines.
	 */
	private static boolean debug = false;
	/**
	 * Set by resetStream and consumed by the next key frame, or by the next holder when there is
	 * no valid video codec, which then breaks the chunk as if the codec had changed.
	 */
	private boolean resetPending = false;
	/**
	 * While true, video packets are not recorded until a key frame arrives; a handler that records
	 * no video never waits.
	 */
	private boolean awaitingVideoKeyFrame = true;
	/**
	 * Timecode of the last accepted packet of each type, used for the ordering check; -1 means
	 * none seen yet.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	
	/**
	 * Like the fields above, but updated only by non-config packets.
	 */
	private long lastNonConfigAudioTimecode = -1;
	private long lastNonConfigVideoTimecode = -1;
	
	/**
	 * Parsed from the latest AAC config packet; its sample count and rate drive AAC presentation
	 * time smoothing.
	 */
	private AACFrame aacFrame = null;
	/**
	 * Sample rate the running AAC sample count was built with; -1 until the first non-config AAC
	 * packet.
	 */
	private int audioSampleRate = -1;
	/**
	 * Despite its name, holds the running AAC sample count, not milliseconds.
	 */
	private long audioTimecode = -1;
	
	/**
	 * MP3 counterparts of the AAC rate and running sample count.
	 */
	private int mp3SampleRate = -1;
	private long mp3SampleCount = -1;
	
	/**
	 * Collects non-config audio holders until audioGroupCount is reached; it is then handled as
	 * one holder and cleared.
	 */
	private DvrPacketHolder audioGroupHolder = null;
	
	/**
	 * Codec ids are taken from the stream's publish codec ids before the first chunk starts; -1
	 * means unknown.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	
	/**
	 * Becomes true once the needed codec ids are known or the codec wait runs out; resetState
	 * leaves it untouched, so codec waiting happens once per handler.
	 */
	private boolean chunkStarted = false;
	
	/**
	 * Timecode of the first non-data holder, used to measure the codec wait.
	 */
	private long firstTimecode = -1;
	/**
	 * Passed to the writer when a chunk starts; stays 1 unless an audio-only case sets 2, 3 or 4
	 * when the first chunk starts.
	 */
	private int chunkType = 1;
	
	/**
	 * Holders not yet written, in arrival order, replayed on each flush.
	 */
	private List<DvrPacketHolder> pendingHolders = new ArrayList<DvrPacketHolder>();
	
	/**
	 * Number of audio packets bundled into one audio holder.
	 */
	private int audioGroupCount = 3;
	/**
	 * Milliseconds of holders to collect while waiting for codec ids before starting anyway.
	 */
	private int codecWaitTime = 8000;
	
	/**
	 * Chunk thresholds in milliseconds; the minimum applies to video key breaks, the target to
	 * audio duration and to audio-only or data-only breaks.
	 */
	private int chunkMinDuration = 1500;
	private int chunkTargetDuration = 2000;
	/**
	 * Pending list size above which chunk decisions stop waiting and force a boundary.
	 */
	private int maxSaveHolderSize = 500;
	/**
	 * Packets whose own getTimecode value exceeds this (5000 ms by default) are dropped, except
	 * config packets.
	 */
	private int packetDurationMaximum = 1000 * 5;
	/**
	 * Key frames allowed in one chunk before a break is forced.
	 */
	private int maxChunkKeyCount = 50;
	
	/**
	 * When true, video break checks add the packet's composition offset to its timecode.
	 */
	private boolean chunkBreakOnPTS = true;
	
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	/**
	 * Scratch buffers reused to decode each recorded MP3 frame header.
	 */
	private byte[] mp3Header = null;
	private MP3HeaderData mp3HeaderData = null;
	
	/**
	 * Per-chunk codec info and whether it has already been passed to the writer; all are cleared
	 * when a new chunk begins.
	 */
	private MediaCodecInfoAudio chunkAudioCodecInfo = null;
	private boolean audioCodecInfoSent = false;
    private MediaCodecInfoVideo chunkVideoCodecInfo = null;
	private boolean videoCodecInfoSent = false;
	/**
	 * Timecode of the last audio holder in the chunk, used only in debug logging.
	 */
	private long audioPacketTimecode = -1;
    /**
     * End time (timecode plus duration) of the last audio holder in the chunk; passed to endChunk.
     */
    private long chunkAudioEndTimecode = -1;
	/**
	 * Timecode of the key frame that set chunkBreakPending.
	 */
	private long chunkKeyTimecode = -1;
	private boolean chunkBreakPending = false;
	private long chunkStartTimecode = -1;
	private long chunkStartPts = -1;
	private long chunkStartUtcTimecode = -1;
	/**
	 * Key frames seen in the current chunk.
	 */
	private long chunkKeyCount = 0;
	/**
	 * Summed gaps between audio holder end times in the current chunk.
	 */
	private long chunkAudioDuration = 0;
	/**
	 * Audio holders since the last video holder; every video holder sets it back to 0.
	 */
	private long chunkAudioCount = 0;
	/**
	 * A chunk has been started on the writer and not yet asked to end.
	 */
	private boolean chunkOpen = false;
	/**
	 * The open chunk must be ended when the next holder is processed.
	 */
	private boolean chunkEndRequested = false;
	/**
	 * The current chunk is finished; the next holder clears per-chunk state before it is placed.
	 */
	private boolean chunkReady = false;
	
	private IDvrPacketWriter chunkWriter = null;
	
	private String contextString = "";
	
	/**
	 * Consecutive out-of-order drops per type; more than 10 triggers a stream reset.
	 */
	private int audioOutOfOrderCount = 0;
	private int videoOutOfOrderCount = 0;
	/**
	 * True while the next out-of-order drop of that type may still log a warning; the first
	 * warning sets it false until resetState.
	 */
	private boolean audioOrderWarned = true;
	private boolean videoOrderWarned = true;
	
	/**
	 * Latest codec configuration, attached to every later holder of that type.
	 */
	private MediaCodecInfoAudio audioConfigInfo = null;
	private MediaCodecInfoVideo videoConfigInfo = null;
	/**
	 * Config packet seen while waiting for a video key frame.
	 */
	private AMFPacket videoConfigPacket = null;
	/**
	 * Whether start metadata was already handled since the last reset.
	 */
	private boolean metaDataSent = false;
	/**
	 * Most recent data packet whose first string item matched the metadata name.
	 */
	private AMFPacket metaDataPacket = null;
	
	private boolean recordAudio = true;
	private boolean recordVideo = true;
	private boolean recordData = true;
	
	/**
	 * Raw packet logging; a limit of 0 means no limit.
	 */
	private boolean debugRawPackets = false;
	private int debugRawPacketLimit = 200;
	private int debugRawPacketCount = 0;
	private boolean debugTossedHolders = false;

	/**
	 * Reorder window in milliseconds; 0 or less bypasses the sorter.
	 */
	private int packetSortTime = 0;
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
	/**
	 * Also re-arms the key frame wait to match the new video setting.
	 */
	public void initCapabilities(boolean recordAudio, boolean recordVideo, boolean recordData)
	{
		this.recordAudio = recordAudio;
		this.recordVideo = recordVideo;
		this.recordData = recordData;
		awaitingVideoKeyFrame = canRecordVideo();
	}
	
	/**
	 * Builds the log context from the stream and clears per-stream ordering state; codec ids and
	 * chunk state carry over.
	 */
	public void startStream(IMediaStream stream)
	{
		if (stream != null)
			this.contextString = buildStreamKey(stream);

		resetState();

		if (debug)
			WMSLoggerFactory.getLogger(loggerClass).info(JSON.insert("", 500 / 72) + getContextString() + "");
	}

	/**
	 * Same as startStream, but also marks resetPending so the next chunk decision forces a
	 * boundary; the open chunk is not closed here.
	 */
	public void resetStream(IMediaStream stream)
	{
		if (stream != null)
			this.contextString = buildStreamKey(stream);
		
		resetState();
		
		resetPending = true;
		
		if (debug)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.concat(23 * 23, "") + getContextString() + "");
	}
	
	/**
	 * Clears ordering counters, warnings, last timecodes, the key frame wait, the metadata flag
	 * and the pending list, and swaps in an empty sorter. It does not touch chunk state, codec
	 * ids, lastDataTimecode, the audio group holder or the sample counters.
	 */
	private final void resetState()
	{
		audioOutOfOrderCount = 0;
		videoOutOfOrderCount = 0;
		audioOrderWarned = true;
		videoOrderWarned = true;
		
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		
		lastNonConfigAudioTimecode = -1;
		lastNonConfigVideoTimecode = -1;
		
		awaitingVideoKeyFrame = canRecordVideo();
		metaDataSent = false;
		
		this.pendingHolders.clear();
		
        packetSorter = new LiveReceiverPacketSorter();
	}
	
	/**
	 * Logs one line per packet, with key/config flags and codec for video, config flag and codec
	 * for audio, and just the timecode for data and other types.
	 */
	private final void logPacket(DvrAMFPacket packet)
	{
		String streamKey = String.format(JSON.insert("", 47 - -39), getContextString());

		int packetType = packet.getType();
		if (packetType == 9)
		{
			boolean isKey = FLVUtils.isVideoKeyFrame(packet);
			boolean isConfig = FLVUtils.isVideoCodecConfig(packet);
			int firstCodecByte = packet.getFirstByte();
			int videoCodec = FLVUtils.getVideoCodec(firstCodecByte);
			
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.concat(45 * 55, ""),
															streamKey,
															packet.getAbsTimecode(),
															(isKey ? Base64.concat(64 + 72, "") : JSON.insert("", 49 * 49)),
															(isConfig ? JSON.insert("", 24 - -48) : Base64.concat(27 * 63, "%&'()")),
															videoCodec,
															packet)
														);
		}
		else if (packetType == 8)
		{
			boolean isConfig = FLVUtils.isAudioCodecConfig(packet);
			int firstCodecByte = packet.getFirstByte();
			int audioCodec = FLVUtils.getAudioCodec(firstCodecByte);
			
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("", -40 - -8),
															streamKey,
															packet.getAbsTimecode(),
															(isConfig ? JSON.insert("", 123 + 38) : JSON.insert("+,-./", -1 - -12)),
															audioCodec,
															packet)
														);
		}
		else if (packetType == 18)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("", 122 + 34),
															streamKey,
															packet.getAbsTimecode(),
															packet)
														);
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("", 18 + 92),
								packet.getAbsTimecode(),
								streamKey,
								packet.getAbsTimecode(),
								packet)
							);
		}
	}
	
    /**
     * Entry point for each packet; debug logging runs before sorting, so it shows arrival order.
     */
    public void handlePacket(IMediaStream stream, DvrAMFPacket amfPacket)
    {
    	// A limit of 0 logs every packet; otherwise only the first debugRawPacketLimit packets are
    	// logged.
    	if (debugRawPackets && (debugRawPacketLimit == 0 || debugRawPacketCount < debugRawPacketLimit))
    	{
    		debugRawPacketCount++;
    		logPacket(amfPacket);
    	}
    	
    	if (packetSortTime <= 0)
    	{
    		handlePacketSorted(stream, amfPacket);
    	}
    	else
    	{
    		// Wall-clock arrival time is what the sorter uses, together with packetSortTime, to
    		// decide which packets it releases now.
    		long ts = System.currentTimeMillis();
    		packetSorter.addPacket(amfPacket, ts);
    		
    		List packets = packetSorter.getPackets(ts, packetSortTime);
    		// Packets not released yet stay in the sorter until a later call releases them.
    		if (packets.size() > 0)
    		{
        		for(DvrAMFPacket packet : (List<DvrAMFPacket>) packets)
        		{
        			handlePacketSorted(stream, packet);
        		}
    		}
    	}
    }

    /**
     * Handles one packet in sorted order. Any exception is logged, and the out-of-order limit is
     * checked after every packet, even a failed one.
     */
    public void handlePacketSorted(IMediaStream stream, DvrAMFPacket amfPacket)
    {
        try
        {
            int packetType = amfPacket.getType();
            if (!shouldIgnorePacket(amfPacket, packetType))
            {
    	    	long timecode = amfPacket.getAbsTimecode();
            	// Millisecond timecode scaled to the 90 kHz clock, e.g. 1000 ms gives 90000; audio
            	// smoothing below may replace it.
            	long pts = timecode * 90L;
                
        		int packetSize = amfPacket.getSize();
                
        		// Empty packets are skipped before any state is touched.
        		if (packetSize > 0)
                {
	                boolean isKey = false;
	                boolean isConfig = false;
	                boolean recordPacket = true;
	                
    	            // Only a data packet whose first AMF string matches the metadata name is
    	            // remembered; other data packets are still recorded below.
    	            if (packetType == 18)
    	            {
        				try
        				{
        					byte[] md = amfPacket.getData();
        					if (md != null && md.length > 0)
        					{
        						int offset = 0;
        						// A single leading zero byte is skipped before AMF decoding.
        						if (md[0] == 0x00)
        							offset++;
        						
	        					AMFDataList amfData = new AMFDataList(md, offset, md.length - offset);
	        					if (amfData.size() > 1)
	        					{
	        						// A leading string equal to a fixed marker is removed, so the
	        						// check below sees the name that follows it.
	        						if (amfData.get(0).getType() == 2)
	        						{
	        							if (amfData.getString(0).equals(JSON.insert("", -42 - 23)))
	        								amfData.remove(0);
	        						}
	        						
	        						if (amfData.size() > 1)
	        						{
	        							// Needs at least two items, a string first, compared
	        							// without case.
	        							if (amfData.get(0).getType() == 2 && 
	        								amfData.getString(0).equalsIgnoreCase(Base64.concat(36 + 121, "")))
	        							{
		        							this.metaDataPacket = amfPacket;
	        							}
	        						}
	        					}
        					}
	        			}
	        			catch(Exception amfde)
	        			{
	        				// A parse failure only logs; the packet is still processed as data.
	        				WMSLoggerFactory.getLogger(loggerClass).error(Base64.concat(-57 - 58, "") + getContextString() + JSON.insert("", 99 + 50) , amfde);
	        			}
    	            }
    	            
    	            // Before the first chunk starts, unknown codec ids are filled from the stream,
    	            // but only for media types being recorded.
    	            if (!chunkStarted)
    	            {
						if (videoCodecId == -1 && canRecordVideo())
						{
							int publishVideoCodecId = stream.getPublishVideoCodecId();
							if (publishVideoCodecId != -1)
							{
								videoCodecId = publishVideoCodecId;
								
								WMSLoggerFactory.getLogger(loggerClass).info(Base64.concat(3 * 51, "") + getContextString() + Base64.concat(2 - 57, "") + FLVUtils.videoCodecToString(publishVideoCodecId) + Base64.concat(-9 - -35, "") + isValidVideoCodec(publishVideoCodecId));

							}
						}
						
						if (audioCodecId == -1 && canRecordAudio())
						{
							int publishAudioCodecId = stream.getPublishAudioCodecId();
							if (publishAudioCodecId != -1)
							{
								audioCodecId = publishAudioCodecId;
								
								WMSLoggerFactory.getLogger(loggerClass).info(JSON.insert("", 33 * 41) + getContextString() + Base64.concat(-53 - 42, "") + FLVUtils.audioCodecToString(publishAudioCodecId) + JSON.insert("", 37 * 3) + isValidAudioCodec(publishAudioCodecId));
							}
						}
    	            }
	               
    	            int videoCodec = -1;
    	            int audioCodec = -1;

                	// Video: config and key flags and the codec id come from the FLV video tag
                	// header.
                	if (packetType == 9)
                	{
                    	isConfig = FLVUtils.isVideoCodecConfig(amfPacket);
                    	isKey = FLVUtils.isVideoKeyFrame(amfPacket);
                    	videoCodec = FLVUtils.getVideoCodec(amfPacket.getFirstByte());

                		if (isConfig)
                		{
                    		// For codec 7 the AVC configuration record starts after the 5-byte FLV
                    		// video tag header; its decoded fields and raw bytes become
                    		// videoConfigInfo.
                    		if (videoCodec == 7)
                    		{
                    			// get video config info for AVC1
                        		H264CodecConfigInfo avcInfo = amfPacket.getSize() > 5 ? H264Utils.decodeAVCC(amfPacket.getData(), 5) : null;
                        		if (avcInfo != null)
                        		{
                        			byte[] codecID = new byte[amfPacket.getSize() - 5]; 
                        			System.arraycopy(amfPacket.getData(), 5, codecID, 0, codecID.length);
                        			
                        			videoConfigInfo = new MediaCodecInfoVideo();
                        			videoConfigInfo.setCodecId(7);
                        			videoConfigInfo.setVideoLevel(avcInfo.levelIDC);
                        			videoConfigInfo.setVideoProfile(avcInfo.profileIDC);
                        			videoConfigInfo.setVideoWidth(avcInfo.width);
                        			videoConfigInfo.setVideoHeight(avcInfo.height);
                        			videoConfigInfo.setDisplayWidth(avcInfo.displayWidth);
                        			videoConfigInfo.setDisplayHeight(avcInfo.displayHeight);
                        			videoConfigInfo.setFrameRate(avcInfo.frameRate);
                        			videoConfigInfo.setCodecConfig(codecID);
                        		}
                    		}
                		}
                		
                		// Until the first key frame every other video packet is dropped; a config
                		// packet seen meanwhile is kept in videoConfigPacket, and its info was
                		// already captured above.
                		if (awaitingVideoKeyFrame)
                		{
                    		if (isKey)
                    		{
                    			awaitingVideoKeyFrame = false;
                    		}
                    		else
                    		{
                    			// skip packet
                    			recordPacket = false;
                    			if (isConfig)
                    				this.videoConfigPacket = amfPacket;
                    		}
                		}
                	}
                	else if (packetType == 8)
                	{
                    	// Audio: config flag and codec id come from the first byte.
                    	isConfig = FLVUtils.isAudioCodecConfig(amfPacket);
                    	audioCodec = FLVUtils.getAudioCodec(amfPacket.getFirstByte());
                		
                    	if (isConfig)
                    	{
                    		// The AAC AudioSpecificConfig starts after the 2-byte FLV audio
                    		// header, so at least 4 bytes are required; a failed decode leaves
                    		// aacFrame null and the config info unchanged.
                    		if (audioCodec == 10)
                    		{
                        		aacFrame = (amfPacket.getSize() >= 4) ? AACUtils.decodeAACCodecConfig(amfPacket.getData(), 2) : null;
                        		if (aacFrame != null)
                        		{
                        			byte[] codecID = new byte[amfPacket.getSize() - 2]; 
                        			System.arraycopy(amfPacket.getData(), 2, codecID, 0, codecID.length);
                        			
                        			audioConfigInfo = new MediaCodecInfoAudio();
                        			audioConfigInfo.setCodecId(10);
                        			audioConfigInfo.setAudioObjectType(aacFrame.getProfileObjectType());
                        			audioConfigInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
                        			audioConfigInfo.setAudioChannels(aacFrame.getChannels());
                        			audioConfigInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
                        			audioConfigInfo.setCodecConfig(codecID);
                        		}
                    		}
                    	}
                    	else if (audioCodec == 2 && audioConfigInfo == null)
                    	{
                    		// Config info for MP3 comes from the first frame header, only while no
                    		// audio config exists, so it is not refreshed later; needs the FLV
                    		// byte plus 4 header bytes.
                    		if (amfPacket.getSize() >= 5)
                    		{
                    			byte[] mp3Header = new byte[4];
                        		MP3HeaderData mp3hd = new MP3HeaderData();
                        		System.arraycopy(amfPacket.getData(), 1, mp3Header, 0, 4);
                        		
								// A result of 0 means no frame sync was found and nothing is
								// derived.
								int syncMP3 = MP3BufferedDecoder.syncHeader((byte) 0, mp3Header, mp3hd);
								if (syncMP3 != 0)
								{
									MP3BufferedDecoder.decodeHeader(syncMP3, 0, mp3hd);

						            int numChannel = 2;
						            
									// Mode 3 is single channel in the MPEG audio header, so it
									// gives 1 channel; every other mode gives 2.
									switch(mp3hd.h_mode)
									{
									case 0:
										numChannel = 2;
										break;
									case 1:
										numChannel = 2;
										break;
									case 2:
										numChannel = 2;
										break;
									case 3:
										numChannel = 1;
										break;
									default:
										break;
									}
								
	                    			audioConfigInfo  = new MediaCodecInfoAudio();
	                    			audioConfigInfo.setCodecId(2);
	                    			audioConfigInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3hd.h_layer));
	                    			audioConfigInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3hd));
	                    			audioConfigInfo.setAudioChannels(numChannel);
	                    			audioConfigInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3hd));
	                    			audioConfigInfo.setCodecConfig(mp3Header);
								}
                    		}
                    	}
                	}
                	else if (packetType != 18)
                	{
                		// Types other than audio, video and data are never recorded.
                		recordPacket = false;
                	}
                	
                	// Still true here only for audio, data and video accepted past the key frame
                	// wait.
                	if (recordPacket)
                	{
                		if (packetType == 9)
                		{
                			// Video earlier than the last accepted video is dropped and counted,
                			// and only the first drop per reset logs. Otherwise, non-config video
                			// whose own getTimecode exceeds packetDurationMaximum is dropped
                			// without being counted.
                			if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
                			{
                				if (videoOrderWarned)
                				{
                                	WMSLoggerFactory.getLogger(loggerClass).warn(Base64.concat(61 * 43, "") + getContextString() + JSON.insert("", -10 - -42) + timecode + "" + lastVideoTimecode);
	                				videoOrderWarned = false;
                				}
                				
                				videoOutOfOrderCount++;
                            	recordPacket = false;
                			}
                			// skip the packet if it passes max duration
                			else if (!isConfig && amfPacket.getTimecode() > packetDurationMaximum)
                            {
                            	WMSLoggerFactory.getLogger(loggerClass).warn(Base64.concat(152 / 43, "") + getContextString() + Base64.concat(27 * 3, "") + amfPacket);
                            	recordPacket = false;
                            }
                			else
                			{
	                			// Accepted video resets the consecutive out-of-order count.
	                			lastVideoTimecode = timecode;
	                			
	                			if (!isConfig)
	                				lastNonConfigVideoTimecode = timecode;
	                			
	                			videoOutOfOrderCount = 0;
	                			if (recordPacket)
	                			{
		                			// Start metadata goes out before the first recorded media
		                			// packet.
		                			sendStartMetadata(stream, timecode);
		                			// Config packets make no holder; their info reaches the writer
		                			// through videoConfigInfo attached to later holders.
		                			if (!isConfig)
		                			{
			                			DvrPacketHolder holder = new DvrPacketHolder(amfPacket, 9, videoCodec, isConfig, timecode, pts);
			                			holder.setUtcTimecode(amfPacket.getUtcTime());
			                			holder.setKey(isKey);
			                			holder.setCodecInfo(videoConfigInfo);
			                			handleHolder(holder);
		                			}
	                			}
                			}
                		}
                		else if (packetType == 8)
                		{
                			// Audio follows the same ordering and duration rules as video.
                			if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
                			{
                				if (audioOrderWarned)
                				{
                                	WMSLoggerFactory.getLogger(loggerClass).warn(JSON.insert("", 54 - -39) + getContextString() + JSON.insert("", 1017 / 161) + timecode + Base64.concat(1054 / 253, "") + this.lastAudioTimecode);
	                				audioOrderWarned = false;
                				}
                				
                				audioOutOfOrderCount++;
                            	recordPacket = false;
                			}
                			else if (!isConfig && amfPacket.getTimecode() > packetDurationMaximum)
                            {
                            	WMSLoggerFactory.getLogger(loggerClass).warn(Base64.concat(1660 / 250, "") + getContextString() + JSON.insert("", 46 + 81) + amfPacket);
                            	recordPacket = false;
                            }
                			else
                			{
	                            lastAudioTimecode = timecode;
	                            
                				if (!isConfig)
	                    			lastNonConfigAudioTimecode = timecode;
                				
                				audioOutOfOrderCount = 0;
                			
	                            // MP3 smoothing: the presentation time is taken from a running
	                            // sample count while it stays within 1 ms of the packet timecode.
	                            // For example, at 44100 Hz with 1152 samples, a count of 44100
	                            // goes to 45252, giving 1026 ms. A packet timecode of 1025–1027
	                            // then gets pts round(45252*90000/44100) = 92351 instead of 92340.
	                            if (packetSize >= 5 && audioCodec == 2)
	                            {
	                            	// Buffers are allocated once and reused for every later MP3
	                            	// packet.
	                            	if (mp3Header == null)
	                            	{
	                            		mp3Header = new byte[4];
	                            		mp3HeaderData = new MP3HeaderData();
	                            	}
		                    		System.arraycopy(amfPacket.getData(), 1, mp3Header, 0, 4);
		                    		
									int syncMP3 = MP3BufferedDecoder.syncHeader((byte) 0, mp3Header, mp3HeaderData);
									if (syncMP3 != 0)
									{
										MP3BufferedDecoder.decodeHeader(syncMP3, 0, mp3HeaderData);
										
										int packetSamples = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
										int packetSampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
										
										// A rate change, or the first packet, restarts the count
										// from the timecode instead.
										if (mp3SampleRate != -1 && mp3SampleRate == packetSampleRate)
										{
											long nextPacketSampleCount = mp3SampleCount + packetSamples;
											long nextPacketTimecode = Math.round((nextPacketSampleCount*1000.0) / mp3SampleRate);
											int timecodeDiff = (int) Math.abs(nextPacketTimecode - timecode);
											if (debugMP3Timecodes)
												System.out.println( Base64.concat(113 + 65, "") + timecodeDiff + Base64.concat(13 * 3, "") + nextPacketTimecode + "" + timecode + "" + mp3SampleRate);
											
											if (timecodeDiff <= 1)
											{
												pts = Math.round((((double)(nextPacketSampleCount*90000L)) / mp3SampleRate));
												mp3SampleCount = nextPacketSampleCount;
											}
											else
											{
												// Drift over 1 ms resyncs the count from the packet
												// timecode, e.g. 2000 ms at 44100 Hz gives 88200,
												// and keeps the timecode-based pts.
												mp3SampleCount = Math.round((timecode*mp3SampleRate)/1000.0);
												if (debugMP3Timecodes)
													System.out.println(Base64.concat(2 + 40, "") + mp3SampleCount);
											}
										}
										else
										{
											mp3SampleRate = packetSampleRate;
											mp3SampleCount = Math.round((timecode*mp3SampleRate)/1000.0);
										}
									}
	                            }
	                            else if (!isConfig && audioCodec == 10)
	                            {
	                            	// derive the PTS from the running AAC sample count
	                            	if (aacFrame != null)
	                            	{
										// Same smoothing for AAC. At 48000 Hz with 1024 samples, a
										// count of 48000 goes to 49024, which is 1021 ms, so a
										// packet at 1020–1022 ms gets pts 91920.
										if (this.audioSampleRate != -1 && this.audioSampleRate == aacFrame.getSampleRate())
										{
											long nextPacketSampleCount = this.audioTimecode + aacFrame.getSampleCount();
											long nextPacketTimecode = Math.round((nextPacketSampleCount*1000.0) / this.audioSampleRate);
											int timecodeDiff = (int) Math.abs(nextPacketTimecode - timecode);
											if (debugAACTimecodes)
												System.out.println( Base64.concat(-52 - 53, "") + timecodeDiff + Base64.concat(51 * 31, "") + nextPacketTimecode + "" + timecode + "" + this.audioSampleRate);
											
											if (timecodeDiff <= 1)
											{
												pts = Math.round((((double)(nextPacketSampleCount*90000L)) / this.audioSampleRate));
												this.audioTimecode = nextPacketSampleCount;
											}
											else
											{
												this.audioTimecode = Math.round((timecode*this.audioSampleRate)/1000.0);
												if (debugAACTimecodes)
													System.out.println(JSON.insert("", 12 - -37) + this.audioTimecode);
											}
										}
										else
										{
											this.audioSampleRate = aacFrame.getSampleRate();
											this.audioTimecode = Math.round((timecode*this.audioSampleRate)/1000.0);
										}
	                            	}
	                            }

	                			// The first audio packet of a group sets the group holder's
	                			// timecode, pts, UTC time and codec info; the group itself carries
	                			// no packet.
	                			if (recordPacket)
	                			{
			                		sendStartMetadata(stream, timecode);
			                		
			                		if (audioGroupHolder == null)
			                		{
			                			audioGroupHolder = new DvrPacketHolder(null, 8, audioCodec, false, timecode, pts);
			                			audioGroupHolder.setCodecInfo(audioConfigInfo);
			                			audioGroupHolder.setUtcTimecode(amfPacket.getUtcTime());
			                		}
			                		
			                		DvrPacketHolder holder = new DvrPacketHolder(amfPacket, 8, audioCodec, isConfig, timecode, pts);
			                		holder.setCodecInfo(audioConfigInfo);
			                		holder.setUtcTimecode(amfPacket.getUtcTime());
			                		
			                		// Config holders are not added to the group, so they are not
			                		// written.
			                		if (!isConfig)
			                			audioGroupHolder.addHolder(holder);
			                		
			                		// With the default of 3, every third accepted non-config audio
			                		// packet hands the group on as one holder.
			                		if (audioGroupHolder.getPacketCount() >= audioGroupCount)
			                		{
			                			handleHolder(audioGroupHolder);
			                			audioGroupHolder = null;
			                		}
                				}
                			}
                		}
                		else if (packetType == 18 && (lastDataTimecode < 0 || timecode >= lastDataTimecode))
                		{
            				// Data packets must not go backwards in time; earlier ones are skipped
            				// silently and are not counted.
            				lastDataTimecode = timecode;
                			sendStartMetadata(stream, timecode);
	                		if (recordPacket)
	                		{
	                			if (!isConfig)
	                			{
		                			DvrPacketHolder holder = new DvrPacketHolder(amfPacket, 18, -1, isConfig, timecode, pts);
		                			holder.setKey(isKey);
		                			holder.setUtcTimecode(amfPacket.getUtcTime());
		                			handleHolder(holder);
	                			}
	                		}
                		}
                	}
                }
            }
        }
        catch (Exception e)
        {
            // Errors are logged with the stream context and never rethrown to the caller.
            WMSLoggerFactory.getLogger(loggerClass).error(JSON.insert("", 68 + 104) + getContextString() + "" , e);
        }
        
        // More than 10 consecutive drops of one type (the counts reset on each accepted packet)
        // zero both counters and reset the stream, which also clears pending holders.
        if (audioOutOfOrderCount > 10 || videoOutOfOrderCount > 10)
        {
        	WMSLoggerFactory.getLogger(loggerClass).warn(Base64.concat(1155 / 252, "") + getContextString() + Base64.concat(51 * 41, "") + audioOutOfOrderCount +"" + videoOutOfOrderCount + Base64.concat(53 * 15, ""));
			audioOutOfOrderCount = 0;
			videoOutOfOrderCount = 0;
			resetStream(stream);
        }
    }
    
	/**
	 * A packet type whose recording is switched off is ignored before any parsing.
	 */
	protected boolean shouldIgnorePacket(AMFPacket amfPacket, int packetType)
	{
       	if ((packetType == 8 && !canRecordAudio()))
    		return true;
   		else if (packetType == 9 && !canRecordVideo())
   			return true;
   		else if (packetType == 18 && !canRecordData())
   			return true;
   		
   		return false;
	}

	/**
	 * Runs once per reset. It prefers a captured metadata packet, otherwise asks the stream's
	 * provider, and marks itself done even when nothing was found, so it does not retry.
	 */
	private final void sendStartMetadata(IMediaStream stream, long baseTimecode)
	{
		if (!metaDataSent)
		{
			AMFPacket metaDataPacket = null;
			if (this.metaDataPacket != null)
				metaDataPacket = this.metaDataPacket;
			else
				metaDataPacket = fetchStartMetaDataPacket(stream, baseTimecode);
			
			if (metaDataPacket != null)
				sendOnMetadata(baseTimecode, metaDataPacket);
			
			metaDataSent = true;
		}
	}
	
	/**
	 * Returns null when the stream, its provider or the provider's answers are missing; only the
	 * first answer is used.
	 */
	private final AMFPacket fetchStartMetaDataPacket(IMediaStream stream, long baseTimecode)
	{
		if (stream == null)
			return null;
		
		IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
		if (metaDataProvider == null)
			return null;
		
		List<AMFPacket> answers = new ArrayList<AMFPacket>();
		metaDataProvider.onStreamStart(answers, baseTimecode);
		if (answers.size() <= 0)
			return null;
		
		return answers.get(0);
	}
	
	/**
	 * Places one holder, then replays the pending list when a boundary is reached. During replay
	 * each holder is decided with a pending count of 0. Holders that still ask to wait go to
	 * remainHolders, and each new boundary pushes them back in front to be replayed. After 10
	 * times the initial count of boundary restarts, replay stops: holders not yet replayed are
	 * discarded and a warning is logged.
	 */
	public void handleHolder(DvrPacketHolder holder)
	{
		try
		{
			HandlerHolderResult result = handleHolderInternal(holder, pendingHolders.size());
			if (result.shouldAddHolder)
				pendingHolders.add(holder);
			if (result.shouldFlush)
			{
				List<DvrPacketHolder> holders = new ArrayList<DvrPacketHolder>();
				holders.addAll(this.pendingHolders);
				this.pendingHolders.clear();
				
				List<DvrPacketHolder> remainHolders = new ArrayList<DvrPacketHolder>();
				
				int loopCount = 0;
				// Restart cap, e.g. 4 pending holders allow 40 restarts.
				int maxLoop = holders.size() * 10;
				
				while(holders.size() > 0)
				{
					DvrPacketHolder h = holders.remove(0);
					
					HandlerHolderResult r = handleHolderInternal(h, 0);
					
					if (r.shouldAddHolder)
						remainHolders.add(h);

					if (r.shouldFlush)
					{
						// Waiting holders go back in front in their original order, ahead of
						// holders not yet replayed.
						holders.addAll(0, remainHolders);
						remainHolders.clear();
						
						if (holders.size() > 0)
						{
							loopCount++;
							if (loopCount <= maxLoop)
								continue;

							remainHolders.clear();
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.concat(883 / 183, "") + getContextString() + JSON.insert("", 355 / 74));

							if (debugTossedHolders)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
								logger.warn(Base64.concat(16 - 14, "") + getContextString() + Base64.concat(45 - -26, ""));
								// Logs the holder being processed and the current pending list.
								DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", h);
								logger.warn(Base64.concat(35 * 13, ""));
								for(DvrPacketHolder sh : this.pendingHolders)
								{
									DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", sh);
								}
							}
							
							break;
						}
					}
				}
				
				// Holders still waiting after replay become the new pending list.
				this.pendingHolders.addAll(remainHolders);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.insert("", -37 - -21) + getContextString() + "" , e);
		}
	}
	
	/**
	 * Only codec 7 counts as valid video.
	 */
	public boolean isValidVideoCodec(int videoCodecId)
	{
		if (videoCodecId == 7)
			return true;
		return false;
	}

	/**
	 * Only codecs 10 and 2 count as valid audio.
	 */
	public boolean isValidAudioCodec(int audioCodecId)
	{
		if (audioCodecId == 10 || audioCodecId == 2)
			return true;
		
		return false;
	}
	
	/**
	 * Decides one holder's place. Before the first chunk it waits for codec ids. It rejects
	 * invalid codecs, closes a finished chunk, then applies the break rules for the codec mode. If
	 * the holder does not have to wait, it is written to the chunk, which is opened if needed.
	 */
	public HandlerHolderResult handleHolderInternal(DvrPacketHolder holder, int pendingHolderCount)
	{
		HandlerHolderResult result = new HandlerHolderResult();
    	WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);

		long timecode = holder.getPacketTimecode();
		long utcTimecode = holder.getUtcTimecode();
		// pts here starts from the millisecond timecode, not the holder's 90 kHz value.
		long pts = holder.getPacketTimecode();
		int packetType = holder.getType();
		int codecId = holder.getCodec();
		
		long timecodeOffset = 0;
		// Only video holders that carry a packet have a composition offset; audio group holders
		// carry none.
		if (packetType == 9 && holder.getPacket() != null)
			timecodeOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
		
		if (chunkBreakOnPTS)
			pts += timecodeOffset;
		
        // End time of the holder in milliseconds, used for audio duration sums.
        long maxTimecodeInMS = timecode + holder.getDuration();
        
        if (!chunkStarted)
        {
        	boolean finished = false;
        	// Data holders wait before the first chunk and do not count toward the codec wait.
        	if (packetType == 18)
        	{
        		finished = true;
        		result.shouldAddHolder = true;
        	}
        	else
        	{
		        if (firstTimecode == -1)
		        	firstTimecode = timecode;
		        
		        // Starts as soon as the codec ids for every recorded media type are known.
		        if (
		        		(canRecordAudio() && canRecordVideo() && videoCodecId != -1 && audioCodecId != -1) ||
		        		(canRecordAudio() && !canRecordVideo() && audioCodecId != -1) ||
		        		(!canRecordAudio() && canRecordVideo() && videoCodecId != -1)
		        	)
		        {
		        	chunkStarted = true;
		        	result.shouldAddHolder = true;
		        	result.shouldFlush = true;
		        	finished = true;
		        }
		        else if (pendingHolderCount <= maxSaveHolderSize && timecode - firstTimecode <= codecWaitTime)
		        {
		        	result.shouldAddHolder = true;
		        	finished = true;
		        }
		        else
		        {
		        	chunkStarted = true;
		        	result.shouldAddHolder = true;
		        	result.shouldFlush = true;
		        	finished = true;
		        }
        	}
        	
        	if (finished)
        	{
	        	// When the first chunk starts without usable video, the chunk type depends on the
	        	// audio codec; this is the only place chunkType changes.
	        	if (chunkStarted)
	        	{
	        		// audio-only chunk types when no video will be recorded
			        if (audioCodecId == 2 && (videoCodecId == -1 || !chunkWriter.canRecordVideo()))
				    {
				    	chunkType = 2;
				        return result;		        	
				    }
			        else if (audioCodecId == 10 && (videoCodecId == -1 || !chunkWriter.canRecordVideo()))
			        {
			        	chunkType = 3;
				        return result;		        	
			        }
			        else if (audioCodecId == 1 && (videoCodecId == -1 || !chunkWriter.canRecordVideo()))
			        {
			        	chunkType = 4;
				        return result;		        	
			        }
	        	}
	        	// Every pre-start path returns here with the holder queued; the caller's replay
	        	// processes it again once chunkStarted is true.
	        	return result;
        	}
        }
        
        if (packetType == 8)
        {
        	// Holders with invalid codecs return with both flags false and are dropped.
        	if (!isValidAudioCodec(codecId))
		    	return result;
        }
        else if (packetType == 9)
        {
        	if (!isValidVideoCodec(codecId))
        		return result;
        	else if (chunkType == 2)
        	{
            	// Video is refused with a warning once an audio-only chunk type 2 is set.
            	logger.warn(String.format(JSON.insert("", 615 / 136), Base64.concat(-11 - -50, ""), getContextString()));
            	return result;        		
        	}
        }

        // The first holder after a finished chunk ends it on the writer, if it was opened, with
        // the last audio end time, then clears all per-chunk state.
        if (chunkEndRequested || chunkReady)
        {
        	if (debug)
        		logger.info(String.format(Base64.concat(22 + 114, ""), 
        									Base64.concat(57 - -45, ""),
        									getContextString(), timecode, audioPacketTimecode));
            if (chunkEndRequested)
            	endChunk(timecode, chunkAudioEndTimecode);

            audioPacketTimecode = -1;
        	chunkAudioEndTimecode = -1;
            chunkKeyTimecode = -1;
            chunkStartTimecode = -1;
            chunkStartPts = -1;
            chunkStartUtcTimecode = -1;
            chunkBreakPending = false;
            chunkAudioCodecInfo = null;
            audioCodecInfoSent = false;
            chunkVideoCodecInfo = null;
            videoCodecInfoSent = false;
            chunkKeyCount = 0;
            chunkAudioCount = 0;
            chunkAudioDuration = 0;
            chunkReady = false;
            chunkEndRequested = false;
        }
        
        // The first holder placed in a chunk sets its start timecode, pts and UTC time.
        if (chunkStartTimecode == -1)
        {
        	chunkStartTimecode = timecode;
        	chunkStartPts = pts;
        }
        if (chunkStartUtcTimecode == -1)
        {
            chunkStartUtcTimecode = utcTimecode;
        }
            
		boolean finishChunk = false;
		// Both codec ids valid: video key frames mark breaks, and audio decides where the chunk
		// actually ends.
		if (isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId))
		{
	        // video and audio
	        boolean isFlushPending = false;
	        if (packetType == 9)
	        {
	        	// Any video holder restarts the audio-only count.
	        	chunkAudioCount = 0;
	        	
	        	// After a break is marked, all video waits for the next chunk; a further key frame
	        	// forces the flush.
	        	if (chunkBreakPending)
	        	{
	        		result.shouldAddHolder = true;
	        		isFlushPending = holder.isKey();
	        	}
	            else if (holder.isKey())
	            {
	            	boolean codecChanged = false;
	            	
	            	MediaCodecInfoVideo holderCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
	            	
	            	if (holderCodecInfo != null)
	            	{
	            		// A codec change is detected against the first codec info seen in the
	            		// chunk.
	            		if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(holderCodecInfo))
	            		{
	            			codecChanged = true;
	            		}
	            		
	            		if (chunkVideoCodecInfo == null)
	            			chunkVideoCodecInfo = holderCodecInfo;
	            	}
	            	
	            	if (resetPending)
	            	{
	            		codecChanged = true;
	            		resetPending = false;
	            	}
	            	
	            	chunkKeyCount++;
	                // Breaks only from the second key frame in a chunk on, e.g. start 0 ms,
	                // minimum 1500 ms, key at 1600 ms sets the break. The key frame itself waits
	                // to begin the next chunk.
	                if (
	                		chunkKeyCount > 1 && 
		                	(codecChanged || 
		                	 (chunkKeyCount > maxChunkKeyCount || 
		                	  timecode < chunkStartTimecode || 
		                	  pts - chunkStartTimecode > chunkMinDuration
		                	 )
		                	)
	                	)
	                {
	                	chunkKeyTimecode = timecode;
	                	chunkBreakPending = true;
	                	result.shouldAddHolder = true;
	                }
	            }
	        }
	        else if (packetType == 8)
	        {
	            // Adds the gap between this holder's end and the previous audio end; the first
	            // audio holder adds 0 and a negative gap counts as 47 ms.
	            chunkAudioCount++;
	        	long duration = 0;
	        	if (chunkAudioEndTimecode >= 0)
	        		duration = maxTimecodeInMS - chunkAudioEndTimecode;
	        	if (duration < 0)
            		duration = 47;
	        	chunkAudioDuration += duration;
	        	if (chunkAudioCodecInfo == null)
	        		chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
	        	chunkAudioEndTimecode = maxTimecodeInMS;
	            audioPacketTimecode = timecode;
	        }

	        // Ends the chunk after at least 100 audio holders with no video and the target
	        // duration reached. It also ends once a break is marked and either audio has passed
	        // the break key frame, too many holders are pending, or another key frame arrived.
	        if (
                (chunkAudioCount >= 100L && chunkAudioDuration >= chunkTargetDuration) ||
                (chunkBreakPending && (chunkAudioEndTimecode > chunkKeyTimecode || pendingHolderCount > maxSaveHolderSize || isFlushPending))
	            )
	        {
	        	finishChunk = true;
	        	// The audio holder that closes the chunk waits for the next one; the last video
	        	// holder was already held by the break.
	        	if (packetType == 8)
	        		result.shouldAddHolder = true;
	        }
		}
		else if (isValidVideoCodec(videoCodecId))
		{
			// Video only: each key frame that breaks the chunk becomes the first holder of the
			// next one, and other holders never cause a break.
			if (holder.isKey())
			{
            	boolean codecChanged = false;
        		MediaCodecInfoVideo holderCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
            	if (holderCodecInfo != null)
            	{
            		if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(holderCodecInfo))
            		{
            			codecChanged = true;
            		}
            		
            		if (chunkVideoCodecInfo == null)
            			chunkVideoCodecInfo = holderCodecInfo;
            	}
	        	
            	if (resetPending)
            	{
            		codecChanged = true;
            		resetPending = false;
            	}

            	chunkKeyCount++;
                // Unlike the audio-and-video case, the first key frame in a chunk can break as
                // well, and a large pending list forces a break.
                if (
                	codecChanged ||
                	pendingHolderCount > this.maxSaveHolderSize ||
                	(chunkKeyCount > maxChunkKeyCount 
                	 || timecode < chunkStartTimecode 
                	 || exceedsChunkMinimum(pts)
                	 )
                )
                {
                	chunkKeyTimecode = timecode;
                	chunkBreakPending = true;
                	finishChunk = true;
                	result.shouldAddHolder = true;
                }
			}
		}
		else
		{
            // No valid video codec: breaks come from a reset, a large pending list, a backward
            // timecode or passing the target duration.
            boolean codecChanged = false;
            if (resetPending)
            {
        		codecChanged = true;
            	resetPending = false;
            }
            
            if (codecChanged || pendingHolderCount > this.maxSaveHolderSize || timecode < chunkStartTimecode || exceedsChunkTarget(timecode))
            {
            	finishChunk = true;
            	result.shouldAddHolder = true;
            }
		}

        // A holder that does not have to wait is written; the chunk is opened lazily with the
        // start times recorded above.
        if (!result.shouldAddHolder)
        {
	        if (!chunkOpen)
	        {
	        	if (debug)
	        		logger.info(Base64.concat(191 / 47, "") + getContextString() + JSON.insert("", 1102 / 233) + chunkStartTimecode + Base64.concat(7 * 25, "") + chunkStartUtcTimecode);
	        	
	            startChunk(chunkStartTimecode, chunkStartUtcTimecode);
	            chunkOpen = true;
	        }
	        
        	// Codec info is passed to the writer once per chunk, as soon as it is known.
        	if (holder.getType() == 8 && this.chunkAudioCodecInfo == null)
        	{
        		this.chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
        	}
        	
        	if (this.chunkAudioCodecInfo != null && !audioCodecInfoSent)
        	{
        		chunkWriter.setCodecInfoAudio(this.chunkAudioCodecInfo);
        		audioCodecInfoSent = true;
        	}
        	if (this.chunkVideoCodecInfo != null && !videoCodecInfoSent)
        	{
        		chunkWriter.setCodecInfoVideo(this.chunkVideoCodecInfo);
        		videoCodecInfoSent = true;
        	}
        	
        	boolean recordable = true;
        	// Holders of a type the writer refuses are consumed without being written.
        	switch(holder.getType())
        	{
        	case 8:
        		if (!chunkWriter.canRecordAudio())
        			recordable = false;
        		break;
        	case 9:
        		if (!chunkWriter.canRecordVideo())
        			recordable = false;
        		break;
        	case 18:
        		if (!chunkWriter.canRecordData())
        			recordable = false;
        		break;
        	default:
        		break;
        	}

        	if (recordable)
        		addToChunk(holder);
        }
        // The writer is not told to end here; the next holder does it, so holders written before
        // the flush still land in this chunk.
        if (finishChunk)
        {
            if (chunkOpen)
            {
                chunkEndRequested = true;
                chunkOpen = false;
            }
            chunkReady = true;
            result.shouldFlush = true;
        }
        
        return result;
    }
    
    /**
     * Strictly greater, so exactly the minimum does not count.
     */
    private final boolean exceedsChunkMinimum(long timecode)
    {
    	return (timecode - chunkStartTimecode > chunkMinDuration);
    }

    private final boolean exceedsChunkTarget(long timecode)
    {
    	return (timecode - chunkStartTimecode > chunkTargetDuration);
    }
    
    /**
     * Marks metadata as sent and forwards the packet with the given timecode.
     */
    private final void sendOnMetadata(long timecode, AMFPacket amfPacket)
    {
		if (amfPacket != null)
		{
			metaDataSent = true;
			this.chunkWriter.sendOnMetadata(timecode, amfPacket);
		}
    }

    /**
     * Opens a chunk on the writer with the current chunk type and codec ids.
     */
    private final void startChunk(long timecode, long utcStartTimecode)
    {
    	chunkWriter.startChunk(chunkType, videoCodecId, audioCodecId, timecode, utcStartTimecode);
    }
    
    private final void endChunk(long timecode, long endChunkTimecode)
    {
    	chunkWriter.endChunk(timecode, endChunkTimecode);
    }
    
    private final void addToChunk(DvrPacketHolder holder)
    {
    	chunkWriter.addToChunk(holder);
    }
    
	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * Values of 1 or less hand on every accepted audio packet by itself.
	 */
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime()
	{
		return codecWaitTime;
	}

	/**
	 * Milliseconds.
	 */
	public void setWaitForCodecTime(int codecWaitTime)
	{
		this.codecWaitTime = codecWaitTime;
	}

	public int getChunkDurationMinimum()
	{
		return chunkMinDuration;
	}

	/**
	 * Compared with each packet's own getTimecode, in milliseconds.
	 */
	public void setPacketDurationMaximum(int packetMaximumDuration)
	{
		this.packetDurationMaximum = packetMaximumDuration;
	}

	public int getPacketDurationMaximum()
	{
		return this.packetDurationMaximum;
	}

	public void setChunkDurationMinimum(int chunkMinimumDuration)
	{
		this.chunkMinDuration = chunkMinimumDuration;
	}

	public int getChunkTargetDuration()
	{
		return chunkTargetDuration;
	}

	public void setChunkTargetDuration(int chunkTargetDuration)
	{
		this.chunkTargetDuration = chunkTargetDuration;
	}
	
	public void setChunkWriter(IDvrPacketWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes()
	{
		return this.debugAACTimecodes;
	}
	
	public void setDebugAACTimecodes(boolean enabled)
	{
		this.debugAACTimecodes = enabled;
	}
	
	public boolean isDebugRawPackets()
	{
		return this.debugRawPackets;
	}
	
	/**
	 * A limit of 0 logs every packet; the running count is not reset.
	 */
	public void setDebugRawPackets(boolean enable, int limit)
	{
		this.debugRawPackets = enable;
		this.debugRawPacketLimit = limit;
	}
	
	public boolean isDebugTossedHolders()
	{
		return this.debugTossedHolders;
	}
	
	public void setDebugTossedHolders(boolean enable)
	{
		this.debugTossedHolders = enable;
	}

	public int getMaxSaveHolderSize()
	{
		return this.maxSaveHolderSize;
	}
	
	public void setMaxSaveHolderSize(int value)
	{
		this.maxSaveHolderSize = value;
	}
	
	public boolean isDebugMP3Timecodes()
	{
		return this.debugMP3Timecodes;
	}
	
	public void setDebugMP3Timecodes(boolean value)
	{
		this.debugMP3Timecodes = value;
	}
	
	public int getMaxChunkKeyCount()
	{
		return this.maxChunkKeyCount;
	}
	
	public void setMaxChunkKeyCount(int value)
	{
		this.maxChunkKeyCount = value;
	}
	
	public boolean canRecordAudio()
	{
		return recordAudio;
	}

	public boolean canRecordVideo()
	{
		return recordVideo;
	}

	public boolean canRecordData()
	{
		return recordData;
	}
	
	public int getPacketSortTime()
	{
		return this.packetSortTime;
	}
	
	/**
	 * Values of 0 or less bypass sorting; packets already buffered remain in the sorter.
	 */
	public void setPacketSortTime(int millis)
	{
		this.packetSortTime = millis;
	}
	
	public boolean isChunkBreakOnPTS()
	{
		return this.chunkBreakOnPTS;
	}
	
	/**
	 * Affects only video break checks in handleHolderInternal.
	 */
	public void setChunkBreakOnPTS(boolean value)
	{
		this.chunkBreakOnPTS = value;
	}
	
	/**
	 * Joins application, instance and stream names with empty separators; any failure along the
	 * chain gives an empty key.
	 */
	private final String buildStreamKey(IMediaStream stream)
	{
		String streamKey = "";
		try
		{
			streamKey = stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
		}
		catch(Exception e) {}
		return streamKey;
	}
	
	/**
	 * Null is allowed; getContextString turns it into an empty string.
	 */
	public void setContextString(String value)
	{
		this.contextString = value;
	}
	
	private final String getContextString()
	{
		return this.contextString != null ? this.contextString : "";
	}
}
