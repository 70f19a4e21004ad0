/*
 * Records a live stream into a QuickTime-style file, taking a batch of audio, video and data
 * packets with their timecodes on each writePackets call. The batch is interleaved into one packet
 * list, and each payload is appended to the output file through per-track objects held by a shared
 * QTWriterContext, while a side tmp file holds other track output. A metadata update starts a
 * recording: it clears the tmp file, loads the existing file for append or versions or deletes it,
 * and writes a new file header. The first usable batch of each kind configures that track's codec
 * once. When the broadcast completes, the writer flushes, writes the moov, deletes the tmp file
 * and notifies the application instance. setParent must run before writePackets, because
 * mediaStream is used without a null check.
 */
package com.lanteza.wms.mediawriter.h264;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.MediaUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigAAC;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigH264;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigMP3;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigSpeex;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigData;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * Frames are added to the mdat as they come in
 * when writing is complete the moov is glued to the end of the mdat in the final file
 */

public class MediaWriterH264 implements IMediaWriter
{
	/**
	 * Defaults used until the stream properties or the setters change them; by default data
	 * packets are kept but onMetaData packets are dropped.
	 */
	public static final boolean					DEFAULT_RECORDONMETADATA	= false;
	public static final boolean					DEFAULT_RECORDDATA			= true;

	private IMediaStream mediaStream 			= null;

	private MediaWriterItem mediaWriterItem 	= null;

	/**
	 * Filled by putMetaData and handed out by getExtraMetadata; replacing it with setExtraMetadata
	 * redirects later puts to the new map.
	 */
	private Map extraMetadata 					= new HashMap();
	/**
	 * When true, an existing output file is renamed with FileUtils.versionFile rather than deleted
	 * at the start of a recording.
	 */
	private boolean versionFile 				= false;

	/**
	 * Each flag is cleared once a batch of that kind has configured its track, so codec setup runs
	 * at most once per writer; a metadata update does not set them again.
	 */
	private boolean audioConfigPending 			= true;
	private boolean videoConfigPending 			= true;
	private boolean dataConfigPending 			= true;

	/**
	 * These force the first written audio and the first written video packet to timecode 0,
	 * whatever their offset from the base time.
	 */
	private boolean audioFirstPacket			= true;
	private boolean videoFirstPacket			= true;

	/**
	 * True until the data track's time-coordinate packet has been written ahead of the first data
	 * packet.
	 */
	private boolean onCuePointPending			= true;

	/**
	 * Codec ids read from the first packet of a batch; they stay -1 until such a packet is seen.
	 */
	private int audioCodecType 					= -1;
	private int videoCodecType 					= -1;

	/**
	 * Number of leading tag bytes stripped from each payload before writing: audio becomes 2 for
	 * AAC and video becomes 5 for H.264; otherwise they stay 1.
	 */
	private int videoHeaderLength 				= 1;
	private int audioHeaderLength 				= 1;
	private int dataHeaderLength 				= 1;

	/**
	 * Owns the audio, video and data tracks, the output path and the tmp file handle used by
	 * QTWriterUtils.
	 */
	private QTWriterContext context 			= new QTWriterContext();

	private QTWriterContextTrack audioTrack		= null;
	private QTWriterContextTrack videoTrack		= null;
	private QTWriterContextTrack dataTrack		= null;

	/**
	 * Passed to FLVUtils.interleavePackets on every call, so interleaving state carries over from
	 * one batch to the next.
	 */
	private long[] interleaveState 				= new long[3];

	/**
	 * Warn-once switches, so an unsupported codec is logged a single time rather than for every
	 * packet.
	 */
	private boolean warnAudioCodec 				= true;
	private boolean warnVideoCodec 				= true;

	/**
	 * With waitForVideoKeyFrame set, video is dropped until the first key frame, and
	 * pendingKeyFrameSkip also drops audio until that frame arrives.
	 */
	private boolean waitForVideoKeyFrame 		= false;
	private boolean pendingKeyFrameSkip			= false;
	private boolean keyFrameSeen				= false;

	/**
	 * Absolute timecode of the first written packet, subtracted from all later ones; a first
	 * packet at 5000 ms turns a later 5040 ms into 40.
	 */
	private long timeOffset 					= 0;
	private boolean baseTimeSet					= false;

	private double durationScale 				= 0.0;
	/**
	 * Highest relative timecode written so far, in milliseconds, across all three tracks.
	 */
	private long duration 						= 0;

	private boolean debugLogging 				= false;

	/**
	 * Duration of the existing file when appending, added to cue point timecodes so that they
	 * continue after the old content.
	 */
	private long appendDurationMillis 			= 0;

	private boolean recordData 					= DEFAULT_RECORDDATA;
	private boolean recordOnMetaData 			= DEFAULT_RECORDONMETADATA;

	/**
	 * Makes the write-complete notification fire once per recording; a metadata update sets it
	 * again.
	 */
	protected boolean notifyWriteComplete 		= true;

	/**
	 * True until the stream properties have been read, which happens on the first
	 * writePacketsInternal call.
	 */
	private boolean propertiesLoaded 			= true;

	public MediaWriterH264()
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.concat(27 * 51, ""));
	}

	public void setMediaWriterItem(MediaWriterItem mediaWriterItem)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(com.lanteza.util.JSON.insert("", 101 - 2) + getLogClientId() + com.lanteza.util.JSON.insert("", -14 - -21) + mediaWriterItem);
		this.mediaWriterItem = mediaWriterItem;
	}

	public void setParent(IMediaStream mediaStream)
	{
		this.mediaStream = mediaStream;
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(com.lanteza.util.JSON.insert("", 57 * 47) + getLogClientId() + com.lanteza.util.JSON.insert("", -60 - 62) + mediaStream);
	}

	/**
	 * Empties every list after writing, so the caller's lists can be refilled for the next batch;
	 * extraList alone may be null.
	 */
	public void writePackets(List audioList, List videoList, List dataList, List audioTimecodeList, List videoTimecodeList, List dataTimecodeList, List extraList, boolean isMetadataUpdate, boolean isBroadcastComplete)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(com.lanteza.util.JSON.insert("", 15 * 43) + getLogClientId() + com.lanteza.util.Base64.concat(-45 - -60, "") + isMetadataUpdate + com.lanteza.util.Base64.concat(23 * 9, "") + isMetadataUpdate);
		writePacketsInternal(audioList, videoList, dataList, audioTimecodeList, videoTimecodeList, dataTimecodeList, extraList, isMetadataUpdate, isBroadcastComplete);
		audioList.clear();
		videoList.clear();
		dataList.clear();
		audioTimecodeList.clear();
		videoTimecodeList.clear();
		dataTimecodeList.clear();
		if(extraList!=null)
			extraList.clear();
	}
	
	/**
	 * Returns the client id as text when both the stream and its client exist, and a fixed
	 * placeholder otherwise.
	 */
	private final String getLogClientId()
	{
		String clientId = Base64.concat(53 + 98, "");
		if (mediaStream != null)
		{
			IClient client = mediaStream.getClient();
			if (client != null)
			{
				clientId = client.getClientId() + "";
			}
		}
		return clientId;
	}

	/**
	 * Runs in a fixed order: reset the files on a metadata update, configure codecs from the
	 * batch, write every interleaved packet, then finish the file if the broadcast is complete.
	 */
	public void writePacketsInternal(List<ByteBuffer> audioList, List<ByteBuffer> videoList, List<ByteBuffer> dataList, List<Long> audioTimecodeList, List<Long> videoTimecodeList, List<Long> dataTimecodeList, List extraList, boolean isMetadataUpdate, boolean isBroadcastComplete)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(com.lanteza.util.JSON.insert("", 53 * 59) + getLogClientId() + com.lanteza.util.JSON.insert("", -64 - -47) + isMetadataUpdate + com.lanteza.util.JSON.insert("", 61*51) + isMetadataUpdate + com.lanteza.util.JSON.insert("", 7 * 33) + mediaStream.isAppend());
		WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(com.lanteza.util.Base64.concat(6 - -30, "") + isMetadataUpdate + com.lanteza.util.Base64.concat(326 / 81, "") + isBroadcastComplete
		+ com.lanteza.util.Base64.concat(1341 / 222, "") + audioList.size() + com.lanteza.util.JSON.insert("", 41 * 47) + videoList.size() + com.lanteza.util.Base64.concat(56 - 15, "") + dataList.size());

		// Get the file we are writing to
		File outFile = mediaStream.getStreamFileForWrite();

		// Create the tmp file
		File tmpFile = new File(outFile.getAbsolutePath() + com.lanteza.util.JSON.insert("", 30 - 7));

		// The properties are read only once, so later changes to them do not affect this writer.
		if (propertiesLoaded)
		{
			if (mediaStream != null)
			{
				WMSProperties props = mediaStream.getProperties();
				recordData = props.getPropertyBoolean(com.lanteza.util.JSON.insert("", 24 + 49), recordData);
				recordOnMetaData = props.getPropertyBoolean(Base64.concat(32 + 122, ""), recordOnMetaData);
			}
			propertiesLoaded = false;
		}

		boolean appending = false;

		if (isMetadataUpdate)
		{
			WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(com.lanteza.util.JSON.insert("", 208 / 32) + outFile.getAbsolutePath() + com.lanteza.util.Base64.concat(-44 - -54, "") + tmpFile.getAbsolutePath());
			// Starts from versionFile but is forced to true if loading for append fails, so the
			// old file is then kept under a version name instead of being deleted.
			boolean versionIt = versionFile;
			appending = mediaStream.isAppend();

			notifyWriteComplete = true;						// reset the onWriteComplete notification

			// set the output path on the writer context
			context.setOutPath(outFile.getAbsolutePath());

			// always delete tmp file
			if (tmpFile.exists())
			{
				if (debugLogging)
					WMSLoggerFactory.getLogger(null).info(com.lanteza.util.JSON.insert("", 65 + 58) + getLogClientId() + com.lanteza.util.JSON.insert("", 948 / 161));
				try
				{
					tmpFile.delete();
				}
				catch (Exception e)
				{
				}
			}

			// use the existing output file if we are appending, otherwise
			// check to see if we need to create a new versioned file
			if (outFile.exists())
			{
				// loadForAppend reads the existing file into the context. If either file cannot be
				// opened, appending stays true without that load.
				if (appending)
				{
					// Be sure to load the appending file information
					RandomAccessFile raf = null;
					RandomAccessFile rafTmp = null;
					try
					{
						raf = new WowzaRandomAccessFile(outFile, com.lanteza.util.Base64.concat(-60 - 43, ""));
					}
					catch (Exception e)
					{
					}
					if (raf != null)
					{
						try
						{
							rafTmp = new WowzaRandomAccessFile(tmpFile, com.lanteza.util.JSON.insert("", 37 * 9));
						}
						catch (Exception e)
						{
						}
						if (rafTmp != null)
						{
							if (!QTWriterUtils.loadForAppend(raf, rafTmp, context))
							{
								appending = false;
								versionIt = true;
							}
							appendDurationMillis = context.getAppendDurationMillis();
						}
					}
					// Each close has its own try, so a failure closing one file does not leave the
					// other open.
					try
					{
						if (rafTmp != null)
							rafTmp.close();
						rafTmp = null;
					}
					catch (Exception e)
					{
					}
					try
					{
						if (raf != null)
							raf.close();
						raf = null;
					}
					catch (Exception e)
					{
					}
					raf = null;
				}
				if (!appending)
				{
					if (versionIt)
						FileUtils.versionFile(outFile);
					else
					{
						try
						{
							outFile.delete();
						}
						catch (Exception e)
						{
						}
					}
				}
			}
			else
				appending = false;
		}

		// update the write pending attributes if we have a valid buffer
		if (audioConfigPending && audioList.size() > 0)
		{
			// The whole batch is scanned for an AAC sequence header, second byte 0, so that it
			// reaches the codec setup even when it is not the first packet.
			int numAudioPackets = audioList.size();
			AMFPacket extraAudioPacket = null;
			for (int i = 0; i < numAudioPackets; i++)
			{
				ByteBuffer audioBuffer = audioList.get(i);
				if (audioBuffer.limit() < 2)
					continue;
				byte firstByte = audioBuffer.get(0);
				byte secondByte = audioBuffer.get(1);
				int audioCodecType = FLVUtils.getAudioCodec(firstByte);

				// AAC sequence header
				boolean isConfigPacket = (audioCodecType == 10 && secondByte == 0);
				if (isConfigPacket)
				{
					extraAudioPacket = new AMFPacket();
					extraAudioPacket.setType(8);
					extraAudioPacket.setTimecode(0L);
					extraAudioPacket.setAbsTimecode(0L);

					extraAudioPacket.setDataBuffer(audioBuffer);
					break;
				}
			}

			// The codec is taken from the first packet of the batch. For example, first byte 0xAF
			// shifted right 4 and masked gives 10, which is AAC. An empty first buffer leaves the
			// config pending for the next call.
			long timecode = audioTimecodeList.get(0);
			ByteBuffer bytes = audioList.get(0);
			if (bytes.limit() > 0)
			{
				audioCodecType = ((bytes.get(0) >> 4) & 0x0f);
				String codecName = MediaUtils.audioCodecTypeToString(audioCodecType);
				WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(com.lanteza.util.JSON.insert("", 41 * 21) + timecode + com.lanteza.util.Base64.concat(75 + 119, "") + Integer.toHexString(audioCodecType) + com.lanteza.util.Base64.concat(53 * 3, "") + codecName + com.lanteza.util.Base64.concat(19 * 13, "") + audioHeaderLength);
				if (audioCodecType == 10)			// AAC
				{
					audioHeaderLength = 2;
					if (audioTrack == null)
						audioTrack = context.getAudioTrack();
					QTWriterCodecConfigAAC.extractAACCodecInfoFromStream(mediaStream, audioTrack, timecode, extraAudioPacket);
				}
				else if (audioCodecType == 2)		// MP3
				{
					// array() returns the whole backing array of the buffer, not just the region
					// between position and limit.
					byte[] inData = audioList.get(0).array();
					if (audioTrack == null)
						audioTrack = context.getAudioTrack();
					QTWriterCodecConfigMP3.extractMP3CodecInfoFromPacket(inData, audioTrack);
				}
				else if (audioCodecType == 11)		// Speex
				{
					byte[] inData = audioList.get(0).array();
					if (audioTrack == null)
						audioTrack = context.getAudioTrack();
					QTWriterCodecConfigSpeex.extractSpeexCodecInfoFromPacket(inData, audioTrack);
				}
				else if (warnAudioCodec)
				{
					WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(com.lanteza.util.JSON.insert("", 1583 / 230) + codecName);
					warnAudioCodec = false;
				}
				audioConfigPending = false;
			}
		}

		if (videoConfigPending && videoList.size() > 0)
		{
			// Same scan as for audio: the first H.264 or H.265 packet whose second byte is 0
			// becomes the sequence header passed to codec setup.
			int numVideoPackets = videoList.size();
			AMFPacket extraVideoPacket = null;
			for (int i = 0; i < numVideoPackets; i++)
			{
				ByteBuffer videoBuffer = videoList.get(i);
				if (videoBuffer.limit() < 2)
					continue;
				byte firstByte = videoBuffer.get(0);
				byte secondByte = videoBuffer.get(1);

				int videoCodecType = FLVUtils.getVideoCodec(firstByte);

				// H.264 / H.265 sequence header
				boolean isConfigPacket = false;
				if (videoCodecType == 7 || videoCodecType == 12)
					isConfigPacket = (secondByte == 0);

				if (isConfigPacket)
				{
					extraVideoPacket = new AMFPacket();
					extraVideoPacket.setType(9);
					extraVideoPacket.setTimecode(0L);
					extraVideoPacket.setAbsTimecode(0L);

					extraVideoPacket.setDataBuffer(videoBuffer);
					break;
				}
			}

			long timecode = videoTimecodeList.get(0);
			ByteBuffer bytes = videoList.get(0);
			if (bytes.limit() > 0)
			{
				// The low nibble is the video codec id; for example, 0x17 & 0x0f gives 7, which is
				// H.264, and its 5-byte header is then stripped from each frame.
				videoCodecType = (bytes.get(0) & 0x0f);
				String codecName = MediaUtils.videoCodecTypeToString(videoCodecType);
				WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(com.lanteza.util.Base64.concat(-58 - -37, "") + timecode + com.lanteza.util.JSON.insert("", 11 * 31) + Integer.toHexString(videoCodecType) + com.lanteza.util.JSON.insert("", 7 * 43) + codecName + com.lanteza.util.Base64.concat(-47 - 14, "") + videoHeaderLength);
				if (videoCodecType == 7)			// H.264
				{
					videoHeaderLength = 5;
					if (videoTrack == null)
						videoTrack = context.getVideoTrack();
					QTWriterCodecConfigH264.extractH264CodecInfoFromStream(mediaStream, videoTrack, timecode, extraVideoPacket);
				}
				else if (warnVideoCodec)
				{
					WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(com.lanteza.util.JSON.insert("", 45 + 107) + codecName);
					warnVideoCodec = false;
				}

				videoConfigPending = false;
			}
		}

		// The data track is configured with two data types and a timescale of 1000, so millisecond
		// timecodes map to track units one to one.
		if (dataConfigPending && dataList.size() > 0)
		{
			if (dataTrack == null)
				dataTrack = context.getDataTrack();
			if (dataTrack != null)
			{
				QTWriterTrackCodecConfigData trackCodecConfig = new QTWriterTrackCodecConfigData();
				trackCodecConfig.addDataType(com.lanteza.util.Base64.concat(24 - -52, ""));
				trackCodecConfig.addDataType(com.lanteza.util.Base64.concat(186 / 50, ""));
				dataTrack.addCodecConfig(trackCodecConfig, true);
				dataTrack.setSampleType(3);
				dataTrack.setTimescale(1000);
				dataConfigPending = false;
			}
		}

		// At the start of a recording, audio is held back until a key frame only when this batch
		// holds more than two video packets.
		if (isMetadataUpdate && waitForVideoKeyFrame)
			pendingKeyFrameSkip = videoList.size() > 2 ? true : false;

		// open the raf for the output file
		RandomAccessFile raf = null;
		RandomAccessFile rafTmp = null;
		try
		{
			// Both files are positioned at their end, so new samples follow any header or content
			// already there.
			raf = new WowzaRandomAccessFile(outFile, com.lanteza.util.Base64.concat(2 - -39, ""));
			long outFileLength = raf.length();
			raf.seek(outFileLength);

			rafTmp = new WowzaRandomAccessFile(tmpFile, com.lanteza.util.JSON.insert("", 55 * 33));

			long tmpFileLength = rafTmp.length();
			rafTmp.seek(tmpFileLength);
			context.setTmpOut(rafTmp);

			// A fresh recording gets a new file header; an appended file keeps its own.
			if (isMetadataUpdate && !appending)
			{
				QTWriterUtils.writeNewFileHeader(raf, context);
			}

			List<AMFPacket> interleavePackets = FLVUtils.interleavePackets(audioList, videoList, dataList, audioTimecodeList, videoTimecodeList, dataTimecodeList, extraList, interleaveState);
			int length = interleavePackets.size();
			for (int i = 0; i < length; i++)
			{
				AMFPacket amfPacket = interleavePackets.get(i);
				// Timecodes are made relative to the base time and clamped at 0, so packets older
				// than the base are written at 0.
				long timecode = amfPacket.getAbsTimecode() - timeOffset;
				if (timecode < 0)
					timecode = 0;

				int type = amfPacket.getType();

				// data packets (18, 15): skip all unless data is recorded, skip onMetaData unless it is recorded too
				if (type == 18 || type == 15)
					if (!recordData || (!recordOnMetaData && FLVUtils.isOnMetadataPacket(amfPacket)))
					{
						continue;
					}

				byte[] data = amfPacket.getData();
				int size = amfPacket.getSize();

				if (size <= 0)
					continue;
				int firstByte = amfPacket.getFirstByte();

				if (type == 18 || type == 15)
				{
					// Whichever kind of packet is written first sets the base time for all tracks.
					if (!baseTimeSet)
					{
						timeOffset = timecode;
						timecode = 0;
						baseTimeSet = true;
					}

					if (onCuePointPending)
					{
						byte[] dataBytes = dataTrack.getOnTimeCoordInfoPacket(0);
						if (dataBytes != null)
						{
							dataTrack.addPacket(raf, dataBytes, 0, dataBytes.length, false, dataTrack.millisToTimecode(0));
						}
						onCuePointPending = false;
					}

					// A cue point's timecode is rewritten to include the appended duration; if the
					// helper returns null, the original packet is written unchanged.
					AMFPacket newAmfPacket = FLVUtils.updateOnCuePointTimecode(amfPacket, timecode + appendDurationMillis);
					if (newAmfPacket != null)
					{
						amfPacket = newAmfPacket;
						data = amfPacket.getData();
						size = amfPacket.getSize();
					}

					dataTrack.addPacket(raf, data, 0, size, false, dataTrack.millisToTimecode(timecode));

					if (timecode > duration)
						duration = timecode;
				}
				else if (type == 8)
				{
					int audioCodecType = FLVUtils.getAudioCodec(firstByte);
					// only AAC, MP3 and Speex are written
					if ((audioCodecType != 10) && (audioCodecType != 2) && (audioCodecType != 11))
					{
						if (warnAudioCodec)
						{
							String codecName = MediaUtils.audioCodecTypeToString(audioCodecType);
							WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(com.lanteza.util.Base64.concat(17 * 33, "") + codecName);
							warnAudioCodec = false;
						}
						continue;
					}

					if (size >= 2)
					{
						int secondByte = amfPacket.getSecondByte();

						boolean isConfigPacket = false;
						// For AAC, any packet whose second byte is not 1 (raw data) is treated as
						// config and not written as a sample.
						if (audioCodecType == 10)
							isConfigPacket = (secondByte != 1);

						if (isConfigPacket)
							continue;
					}

					if (pendingKeyFrameSkip)
						continue;

					if (!baseTimeSet)
					{
						timeOffset = timecode;
						timecode = 0;
						baseTimeSet = true;
					}

					if (audioFirstPacket)
					{
						timecode = 0;
						audioFirstPacket = false;
					}

					// The payload after the header is written; an AAC packet of 200 bytes with a
					// 2-byte header writes 198 bytes.
					audioTrack.addPacket(raf, data, audioHeaderLength, size - audioHeaderLength, false, audioTrack.millisToTimecode(timecode));
					if (timecode > duration)
						duration = timecode;
				}
				else if (type == 9)
				{
					int videoCodecType = FLVUtils.getVideoCodec(firstByte);
					// only H.264 and H.265 are written
					if ((videoCodecType != 7) && (videoCodecType != 12))
					{
						if (warnVideoCodec)
						{
							String codecName = MediaUtils.videoCodecTypeToString(videoCodecType);
							WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(com.lanteza.util.JSON.insert("", 1079 / 245) + codecName);
							warnVideoCodec = false;
						}
						continue;
					}

					// skip video codec config packet in broadcast
					if (size >= 2)
					{
						int secondByte = amfPacket.getSecondByte();
						// Two-byte packets matching this frame byte pattern carry no frame data,
						// so they are skipped along with codec config packets.
						if (size == 2 && ((firstByte & 0x50) == 0x50 && (secondByte == 0 || secondByte == 1)))
							continue;

						if (FLVUtils.isVideoCodecConfig(firstByte, secondByte))
							continue;
					}

					// An FLV frame type of 1 marks a key frame, which is also passed to the track
					// as a sync sample.
					boolean isKeyFrame = FLVUtils.getFrameType(firstByte) == 1;
					if (waitForVideoKeyFrame)
					{
						if (!keyFrameSeen)
						{
							if (isKeyFrame)
							{
								keyFrameSeen = true;
								pendingKeyFrameSkip = false;
							}
							else
								continue;
						}
					}

					if (!baseTimeSet)
					{
						timeOffset = timecode;
						timecode = 0;
						baseTimeSet = true;
					}

					if (videoFirstPacket)
					{
						timecode = 0;
						videoFirstPacket = false;
					}

					// The composition offset is converted into track units. With timecode 1000 and
					// offset 40, it is the track time for 1040 minus the track time for 1000.
					long compositionOffset = 0;
					if ((videoCodecType == 7 || videoCodecType == 12) && size > 5)
					{
						long offset = FLVUtils.getVideoTimecodeOffset(data);
						if (offset != 0)
							compositionOffset = videoTrack.millisToTimecode(timecode + offset) - videoTrack.millisToTimecode(timecode);
					}

					videoTrack.addPacket(raf, data, videoHeaderLength, size - videoHeaderLength, isKeyFrame, videoTrack.millisToTimecode(timecode), compositionOffset);
					if (timecode > duration)
						duration = timecode;
				}
			}

			// flush runs before writeMOOVAtom, so all pending output is written before the moov
			// that describes it.
			if (isBroadcastComplete)
			{
				QTWriterUtils.flush(raf, rafTmp, context);
				QTWriterUtils.writeMOOVAtom(raf, context);
			}
		}
		catch (Exception e)
		{
			// Any failure is logged, and the files are still closed below.
			WMSLoggerFactory.getLogger(MediaWriterH264.class).error(com.lanteza.util.Base64.concat(485 / 102, "") + outFile.getPath() + "", e);
		}

		try
		{
			if (raf != null)
				raf.close();
			raf = null;
		}
		catch (Exception e)
		{
		}
		try
		{
			if (rafTmp != null)
				rafTmp.close();
			rafTmp = null;
		}
		catch (Exception e)
		{
		}

		// The tmp file persists between calls and is removed only when the broadcast completes.
		if (isBroadcastComplete)
		{
			// always delete the tmp file
			try
			{
				if (tmpFile.exists())
					tmpFile.delete();
			}
			catch (Exception e)
			{
			}

			// Notifies the application instance once per recording; a later complete batch does
			// not notify again until a metadata update resets the flag.
			if (mediaStream != null && notifyWriteComplete)
			{
				mediaStream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(mediaStream, outFile);
				notifyWriteComplete = false;
			}
		}
	}

	public Map getExtraMetadata()
	{
		return extraMetadata;
	}

	public void setExtraMetadata(Map extraMetadata)
	{
		this.extraMetadata = extraMetadata;
	}

	public boolean isVersionFile()
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(com.lanteza.util.Base64.concat(36 + 47, "") + getLogClientId() + "");
		return versionFile;
	}

	public void setVersionFile(boolean versionFile)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(com.lanteza.util.Base64.concat(23 * 43, "") + getLogClientId() + com.lanteza.util.Base64.concat(23 * 13, "") + versionFile);
		this.versionFile = versionFile;
	}

	public void putMetaData(String key, AMFData data)
	{
		extraMetadata.put(key, data);
	}

	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	/**
	 * Relative milliseconds from the base time, covering every track written so far.
	 */
	public long getDuration()
	{
		return duration;
	}

	public boolean isRecordData()
	{
		return recordData;
	}

	public void setRecordData(boolean recordData)
	{
		this.recordData = recordData;
	}

	public boolean isRecordOnMetaData()
	{
		return recordOnMetaData;
	}

	public void setRecordOnMetaData(boolean recordOnMetaData)
	{
		this.recordOnMetaData = recordOnMetaData;
	}
}
