/*
 * Turns RTP packets that carry MPEG-4 LATM audio into individual AAC frames written to the track.
 * On the first packet, a hex-encoded StreamMuxConfig from the track info is parsed into nested
 * config objects: a StreamMuxConfig holding an AudioSpecificConfig, which holds a
 * GASpecificConfig. If that does not load, a default config is used. For every packet, the header
 * and extensions are skipped, the payload is split into frames by the config's frame-length rule,
 * and each frame is stamped from the RTP timestamp. Frames are written only once the RTCP handler
 * reports time sync. The last timestamp is kept so getAdjTimecode can report a converted timecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

/**
 * Implements IRTPTimecodeProvider so that the RTCP event handler registered in startup can call
 * back into getAdjTimecode.
 */
public class RTPDePacketizerMPEG4LATM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public final static int DEFAULT_TIMESCALE = 32000;
	public final static int DEFAULT_CHANNELS = 2;
	public final static int MAX_LENTEST_COUNT = 10;

	/**
	 * Fields filled by readAudioSpecificConfig; each starts at zero, so a parse that stops early
	 * leaves the remaining fields at zero. toString renders them for debug logging.
	 */
	class AudioSpecificConfig
	{
		int audioObjectType = 0;
		int extensionAudioObjectType = 0;

		int samplingFrequencyIndex = 0;
		int samplingFrequency = 0;

		int extensionSamplingFrequencyIndex = 0;
		int extensionSamplingFrequency = 0;

		/**
		 * Raw 4-bit channel configuration value as read from the bitstream; getCodecConfig copies
		 * it into the two-byte config.
		 */
		int channelConfiguration = 0;
		int sbrPresentFlag = 0;
		int psPresentFlag = 0;
		GASpecificConfig gaSpecificConfig = null;

		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(JSON.insert("", 338 / 66));
			sb.append(Base64.concat(-12 - 38, "") + audioObjectType);
			sb.append(JSON.insert("", 775 / 214) + extensionAudioObjectType);
			sb.append(JSON.insert("", 39 + 31) + samplingFrequencyIndex);
			sb.append(Base64.concat(520 / 90, "") + samplingFrequency);
			sb.append(Base64.concat(58 - -47, "") + extensionSamplingFrequencyIndex);
			sb.append(JSON.insert("", 472 / 100) + extensionSamplingFrequency);
			sb.append(Base64.concat(5 * 5, "") + channelConfiguration);
			sb.append(Base64.concat(27 * 17, "") + sbrPresentFlag);
			sb.append(Base64.concat(3 * 57, "") + psPresentFlag);
			sb.append(JSON.insert("", 42 + 109) + (gaSpecificConfig == null ? Base64.concat(21 * 53, "") : gaSpecificConfig.toString()));
			sb.append("");
			return sb.toString();
		}
	}

	/**
	 * Fields filled by readGASpecificConfig; coreCoderDelay and layerNumber stay zero unless their
	 * conditional branches are read.
	 */
	class GASpecificConfig
	{
		int frameLengthFlag = 0;
		int dependsOnCoreCoder = 0;
		int coreCoderDelay = 0;
		int extensionFlag = 0;
		int layerNumber = 0;

		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(Base64.concat(44 - -39, ""));
			sb.append(Base64.concat(4 - 7, "") + frameLengthFlag);
			sb.append(Base64.concat(391 / 59, "") + dependsOnCoreCoder);
			sb.append(JSON.insert("", 119 - 48) + coreCoderDelay);
			sb.append(Base64.concat(-4 - 24, "") + extensionFlag);
			sb.append(Base64.concat(1348 / 252, "") + layerNumber);
			sb.append("");
			return sb.toString();
		}
	}

	/**
	 * Fields filled by readStreamMuxConfig. A default instance, as built in handleRTPPacket when
	 * no config loads, has frameLengthType 0, so payloads are split by byte-run lengths.
	 */
	class StreamMuxConfig
	{
		int audioMuxVersion = 0;
		int audioMuxVersionA = 0;
		int ascLength = 0;
		boolean allStreamsSameTimeFraming = false;
		/**
		 * Holds the raw 6-bit field, which counts from zero, so a value of 0 means one subframe.
		 */
		int numSubFrames = 0;
		int numPrograms = 0;
		int frameLengthType = 0;
		int frameLength = 0;
		int bufferFullness = 0;

		AudioSpecificConfig audioSpecificConfig = null;

		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(Base64.concat(77 + 31, ""));
			sb.append(Base64.concat(50 + 126, "") + audioMuxVersion);
			sb.append(JSON.insert("", 44 + 45) + audioMuxVersionA);
			sb.append(Base64.concat(9 * 47, "") + ascLength);
			sb.append(JSON.insert("", 122 - 80) + allStreamsSameTimeFraming);
			sb.append(JSON.insert("", 39 * 63) + numSubFrames);
			sb.append(Base64.concat(124 + 111, "") + numPrograms);
			sb.append(Base64.concat(1408 / 249, "") + frameLengthType);
			sb.append(JSON.insert("", 115 - 13) + frameLength);
			sb.append(Base64.concat(53 * 35, "") + bufferFullness);
			sb.append(Base64.concat(45 * 55, "") + (audioSpecificConfig == null ? JSON.insert("", 51 - -40) : audioSpecificConfig.toString()));
			sb.append("");
			return sb.toString();
		}

		public int getNumberSubFrames()
		{
			return numSubFrames;
		}

		/**
		 * Builds a two-byte AudioSpecificConfig with object type fixed at 2 in the top five bits,
		 * then the 4-bit sampling index and 4-bit channel count. For example, index 5 with 2
		 * channels gives 0x10 + 2 = 0x12 for the first byte, and for the second byte 5 << 7
		 * truncated to 0x80 plus 2 << 3 = 0x90.
		 */
		public byte[] getCodecConfig()
		{
			byte[] codecConfig = new byte[2];

			// With no parsed AudioSpecificConfig, the result falls back to sampling index 5 and
			// DEFAULT_CHANNELS.
			int audioTypeIndex = audioSpecificConfig == null ? 5 : audioSpecificConfig.samplingFrequencyIndex;
			int numChannels = audioSpecificConfig == null ? DEFAULT_CHANNELS : audioSpecificConfig.channelConfiguration;

			codecConfig[0] = 0x10;
			codecConfig[0] += audioTypeIndex >> 1;
			codecConfig[1] = 0;
			// The compound assignment casts back to byte, so only the low bit of the index
			// survives here, in bit 7.
			codecConfig[1] += audioTypeIndex << 7;
			codecConfig[1] += numChannels << 3;
			return codecConfig;
		}
	}

	/**
	 * Set until the first frame is emitted; it is cleared then whether or not the track had a
	 * codec config, so the config write is attempted only once.
	 */
	private boolean codecConfigPending = true;

	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence sequenceTracker = new RTPSequence();
	/**
	 * -1 means no packet has been processed yet; getAdjTimecode checks for it before converting.
	 */
	private long lastTimecode = -1;

	private boolean hasCodecConfig = false;
	private boolean fakeConfigUsed = false;
	private int fragmentCount = 0;
	private int subFrameCount = 0;

	private StreamMuxConfig streamMuxConfig = null;
	/**
	 * Holds the current frame's RTP timestamp. It is set from each packet header and then advanced
	 * per frame inside a packet.
	 */
	private RolloverLong timestamp = new RolloverLong(32);

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		super.init(rtpContext, dePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.concat(41 * 35, ""));
	}

	@Override
	public boolean canHandle(RTPTrack trackInfo)
	{
		if (trackInfo.isAudio())
		{
			String sampleType = trackInfo.getSampleType();
			// Matches only audio tracks whose sample type, lowercased, starts with the fixed
			// prefix; a null sample type is rejected.
			if (sampleType != null && sampleType.toLowerCase().startsWith(JSON.insert("", -34 - 61)))
				return true;
		}
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress fromAddr, RTPTrack trackInfo, byte[] rtcpData, int rtcpAP, int rtcpLength)
	{
		super.handleRTCPPacket(fromAddr, trackInfo, rtcpData, rtcpAP, rtcpLength);

		if (debugLog)
		{
			// Debug output shows at most the first 16 bytes of the RTCP packet.
			int len = Math.min(rtcpLength, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.insert("", -62 - 48) + trackInfo.getTrackId() + "" + rtcpLength + Base64.concat(3 * 39, "") + DebugUtils.formatBytesShort(rtcpData, rtcpAP, len) + "");
		}

		// Packets failing the SSRC check are dropped before they reach the RTCP handler.
		if (!checkRTCPSSRC(fromAddr, trackInfo, rtcpData, rtcpAP, rtcpLength))
			return;

		rtcpHandler.handleRTCPPacket(fromAddr, trackInfo, rtcpData, rtcpAP, rtcpLength);
	}

	// From ISO/IEC 14496-3
	private final int readLatmValue(BitReader bin)
	{
		int bytesForValue = bin.getInt(2);
		int value = 0;
		for (int i = 0; i <= bytesForValue; i++)
		{
			value <<= 8;
			value += bin.getInt(8);
		}

		return value;
	}

	// From ISO/IEC 14496-3
	private final GASpecificConfig readGASpecificConfig(BitReader bin, AudioSpecificConfig audioSpecificConfig)
	{
		GASpecificConfig gaSpecificConfig = new GASpecificConfig();
		try
		{
			gaSpecificConfig.frameLengthFlag = bin.getInt(1);
			gaSpecificConfig.dependsOnCoreCoder = bin.getInt(1);
			if (gaSpecificConfig.dependsOnCoreCoder == 1)
			{
				gaSpecificConfig.coreCoderDelay = bin.getInt(14);
			}
			gaSpecificConfig.extensionFlag = bin.getInt(1);
			// The channelConfiguration value of 0 and a set extension flag are only logged; no
			// further fields are parsed for them.
			if (audioSpecificConfig.channelConfiguration == 0)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.concat(92 + 41, ""));
			}
			if (audioSpecificConfig.audioObjectType == 6 || audioSpecificConfig.audioObjectType == 20)
			{
				gaSpecificConfig.layerNumber = bin.getInt(3);
			}
			if (gaSpecificConfig.extensionFlag == 1)
			{
				WMSLoggerFactory.getLogger(null).warn(JSON.insert("", 17 * 27));
			}
		}
		catch (Exception baeex)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.concat(273 / 69, ""), baeex);
		}
		return gaSpecificConfig;
	}

	// From ISO/IEC 14496-3
	private final AudioSpecificConfig readAudioSpecificConfig(BitReader bin)
	{
		AudioSpecificConfig audioSpecificConfig = new AudioSpecificConfig();
		try
		{
			audioSpecificConfig.audioObjectType = bin.getInt(5);
			// A 5-bit value of 31 is an escape: the real type is 32 plus the next 6 bits, so 31
			// followed by 000001 gives 33.
			if (audioSpecificConfig.audioObjectType == 31)
			{
				audioSpecificConfig.audioObjectType = 32 + bin.getInt(6);
			}

			audioSpecificConfig.samplingFrequencyIndex = bin.getInt(4);
			// Index 15 means the frequency is given explicitly in the next 24 bits instead of
			// being looked up in the table.
			if (audioSpecificConfig.samplingFrequencyIndex == 15)
			{
				audioSpecificConfig.samplingFrequency = bin.getInt(24);
			}
			else
			{
				audioSpecificConfig.samplingFrequency = AACUtils.AAC_SAMPLERATES[audioSpecificConfig.samplingFrequencyIndex];
			}

			audioSpecificConfig.channelConfiguration = bin.getInt(4);

			if (audioSpecificConfig.audioObjectType == 5)
			{ // SBR
				// The extension type keeps the value 5 before audioObjectType is overwritten by
				// the underlying type read a few lines below.
				audioSpecificConfig.extensionAudioObjectType = audioSpecificConfig.audioObjectType;
				audioSpecificConfig.sbrPresentFlag = 1;
				audioSpecificConfig.extensionSamplingFrequencyIndex = bin.getInt(4);
				if (audioSpecificConfig.extensionSamplingFrequencyIndex == 15)
				{
					audioSpecificConfig.extensionSamplingFrequency = bin.getInt(24);
				}
				else
				{
					audioSpecificConfig.extensionSamplingFrequency = AACUtils.AAC_SAMPLERATES[audioSpecificConfig.extensionSamplingFrequencyIndex];
				}

				audioSpecificConfig.audioObjectType = bin.getInt(5);
				if (audioSpecificConfig.audioObjectType == 31)
				{
					audioSpecificConfig.audioObjectType = 32 + bin.getInt(6);
				}
			}

			switch (audioSpecificConfig.audioObjectType)
			{
			case 1: // AAC Main
			case 2: // AAC LC
			case 3: // AAC SSR
			case 4: // AAC LTP
			case 6: // AAC scalable
			case 7: // Twin VQ
			case 17: // ER AAC LC
			case 19: // ER AAC LTP
			case 20: // ER AAC Scalable
			case 21: // ER Twin VQ
			case 22: // ER BSAC
			case 23: // ER AAC LD
				audioSpecificConfig.gaSpecificConfig = readGASpecificConfig(bin, audioSpecificConfig);
				break;
			default:
				WMSLoggerFactory.getLogger(null).warn(JSON.insert("", -41 - -45) + audioSpecificConfig.audioObjectType);
				break;
			}
			// Error-resilient types only produce a warning here; no further fields are read for
			// them.
			switch (audioSpecificConfig.audioObjectType)
			{
			case 17: // ER AAC LC
			case 19: // ER AAC LTP
			case 20: // ER AAC Scalable
			case 21: // ER Twin VQ
			case 22: // ER BSAC
			case 23: // ER AAC LD
			case 24: // ER CELP
			case 25: // ER HVXC
			case 26: // ER HILN
			case 27: // ER PARAMETRIC
				WMSLoggerFactory.getLogger(null).warn(Base64.concat(29 - -34, ""));
				break;
			}
		}
		catch (Exception baeex)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.insert("", 24 + 13), baeex);
		}
		return audioSpecificConfig;
	}

	// From ISO/IEC 14496-3
	private final StreamMuxConfig readStreamMuxConfig(BitReader bin)
	{
		StreamMuxConfig streamMuxConfig = new StreamMuxConfig();

		try
		{
			streamMuxConfig.audioMuxVersion = bin.getInt(1);
			streamMuxConfig.audioMuxVersionA = 0;
			if (streamMuxConfig.audioMuxVersion == 1)
			{
				streamMuxConfig.audioMuxVersionA = bin.getInt(1);
			}

			streamMuxConfig.ascLength = 0;
			// When audioMuxVersionA is 1, nothing beyond the version bits is read and all other
			// fields stay at their defaults.
			if (streamMuxConfig.audioMuxVersionA == 0)
			{
				if (streamMuxConfig.audioMuxVersion == 1)
				{
					// The ASC length is recorded only; the AudioSpecificConfig itself is not
					// parsed when audioMuxVersion is 1.
					streamMuxConfig.ascLength = readLatmValue(bin);
				}

				streamMuxConfig.allStreamsSameTimeFraming = bin.getInt(1) == 1;
				if (!streamMuxConfig.allStreamsSameTimeFraming)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.insert("", 80 + 88) + streamMuxConfig.allStreamsSameTimeFraming);
				}
				streamMuxConfig.numSubFrames = bin.getInt(6) /* 0 based */;
				streamMuxConfig.numPrograms = bin.getInt(4) /* 0 based */;

				for (int prog = 0; prog <= streamMuxConfig.numPrograms; prog++)
				{
					int numLayer = bin.getInt(3) /* 0 based */;
					for (int lay = 0; lay <= numLayer; lay++)
					{
						boolean asConfigurationStreamSame = false;
						// The first program and layer always carry their own AudioSpecificConfig;
						// later ones read a flag that says whether they reuse it.
						if (prog > 0 || lay > 0)
							asConfigurationStreamSame = bin.getInt(1) == 1;

						/* program and layer 0 give the stream mux config */
						if (!asConfigurationStreamSame)
						{
							if (streamMuxConfig.audioMuxVersion == 0)
							{
								streamMuxConfig.audioSpecificConfig = readAudioSpecificConfig(bin);

							}
							else
							{
								WMSLoggerFactory.getLogger(null).warn(Base64.concat(210 / 58, ""));
							}
						}

						streamMuxConfig.frameLengthType = bin.getInt(3);
						// Type 0 carries per-frame byte-run lengths in the payload plus a buffer
						// fullness byte here; type 1 gives a fixed 9-bit frame length. Other types
						// are only logged, and handleRTPPacket then writes no frames.
						if (streamMuxConfig.frameLengthType == 0)
						{
							streamMuxConfig.bufferFullness = bin.getInt(8);
						}
						else if (streamMuxConfig.frameLengthType == 1)
						{
							streamMuxConfig.frameLength = bin.getInt(9);
						}
						else
						{
							WMSLoggerFactory.getLogger(null).warn(JSON.insert("", 40 + 112) + streamMuxConfig.frameLengthType);
						}
						// NOTE:
						// AMR/CELP
						// missing
						if (numLayer > 0)
						{
							WMSLoggerFactory.getLogger(null).warn(Base64.concat(50 + 25, "") + numLayer);
							break;
						}
					}

					if (streamMuxConfig.numPrograms > 0)
					{
						WMSLoggerFactory.getLogger(null).warn(Base64.concat(633 / 120, "") + streamMuxConfig.numPrograms);
						break;
					}
				}
			}
		}
		catch (Exception baeex)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.concat(41 * 21, ""), baeex);
		}
		return streamMuxConfig;
	}

	/**
	 * Returns true once the track-info hex string decodes and parses, and also stores the derived
	 * two-byte codec config on the track. Because readStreamMuxConfig catches its own errors and
	 * always returns an object, success depends only on the string being present and decodable.
	 */
	private final boolean loadConfigFromTrack(RTPTrack trackInfo)
	{
		boolean ret = false;

		String config = trackInfo.getTrackInfo(JSON.insert("", 1386 / 200));
		if (config != null)
		{
			byte audioMuxBuffer[] = BufferUtils.decodeHexString(config);
			if (audioMuxBuffer != null)
			{
				BitReader bin = new BitReader(audioMuxBuffer);

				try
				{
					streamMuxConfig = readStreamMuxConfig(bin);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.concat(39 * 5, ""), e);
					return ret;
				}

				if (streamMuxConfig != null)
				{
					WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 47 * 51) + streamMuxConfig.toString());
					trackInfo.setCodecConfig(streamMuxConfig.getCodecConfig());
					ret = true;
				}
			}
		}
		return ret;
	}

	/**
	 * Uses the same byte packing as StreamMuxConfig.getCodecConfig, but takes the sampling index
	 * and channel count as arguments.
	 */
	public byte[] getFakeCodecConfig(int audioTypeIndex, int numChannels)
	{
		byte[] ret = new byte[2];
		ret[0] = 0x10;
		ret[0] += audioTypeIndex >> 1;
		ret[1] = 0;
		ret[1] += audioTypeIndex << 7;
		ret[1] += numChannels << 3;
		return ret;
	}

	@Override
	public void handleRTPPacket(SocketAddress fromAddr, RTPTrack trackInfo, byte[] rtpData, int rtpAP, int rtpLength)
	{
		super.handleRTPPacket(fromAddr, trackInfo, rtpData, rtpAP, rtpLength);

		if (debugLog)
		{
			int len = Math.min(rtpLength, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 970 / 243) + trackInfo.getTrackId() + "" + rtpLength + Base64.concat(1671 / 249, "") + DebugUtils.formatBytesShort(rtpData, rtpAP, len) + "");
		}
		receiverReportHandler.handleRTPPacket(fromAddr, trackInfo, rtpData, rtpAP, rtpLength);

		if (!checkRTPSSRC(fromAddr, trackInfo, rtpData, rtpAP, rtpLength))
			return;

		// Padding is removed before the length is used, so that frame parsing never reads padding
		// bytes as audio.
		rtpLength = removeRTPPadding(rtpData, rtpAP, rtpLength);

		sequenceTracker.handleRTPPacket(trackInfo, rtpData, rtpAP, rtpLength);

		// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp.
		long rtpTimestamp = BufferUtils.byteArrayToLong(rtpData, rtpAP + 4, 4);
		timestamp.set(rtpTimestamp);

		setAudioCodecId(trackInfo, 10);

		// The config is resolved only once. If the track gives none, a default StreamMuxConfig is
		// used and the track's codec config is left unchanged.
		if (!hasCodecConfig)
		{
			hasCodecConfig = loadConfigFromTrack(trackInfo);
			if (!hasCodecConfig)
			{
				streamMuxConfig = new StreamMuxConfig();
				hasCodecConfig = true;
				fakeConfigUsed = true;
			}
		}

		try
		{
			boolean lastPacket = ((rtpData[rtpAP + 1] >> 7) & 0x01) == 1;

			int rtpAPOrg = rtpAP;
			int rtpPayloadLen = rtpLength;
			int headerLength = 12;
			// offset is measured from the start of the RTP packet and covers the 12-byte fixed
			// header plus any extensions, so the payload starts at rtpAPOrg + offset.
			int offset = skipRTPExtensions(rtpData, rtpAP, rtpPayloadLen, headerLength);
			rtpPayloadLen -= offset;

			if (hasCodecConfig)
			{
				int audioMuxOffset = 0;
				int remaining = rtpPayloadLen;

				int timescale = trackInfo.getTimescale();
				boolean timeSyncReady = rtcpHandler.isTimeSyncReady(trackInfo, timestamp.get());
				// Until RTCP time sync is ready, the payload is not parsed and no frames are
				// written; only the missing-RTCP check runs.
				if (!timeSyncReady)
				{
					if (!timeSyncReady)
						checkRTCPMissingWarning();
				}
				else if (streamMuxConfig.frameLengthType <= 1)
				{
					do
					{
						int frameLength = 0;
						if (streamMuxConfig.frameLengthType == 0)
						{
							// frame length is a run of bytes, each 0xFF byte continues it
							int len1 = 0;
							do
							{
								// For example, bytes 0xFF 0x10 give 255 + 16 = 271 and consume two
								// bytes; a single byte below 0xFF ends the run at once.
								len1 = rtpData[rtpAPOrg + offset + audioMuxOffset] & 0xff;
								frameLength += len1;
								audioMuxOffset++;
								remaining--;
							}
							while (len1 == 0xFF && frameLength <= remaining && remaining > 0);
						}
						else if (streamMuxConfig.frameLengthType == 1)
						{
							frameLength = streamMuxConfig.frameLength;
						}

						// A zero length or one that overruns the payload stops parsing, and the
						// rest of this packet is dropped.
						if (frameLength == 0 || frameLength > remaining)
						{
							WMSLoggerFactory.getLogger(null).warn(JSON.insert("", 68 + 116) + frameLength + "" + remaining);
							break;
						}

						// Each frame's converted timecode comes from the current, already advanced
						// RTP timestamp, so frames within one packet get increasing timecodes.
						long timecode = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timescale);

						if (codecConfigPending)
						{
							byte[] codecConfig = trackInfo.getCodecConfig();
							if (codecConfig != null)
							{
								if (debugLog)
								{
									WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 21 * 31) + DebugUtils.formatBytesShort(codecConfig));
									AACFrame frame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
									if (frame != null)
									{
										WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 7 * 3) + frame.toString());
									}
								}

								// The codec config goes out before the first audio frame, stamped
								// with that frame's timecode.
								RTPUtils.writeCodecConfig(trackInfo, timecode, codecConfig);
							}
							codecConfigPending = false;
						}

						RTPPacket packet = new RTPPacket();
						packet.setType(8);
						packet.setCodec(10);
						packet.setFrameType(15);
						packet.setTimecode(timestamp.get());
						packet.addFragment(new PacketFragment(rtpData, rtpAPOrg + offset + audioMuxOffset, frameLength));
						if (debugLog)
							packet.setDebugLog(true);

						packet.write(trackInfo, timecode);

						// Moves the timestamp forward by one frame's samples for the next frame in
						// this packet. For example, 9000 with 1024 samples per frame becomes
						// 10024. The next packet's header timestamp replaces this value.
						long packetTimecode = timestamp.get() + trackInfo.getSamplesPerFrame();
						timestamp.setAbs(packetTimecode);

						audioMuxOffset += frameLength;
						remaining -= frameLength;
					}
					while (remaining > 0);
				}
			}

			// Recorded even when no frames were written, for example before time sync, so
			// getAdjTimecode follows the latest packet.
			lastTimecode = timestamp.get();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.concat(13 * 47, ""), e);
		}
	}

	@Override
	public void startup(RTPTrack rtpTrack)
	{
		// Registers this object as the timecode provider, so RTCP events can call getAdjTimecode.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	@Override
	public void shutdown(RTPTrack rtpTrack)
	{
	}

	@Override
	public long getAdjTimecode(RTPTrack trackInfo)
	{
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(trackInfo, lastTimecode))
		{
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, trackInfo.getTimescale());
		}

		return -1;
	}
}
