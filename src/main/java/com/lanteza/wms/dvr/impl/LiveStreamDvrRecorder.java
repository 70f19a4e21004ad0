/*
 * Records a live stream into DVR chunks. Incoming packets go through internalHandlePacket to a
 * DvrPacketHandler, which gets this recorder as its chunk writer. Each chunk is built by
 * startChunk, which creates the pending audio, video and data holders, then addToChunk, which
 * fills them, then endChunk, which checks durations, passes the holders to dvrManager.storeChunks
 * and clears them. addToChunk uses the pending holders without null checks, so startChunk must run
 * before it. endChunk and resetStream change shared state under the base-class lock. Metadata goes
 * to dvrManager directly, and recording starts there if needed.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrChunkStorageInfo;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.LiveStreamDvrRecorderBase;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * The IDvrPacketWriter callbacks are implemented here, and applyHandlerSettings hands this object
 * to the packet handler as the writer for finished groups.
 */
public class LiveStreamDvrRecorder extends LiveStreamDvrRecorderBase implements IDvrPacketWriter {
	private static final Class<LiveStreamDvrRecorder> selfClass = LiveStreamDvrRecorder.class;
	private static boolean debugLogging = false;
	
	/**
	 * With 0, chunk storage is logged without limit; otherwise it is logged while storedChunkCount
	 * is at most this value.
	 */
	private int maxStoredChunks = 10;
	private int chunkDurationMinimum = 1500;				// minimum duration of each chunk
	private int packetDurationMaximum = 5000;				// maximum duration for any group/packet
	private int chunkTargetDuration = 2000;					// target chunk duration
	private int audioGroupCount = 3;
	private int waitForCodecTime = 8000;
	private int maxSaveHolderSize = 500;
	private int chunkMaxDuration = 60000;					// chunk durations above this are recalculated from the packets
	private int maxAvDrift = 500;							// maximum tolerable audio/video drift
	/**
	 * The limit is checked by withinAdjustLimit; 0 suppresses every adjustment warning.
	 */
	private int maxTimecodeAdjustments = 30;				// maximum a/v timecode adjustments to log, negative=unlimited
	private int timecodeAdjustmentCount = 0;				// current count of logged a/v timecode adjustments

	private boolean debugRawPackets = false;
	private boolean debugTossedHolders = false;
	private int debugRawPacketsLimit = 200;
	private int packetSortTime = 0;

	/**
	 * Replaced with a fresh instance by internalResetStream, so none of its buffered state
	 * survives a reset.
	 */
	private DvrPacketHandler packetHandler = new DvrPacketHandler();

	/**
	 * Only incremented when a stored chunk is logged, so it counts logged chunks; resetStream sets
	 * it back to 0.
	 */
	private int storedChunkCount = 0;
	/**
	 * Always this object; it is a field so that applyHandlerSettings can pass it to each new
	 * handler.
	 */
	private IDvrPacketWriter chunkWriter = this;

	/**
	 * Each pending holder exists only between startChunk and endChunk. endChunk and resetStream
	 * set them back to null.
	 */
	protected DvrPacketHolder pendingVideoPackets = null;
	protected DvrPacketHolder pendingAudioPackets = null;
	protected DvrPacketHolder pendingDataPackets = null;

	/**
	 * Cleared after the first endChunk, so codecs are logged once per recorder instance, not once
	 * per reset.
	 */
	private boolean codecLogPending = true;
	/**
	 * Created here, so the null checks in internalHandlePacket and sendOnMetadata only fail if the
	 * holder is never valid.
	 */
	private LicenseHolder licenseHolder = new LicenseHolder();
	private boolean chunkBreakOnPts = true;
	
	public LiveStreamDvrRecorder() throws LicensingException {
		
	}

	@Override
	public void init(String streamName, String recordingSession, IApplicationInstance appInstance, DvrRecorderItem recorderItem) {
		// Properties are read after super.init, which supplies getProperties. Each read uses the
		// field's current value as the default.
		super.init(streamName, recordingSession, appInstance, recorderItem);
		WMSProperties properties = getProperties();
		maxStoredChunks = properties.getPropertyInt(JSON.insert("",7-59),maxStoredChunks);
		packetSortTime = properties.getPropertyInt(JSON.insert("",38-(-45)),packetSortTime);
		chunkDurationMinimum = properties.getPropertyInt(Base64.concat(9*9,""),chunkDurationMinimum);
		packetDurationMaximum = properties.getPropertyInt(Base64.concat((-13-(-26)),""),packetDurationMaximum);
		chunkTargetDuration = properties.getPropertyInt(Base64.concat(43*43,""),chunkTargetDuration);
		waitForCodecTime = properties.getPropertyInt(Base64.concat((21*9),""),waitForCodecTime);
		maxSaveHolderSize = properties.getPropertyInt(JSON.insert("",127-104),maxSaveHolderSize);
		chunkMaxDuration = properties.getPropertyInt(JSON.insert("",118+93),chunkMaxDuration);
		maxAvDrift = properties.getPropertyInt(JSON.insert("",110-30),maxAvDrift);

		maxTimecodeAdjustments = properties.getPropertyInt(Base64.concat((27+12),""),maxTimecodeAdjustments);
		
		// The capability flags are base-class fields, and applyHandlerSettings passes them to the
		// handler.
		canRecordAudio = properties.getPropertyBoolean(JSON.insert("",(655/138)),canRecordAudio);
		canRecordVideo = properties.getPropertyBoolean(JSON.insert("",(37*23)),canRecordVideo);
		canRecordData = properties.getPropertyBoolean(JSON.insert("",32+112),canRecordData);
		

		// Initialisation continues after this error, so a recorder with neither audio nor video
		// still gets configured.
		if (!canRecordAudio && !canRecordVideo) {
			WMSLoggerFactory.getLogger(selfClass).error(String.format(JSON.insert("",53*35),getContextStr()));
		}
		
		String debugStreamName = properties.getPropertyStr(Base64.concat(27*45,""),null);
		
		debugRawPackets = properties.getPropertyBoolean(Base64.concat(71+95,""),debugRawPackets);
		// A debug stream name narrows raw-packet debugging to matching streams; without one,
		// raw-packet debugging applies to every stream.
		if (debugRawPackets && !StringUtils.isEmpty(debugStreamName)) {
			debugRawPackets = streamNameMatches(streamName,debugStreamName);
		}

		debugRawPacketsLimit = properties.getPropertyInt(Base64.concat((500/140),""),debugRawPacketsLimit);
		debugTossedHolders = properties.getPropertyBoolean(Base64.concat(50+116,""),debugTossedHolders);
		chunkBreakOnPts = properties.getPropertyBoolean(JSON.insert("",53*61),chunkBreakOnPts);
		
		chunkBreakOnPts = properties.getPropertyBoolean(Base64.concat(108+103,""),chunkBreakOnPts);
		audioGroupCount = properties.getPropertyInt(JSON.insert("",(6-(-22))),audioGroupCount);
		
		// Must run after every property read above, because it copies the field values into the
		// handler.
		applyHandlerSettings();
		
		WMSLogger logger = WMSLoggerFactory.getLogger(selfClass);
		if (packetSortTime > 0) {
			logger.info(JSON.insert("",(21*3))+getContextStr()+JSON.insert("",(-47-30))+packetSortTime+Base64.concat((167/34),""));
		}
		logger.info(Base64.concat((214/46),"")+getContextStr()+JSON.insert("",(74+106))+chunkTargetDuration+JSON.insert("",(-31-(-27))));
		logger.info(Base64.concat((102+93),"")+getContextStr()+Base64.concat(((-52)-48),"")+waitForCodecTime+Base64.concat((53*5),""));
		logger.info(Base64.concat(41-14,"")+getContextStr()+JSON.insert("",(40-(-40)))+canRecordAudio());
		logger.info(JSON.insert("",(31+123))+getContextStr()+JSON.insert("",(26+104))+canRecordVideo());
		logger.info(JSON.insert("",((-24)-(-15)))+getContextStr()+Base64.concat((98+108),"")+canRecordData());
	}
	
	/**
	 * Returns true for an empty pattern, for an exact match, or for a whole-string
	 * regular-expression match through String.matches. A malformed expression throws, and that is
	 * caught and returns false.
	 */
	private final boolean streamNameMatches(String sourceStreamName,String debugStreamName) {
		if (StringUtils.isEmpty(debugStreamName))
			return true;
		if (debugStreamName.equals(sourceStreamName))		// exact match
			return true;
		try {
			return sourceStreamName.matches(debugStreamName);
		}
		catch(Exception e) {
			// likely an invalid regular expression
		}
		return false;
	}
	
	/**
	 * Copies every recorder setting into the current handler. It is called from init and again
	 * from internalResetStream, because a new handler starts with its own defaults.
	 */
	private final void applyHandlerSettings() {
		packetHandler.setChunkWriter(chunkWriter);
		packetHandler.setAudioGroupCount(audioGroupCount);
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationMinimum(chunkDurationMinimum);
		packetHandler.setChunkTargetDuration(chunkTargetDuration);
		packetHandler.setPacketDurationMaximum(packetDurationMaximum);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPts);
		packetHandler.initCapabilities(canRecordAudio(),canRecordVideo(),canRecordData());
		packetHandler.setContextString(getContextStr());
		packetHandler.setDebugRawPackets(debugRawPackets,debugRawPacketsLimit);
		packetHandler.setDebugTossedHolders(debugTossedHolders);
		
	}
	
	/**
	 * Starts the handler on the given stream, then calls startStream with the base-class stream
	 * field, not with the argument.
	 */
	public void internalStartStream(IMediaStream stream) {
		WMSLoggerFactory.getLogger(selfClass).info(Base64.concat((43+40),"")+stream.getContextStr()+"");
		packetHandler.startStream(stream);
		startStream(super.stream);
	}
	
	/**
	 * Drops the old handler with its buffered packets. A new handler is configured from the
	 * current fields, and then the recorder's own pending state is cleared.
	 */
	public void internalResetStream(IMediaStream stream) {
		WMSLoggerFactory.getLogger(selfClass).info(Base64.concat((72+116),"")+stream.getContextStr()+"");
		packetHandler = new DvrPacketHandler();
		applyHandlerSettings();

		resetStream();
	}
	
	/**
	 * Clears the pending holders and the stored-chunk counter under the lock, so the clear does
	 * not interleave with endChunk. dvrManager is reset too when present.
	 */
	public void resetStream() {
		synchronized (lock) {
			pendingAudioPackets = null;
			pendingVideoPackets = null;
			pendingDataPackets = null;
			storedChunkCount = 0;
			
			if (dvrManager != null) {
				dvrManager.resetStream();
			}
		}
	}
	
	/**
	 * Packets are dropped silently while the license is not valid. Otherwise the recorder is
	 * touched with the current time, and the packet goes to the handler, which builds chunks
	 * through the writer callbacks.
	 */
	public void internalHandlePacket(IMediaStream stream,DvrAMFPacket dvrPacket) {
		if (licenseHolder == null || !licenseHolder.isValid()) {
			return;
		}

		long now = System.currentTimeMillis();
		touch(now);

		packetHandler.handlePacket(stream, dvrPacket);
	}

	@Override
	public void sendOnMetadata(long timecode, AMFPacket amfPacket) {
		if (licenseHolder == null || !licenseHolder.isValid()) {
			return;
		}
		
		long now = System.currentTimeMillis();		// same time for the touch and the stored metadata
		touch(now);
		
		if (debugLogging) {
			WMSLoggerFactory.getLogger(selfClass).info(Base64.concat((291/93),"")+timecode+Base64.concat((-6-(-4)),"")+amfPacket);
		}
		
		// The recorder is touched even when the metadata packet is null.
		if (amfPacket == null)
			return;
		
		synchronized(lock) {
			if (dvrManager != null) {
				// Metadata can start a recording when startup recording is enabled. It is stored
				// only while recording, with both its stream timecode and the wall-clock time.
				if (!isRecording() && shouldStartRecordingOnStartup()) {
					startRecording();
				}
	
				if (isRecording()) {
					dvrManager.storeOnMetadata(timecode, now, amfPacket);
				}
			}
		}
	}

	@Override
	public void startChunk(int chunkIndex, int videoCodec, int audioCodec, long streamTimecode,long streamTimecode90) {
		long now = System.currentTimeMillis();
		
		if (debugLogging) {
			WMSLoggerFactory.getLogger(selfClass).info(Base64.concat((69-20),"")+streamTimecode+JSON.insert("",(27*23))+recordingStreamName+JSON.insert("",742/161)+videoCodec+JSON.insert("",(4-29))+audioCodec);
		}
		
		if (pendingAudioPackets == null) {
			pendingAudioPackets = new DvrPacketHolder();
			pendingAudioPackets.setUtcTimecode(now);
			pendingAudioPackets.setType(8);
			pendingAudioPackets.setCodec(audioCodec);
		}
		if (pendingVideoPackets == null) {
			pendingVideoPackets = new DvrPacketHolder();
			pendingVideoPackets.setUtcTimecode(now);
			pendingVideoPackets.setType(9);
			pendingVideoPackets.setCodec(videoCodec);
		}
		
		if (pendingDataPackets == null) {
			pendingDataPackets = new DvrPacketHolder();
			pendingDataPackets.setUtcTimecode(now);
			// The data holder gets no codec, unlike the audio and video holders.
			pendingDataPackets.setType(18);
		}
	}
	
	/**
	 * Builds one log line for video and one for audio, using -1 as the codec when there is no
	 * holder. A codec string from the Cupertino utilities is used when available, otherwise a
	 * string built from the numeric id. Warnings follow for codec ids other than video 7 and audio
	 * 10 or 2, and for some codec-info values. At most one of the missing-audio and missing-video
	 * warnings is written.
	 */
	private final void logPendingCodecs(DvrPacketHolder audioPackets,DvrPacketHolder videoPackets) {
		int aCodec = -1;
		MediaCodecInfoAudio aInfo = null;
		int vCodec = -1;
		MediaCodecInfoVideo vInfo = null;
		
		if (audioPackets != null) {
			aCodec = audioPackets.getCodec();
			aInfo = (MediaCodecInfoAudio)audioPackets.getCodecInfo();
		}
		if (pendingVideoPackets != null) {
			vCodec = pendingVideoPackets.getCodec();
			vInfo = (MediaCodecInfoVideo)pendingVideoPackets.getCodecInfo();
		}

		WMSLogger logger = WMSLoggerFactory.getLogger(selfClass);
		String strBase = Base64.concat((12+66),"")+getContextStr()+"";
		
		String codecStr;
		String aStr;
		String vStr;
		
		String aInfoStr = "";
		if (aInfo != null) aInfoStr = JSON.insert("",(23*61))+aInfo.toString();
		
		String vInfoStr = "";
		if (vInfo != null) vInfoStr = JSON.insert("",(53*51))+vInfo.toString();
		
		if (vCodec == -1) {
			vStr = strBase+Base64.concat((3*39),"");
			vInfoStr = "";
		}
		else {
			String videoCodecs = null;
			// A codecs string is only built for video ids 7 and 12, and only with codec info
			// present; otherwise the numeric id is logged.
			if ((vCodec == 7 || vCodec == 12) && vInfo != null) {
				videoCodecs = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(vInfo, 1);
			}
			codecStr = videoCodecs;
			if (codecStr == null)
				codecStr = JSON.insert("",(35*29))+vCodec;
			
			vStr = strBase+""+codecStr+"";
		}
		
		String audioCodecs = null;
		if (aCodec == -1) {
			aStr = strBase+Base64.concat(((-58)-(-44)),"");
			aInfoStr = "";
		}
		else {
			if (aInfo != null) {
				audioCodecs = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(aInfo, 1);
			}
			codecStr = audioCodecs;
			if (codecStr == null)
				codecStr = Base64.concat(((-46)-63),"")+aCodec;
			aStr = strBase+""+codecStr+"";
		}
		
		// log the detected codecs
		if (vCodec == 7)
			logger.info(vStr+JSON.insert("",(503/72))+vInfoStr);
		else
			logger.info(vStr);

		if (aCodec == 10)
			logger.info(aStr+Base64.concat(((-22)-(-49)),"")+aInfoStr);
		else if (aCodec == 2)
			logger.info(aStr+Base64.concat((146/46),"")+aInfoStr);
		else
			logger.info(aStr);
		
		if (aCodec == 2 && aInfo != null && aInfo.getAudioObjectType() != 34)
			logger.warn(aStr+Base64.concat((384/80),""));
		if (aCodec == 10 && aInfo != null) {
			// AAC-style audio (id 10) is flagged when it has more than 2 channels or a sample rate
			// above 48000 Hz.
			if (aInfo.getAudioChannels() > 2 || aInfo.getAudioSampleFrequency() > 48000)
				logger.warn(aStr+JSON.insert("",((-3)-51))+aInfoStr);
		}
		if (vCodec == 7 && vInfo != null) {
			if (vInfo.getVideoProfile() > 77 || vInfo.getVideoLevel() > 31)
				logger.warn(vStr+Base64.concat(((-64)-1),"")+vInfoStr);
		}
		if (vCodec != -1 && vCodec != 7)
			logger.warn(vStr+Base64.concat((22-11),"")+vInfoStr);
		if (aCodec != -1 && (aCodec != 10 && aCodec != 2))
			logger.warn(aStr+Base64.concat((70+118),"")+aInfoStr);

		if (aCodec == -1)
			logger.warn(aStr+Base64.concat((1-45),""));
		else if (vCodec == -1)
			logger.warn(vStr+JSON.insert("",(2-(-53))));
	}

	@Override
	public void endChunk(long streamTimecode,long interpTimecode90) {
		if (codecLogPending) {
			logPendingCodecs(pendingAudioPackets,pendingVideoPackets);
			codecLogPending = false;
		}
		
		// Computed before the lock from the audio holder's start plus its duration; aNext is the
		// audio end time compared against streamTimecode.
		long aNext = getEndTimecode(interpTimecode90,pendingAudioPackets);

		synchronized (lock) {
			DvrPacketHolder audioPackets = null;
			int aDuration = -1;
			DvrPacketHolder videoPackets = null;
			int vDuration = -1;
			DvrPacketHolder dataPackets = null;

			int dDuration = -1;

			boolean hasVideo = pendingVideoPackets != null && pendingVideoPackets.getPacketCount() > 0;
			boolean hasAudio = pendingAudioPackets != null && pendingAudioPackets.getPacketCount() > 0;
			boolean hasData = pendingDataPackets != null && pendingDataPackets.getPacketCount() > 0;

			if (dvrManager != null) {
				if (hasVideo) {
					videoPackets = pendingVideoPackets;
					vDuration = (int)(streamTimecode-pendingVideoPackets.getPacketTimecode());
					
					// make a more strict check for overboundary video
					boolean needsRanging = false;
					// For example, streamTimecode 12000 with a video start of 10000 gives
					// vDuration 2000. An audio end of 12600 then differs by 600, which is more
					// than the default maxAvDrift of 500, so video is re-ranged.
					if (streamTimecode < 0 || vDuration <= 0) {
						needsRanging = true;
					}
					else if (vDuration > chunkMaxDuration) {
						needsRanging = true;					// video exceeds the chunk max duration
					}
					else if (hasAudio && aNext < 0) {
						needsRanging = true;					// has audio but invalid aNext
					}
					else if (hasAudio && Math.abs(aNext-streamTimecode) > maxAvDrift) {
						needsRanging = true;
					}
					
					if (needsRanging) {
						int oldDuration = vDuration;
						vDuration = adjustTimecode(pendingVideoPackets, vDuration);
						if (vDuration != oldDuration && withinAdjustLimit()) {
							timecodeAdjustmentCount++;
							WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.concat((25*43),""),(Base64.concat((83+66),"")),getContextStr(),oldDuration,vDuration));
						}
					}
				}
		
				// Audio uses the same checks as video, with the roles reversed: its own end time
				// and duration, and the video timecode as the other stream.
				if (hasAudio) {
					audioPackets = pendingAudioPackets;
					aDuration = (int)(aNext-pendingAudioPackets.getPacketTimecode());
					
					// make a more strict check for overboundary audio
					boolean needsRanging = false;
					if (aNext < 0 || aDuration <= 0) {
						needsRanging = true;
					}
					else if (aDuration > chunkMaxDuration) {
						needsRanging = true;					// audio exceeds the chunk max duration
					}
					else if (hasVideo && streamTimecode < 0) {
						needsRanging = true;					// has video but invalid video timecode
					}
					else if (hasVideo && Math.abs(aNext-streamTimecode) > maxAvDrift) {
						needsRanging = true;
					}
					
					if (needsRanging) {
						int oldDuration = aDuration;
						aDuration = adjustTimecode(pendingAudioPackets, aDuration);
						if (aDuration != oldDuration && withinAdjustLimit()) {
							timecodeAdjustmentCount++;
							WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.concat((76-22),""),(JSON.insert("",(34-(-36)))),getContextStr(),oldDuration,aDuration));
						}
					}
				}

				if (hasData) {
					dataPackets = pendingDataPackets;
					
					// Data has no timing of its own. It borrows the video duration, or the audio
					// duration if there is no video, and stays -1 when there is neither.
					if (hasVideo)
						dDuration = vDuration;
					else if (hasAudio)
						dDuration = aDuration;
				}
				
				// Chunks built while not recording, or while paused, are discarded; the pending
				// holders are still cleared below.
				if (isRecording() && !isRecordingPaused()) {
					DvrChunkStorageInfo chunkInfo = dvrManager.storeChunks(vDuration,videoPackets,aDuration,audioPackets,dDuration,dataPackets);
					
					// A negative index means the manager did not store the chunk, and only the
					// packet counts and durations are logged.
					if (chunkInfo.index < 0) {
						WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.concat((31-29),""),
								(JSON.insert("",(25*7))),
								getContextStr(),
								(audioPackets == null ? 0 : audioPackets.getPacketCount()),
								(videoPackets == null ? 0 : videoPackets.getPacketCount()),
								(dataPackets == null ? 0 : dataPackets.getPacketCount()),
								aDuration,vDuration,dDuration));
					}
					else {
						// Once storedChunkCount passes the limit it stops growing, so logging
						// stays off until resetStream clears the counter.
						if (maxStoredChunks == 0 || storedChunkCount <= maxStoredChunks) {				
							storedChunkCount++;
					
							WMSLoggerFactory.getLogger(selfClass).info(String.format((JSON.insert("",(20+28))),
									(JSON.insert("",(704/220))),
									getContextStr(),
									chunkInfo.index,
									(audioPackets == null ? 0 : audioPackets.getPacketCount()),
									(videoPackets == null ? 0 : videoPackets.getPacketCount()),
									(dataPackets == null ? 0 : dataPackets.getPacketCount()),
									aDuration,vDuration,dDuration,
									chunkInfo.aDvrStartTime,
									chunkInfo.vDvrStartTime,
									chunkInfo.dDvrStartTime,
									chunkInfo.aPacketTime,
									chunkInfo.vPacketTime,
									chunkInfo.dPacketTime));
						}
					}
				}
			}
			
			// Runs whether or not dvrManager exists, so the next startChunk always begins with new
			// holders.
			pendingAudioPackets = null;
			pendingVideoPackets = null;
			pendingDataPackets = null;
		}
	}
	
	/**
	 * A negative limit means the warnings are unlimited; otherwise warnings stop once
	 * timecodeAdjustmentCount reaches the limit.
	 */
	private final boolean withinAdjustLimit() {
		return maxTimecodeAdjustments < 0 || timecodeAdjustmentCount < maxTimecodeAdjustments;
	}
	
	// use the summed packet durations unless they are within 50ms of the given duration
	private final int adjustTimecode(DvrPacketHolder packetHolder,int oldDuration) {
		// For example, a computed duration of 2000 with a packet sum of 2030 keeps 2000, while a
		// sum of 2100 returns 2100.
		int sumDuration = sumDuration(packetHolder);
		if (Math.abs(oldDuration-sumDuration) <= 50) {
			sumDuration = oldDuration;
		}
		return sumDuration;
	}
	
	/**
	 * Recursively adds leaf durations through nested groups. For example, a group of leaves
	 * lasting 20, 21 and 22 gives 63.
	 */
	private final int sumDuration(DvrPacketHolder packetHolder) {
		int duration = 0;
		if (packetHolder.isGroup()) {
			List<DvrPacketHolder> holders = (List<DvrPacketHolder>)(List)packetHolder.getHolders();
			for(DvrPacketHolder holder : holders) {
				duration += sumDuration(holder);
			}
		}
		else {
			duration += packetHolder.getDuration();
		}
		return duration;
	}
	
	@Override
	public void addToChunk(DvrPacketHolder packetHolder) {
		// The first packet with a non-zero timecode sets a holder's start time, because -1 marks
		// an unset start. A packet timecode of 0 never sets the start.
		long packetTime = packetHolder.getPacketTimecode();
		long packetTime90 = packetHolder.getPacketTimecode90();
		long saveTime = -1;
		
		if (packetHolder.getType() == 8) {			
			if (pendingAudioPackets.getCodecInfo() == null) {
				pendingAudioPackets.setCodecInfo(packetHolder.getCodecInfo());
			}
			if (pendingAudioPackets.getCodec() == -1) {
				pendingAudioPackets.setCodec(packetHolder.getCodec());
			}
			if (pendingAudioPackets.getPacketTimecode() == -1 && packetTime != 0) {
				pendingAudioPackets.setPacketTimecode(packetTime);
			}
			if (pendingAudioPackets.getPacketTimecode90() == -1 && packetTime90 != 0) {
				pendingAudioPackets.setPacketTimecode90(packetTime90);
				
				// Corrects the audio start from the 90 kHz timecode only when the two disagree by
				// more than one millisecond's worth of ticks and the rounded result is within 3
				// ms. For example, packetTime 1000 with packetTime90 90200 differs by 200 ticks,
				// rounds to 1002, is within 3 ms, and 1002 is used.
				if (Math.abs((packetTime*90)-packetTime90) > 90) {
					saveTime = Math.round((double)packetTime90/90.0);			// try to match the time to timecode
					if (Math.abs(packetTime-saveTime) <= 3) {
						pendingAudioPackets.setPacketTimecode(saveTime);
						packetHolder.setPacketTimecode(saveTime);
					}
					else {
						saveTime = -1;
					}
				}
			}
		
			appendHolder(packetHolder,pendingAudioPackets);
			
			// The saved start is applied again so that it is the holder's final start time,
			// whatever appendHolder leaves there.
			if (saveTime != -1) {						// reapply the pts90-based timecode after appending
				pendingAudioPackets.setPacketTimecode(saveTime);
			}
		}
		else if (packetHolder.getType() == 9) {
			if (pendingVideoPackets.getPacketTimecode() == -1 && packetTime != 0) {
				pendingVideoPackets.setPacketTimecode(packetTime);
			}
			if (pendingVideoPackets.getPacketTimecode90() == -1 && packetTime90 != 0) {
				pendingVideoPackets.setPacketTimecode90(packetTime90);
			}
			
			// Video codec-config packets are not stored as media. They always replace the holder's
			// codec info and fill its codec only if still unset.
			if (packetHolder.isCodecConfig()) {
				IMediaCodecInfo codecInfo = packetHolder.getCodecInfo();
				pendingVideoPackets.setCodecInfo(codecInfo);
				if (pendingVideoPackets.getCodec() == -1) {
					pendingVideoPackets.setCodec(packetHolder.getCodec());
				}
			}
			else {
				appendHolder(packetHolder,pendingVideoPackets);
			}
		}
		else if (packetHolder.getType() == 18) {
			// Data is kept only if it is no earlier than the start of a pending audio or video
			// holder that has a start time. For example, with audio starting at 5000 and no video
			// start, data at 4990 is dropped.
			boolean acceptData = false;
			
			if (pendingAudioPackets != null && pendingAudioPackets.getPacketTimecode() >= 0 && packetTime >= pendingAudioPackets.getPacketTimecode()) {
				acceptData = true;
			}
			if (pendingVideoPackets != null && pendingVideoPackets.getPacketTimecode() >= 0 && packetTime >= pendingVideoPackets.getPacketTimecode()) {
				acceptData = true;
			}

			if (acceptData) {
				if (pendingDataPackets.getPacketTimecode() == -1 && packetTime != 0) {
					pendingDataPackets.setPacketTimecode(packetTime);
				}
				if (pendingDataPackets.getPacketTimecode90() == -1 && packetTime90 != 0) {
					pendingDataPackets.setPacketTimecode90(packetTime90);
				}
				
				appendHolder(packetHolder,pendingDataPackets);
			}
		}
	}

	/**
	 * Flattens one level: the children of a group are added one by one, and a leaf is added as
	 * itself. A group whose child list is null adds nothing.
	 */
	private final void appendHolder(DvrPacketHolder fromHolder,DvrPacketHolder toHolder) {
		if (fromHolder.isGroup()) {
			List<DvrPacketHolder> holders = (List<DvrPacketHolder>)(List)fromHolder.getHolders();
			if (holders != null) {
				Iterator<DvrPacketHolder> holderIterator = holders.iterator();
				while(holderIterator.hasNext()) {
					DvrPacketHolder holder = holderIterator.next();
					toHolder.addHolder(holder);
				}
			}
		}
		else {
			toHolder.addHolder(fromHolder);
		}
	}
	
	/**
	 * Codec info that arrives while no chunk is open is not stored, but the recorder is still
	 * touched.
	 */
	@Override
	public void setCodecInfoAudio(MediaCodecInfoAudio info) {
		touch(System.currentTimeMillis());
		if (pendingAudioPackets != null) pendingAudioPackets.setCodecInfo(info);
	}

	@Override
	public void setCodecInfoVideo(MediaCodecInfoVideo info) {
		touch(System.currentTimeMillis());
		if (pendingVideoPackets != null) pendingVideoPackets.setCodecInfo(info);
	}
	
	/**
	 * Returns the holder's start timecode plus its duration; the streamTime argument is not used.
	 */
	private final long getEndTimecode(long streamTime,DvrPacketHolder packetHolder) {
		return (packetHolder.getPacketTimecode()+packetHolder.getDuration());
	}

	public LicenseHolder getLicenseHolder() {
		return licenseHolder;
	}
}
