package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.ts.TransportStreamUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerMPEGTS extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	class WaitingAAC
	{
		long startTimecode = -1;
		long startPts = -1;
		long lastTimecode = -1;
		long lastPts = -1;

		int frameCount = 0;
		int dataLength = 0;
		List<PacketFragment> fragments = new ArrayList<PacketFragment>();

		public void clear()
		{
			startTimecode = -1;
			lastTimecode = -1;
			frameCount = 0;
			dataLength = 0;
			fragments.clear();
		}
	}

	// Global constants
	public static final int PATINTERVAL 					= 1000;
	public static final int PCRINTERVAL 					= 36;
	public static final int TS_PACKETLEN 					= 188;
	public static final int TS_RTPHEADER					= 12;
	public static final int TS_SYNCBYTE 					= 0x47;
	public static final int TS_PACKETPERBLOCK 	= 7;
	public static final int TS_AUDIOGROUPCOUNT 	= 3;

	// RTP configuration (from properties)
	protected RTPTrack transportTrack = null;
	protected long lastPAT = -1;
	protected int patInterval = 1000;
	protected boolean disablePCRPID = false;

	// Current UDP block
	protected byte block[] = null;
	protected int pcount = 0;
	protected int pptr = 0;

	// Video and audio stream params (written to the PMT)
	protected int videoPID = 256;
	protected byte videoStreamID = (byte) 0xe0;
	protected int videoCodec = -1;
	protected int audioPID = 257;
	protected int dataPID = 258;
	protected byte audioStreamID = (byte) 0xc0;
	protected int audioCodec = -1;
	protected int audioObjectType = -1;

	// TS sequence counters
	protected long videoCCounter = -1;
	protected long audioCCounter = -1;
	protected long patCCounter = 0;

	// AAC codec-config frame decoded in "handleAMFPacket"
	protected AACFrame aacFrame = null;

	// H264 codec config decoded in "handleAMFPacket"
	protected H264CodecConfigParts h264CodecConfigPart = null;
	protected H264CodecConfigInfo h264CodecConfigInfo = null;

	// Last timecode for audio and video
	protected long lastAudioTimecode = -1;
	protected long lastVideoTimecode = -1;
	protected long lastPCRTimecode = -1;

	// Is this the first audio or video packet
	protected boolean isFirstAudioPacket = true;
	protected boolean isFirstVideoPacket = true;

	// Packer for AAC frames
	protected WaitingAAC waitingAAC = new WaitingAAC();

	// Is initialized (packetizer properties are read)
	protected boolean inited = false;
	protected int pcrBufferTime = 750;

	// Disable bursting of UDP packets
	protected boolean mpegtsFlushEveryPacket = false;
	protected int mpegtsPacketsPerBlock = TS_PACKETPERBLOCK;
	protected int mpegtsAudioGroupCount = TS_AUDIOGROUPCOUNT;
	protected boolean mpegtsAlwaysSendZeroPacketLen = false;

	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	protected boolean debugAACTimecodes = false;
	protected boolean moreAccurateTimecodes = true;

	// Should we override auto-detected stream types
	protected int audioStreamType = -1;
	protected int videoStreamType = -1;

	// Number of bytes to use as nal-unit length
	protected int nalUnitLen = 4;

	private boolean debugLogging = false;

	private String logPrefix = null;

	// Constructor
	public RTPPacketizerMPEGTS()
	{
		sdpTypeId = 33;
	}

	private final void reserveTsPacket(OutputStream os, RTPTrack rtpTrack, long timecode)
	{
		if (block == null || pcount >= mpegtsPacketsPerBlock)
		{
			if (block != null)
				sendBlock(os, rtpTrack, false, timecode, false);
			block = new byte[(isRTPWrapped ? TS_RTPHEADER : 0) + (mpegtsPacketsPerBlock * TS_PACKETLEN)];
			pcount = 1;
			pptr = (isRTPWrapped ? TS_RTPHEADER : 0);
		}
		else
		{
			pcount++;
			pptr += TS_PACKETLEN;
		}
	}

	private final void flushBlock(OutputStream os, RTPTrack rtpTrack, boolean endOfBurst, long timecode, boolean isVideoTimecode)
	{
		if (block != null)
			sendBlock(os, rtpTrack, endOfBurst, timecode, isVideoTimecode);
		block = null;
	}

	private final void sendBlock(OutputStream os, RTPTrack rtpTrack, boolean endOfBurst, long timecode, boolean isVideoTestimecode)
	{
		if (block != null)
		{
			if (isRTPWrapped)
			{
				long ssrc = rtpTrack.getSSRC();
				fillHeader(block, endOfBurst, sequence, timecode, ssrc, sdpTypeId);
				sequence += 1;
			}
			int blockSize = (isRTPWrapped ? TS_RTPHEADER : 0) + (pcount * TS_PACKETLEN);
			rtpTrack.sendRTPMessage(os, block, 0, blockSize);
		}
	}

	private final int writePatAndPmt(OutputStream os, IMediaStream stream, RTPTrack rtpTrack, long ts)
	{
		int bytesXfered = 0;

		// Write the PAT
		reserveTsPacket(os, transportTrack, ts);
		bytesXfered += TS_PACKETLEN;
		TransportStreamUtils.fillPAT(block, pptr, patCCounter);
		bytesXfered += TS_PACKETLEN;

		// Get the stream types
		int videoStreamType = TransportStreamUtils.videoCodecToStreamType(videoCodec);
		int audioStreamType = TransportStreamUtils.audioCodecToStreamType(audioCodec, audioObjectType);

		if (this.audioStreamType >= 0)
			audioStreamType = this.audioStreamType;
		if (this.videoStreamType >= 0)
			videoStreamType = this.videoStreamType;

		if (debugLogging)
			logInfo(JSON.insert("", 53 * 17) + (videoStreamType & 0xff)
					+ Base64.concat(-2 - 62, "") + (audioStreamType & 0xff));

		// Write the PMT
		reserveTsPacket(os, transportTrack, ts);
		bytesXfered += TS_PACKETLEN;
		TransportStreamUtils.fillPMT(block, pptr, patCCounter, disablePCRPID, videoPID, audioPID, videoStreamType, audioStreamType);
		bytesXfered += TS_PACKETLEN;
		patCCounter += 1;

		return bytesXfered;
	}

	private final long computePcrTimecode()
	{
		long timecode = -1;

		if (videoCodec != -1)
			timecode = lastVideoTimecode;
		else
			timecode = lastAudioTimecode;

		if (timecode < 0)
			timecode = 0;

		long pcrtimecode = -1;

		if (timecode >= pcrBufferTime)
			pcrtimecode = (timecode - pcrBufferTime);
		else
			pcrtimecode = (95443717 - (pcrBufferTime - timecode));	// 95443717 is the maximum 33 bit timecode (in millis);

		lastPCRTimecode = pcrtimecode;
		return pcrtimecode;
	}

	// Queue the packet and contrsuct packet groups
	@Override
	public int handleAMFPacket(OutputStream os, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long ts)
	{
		int bytesXfered = 0;

		long pts = ts * 90L;
		long nowts = pts;

		// Grab the options from media steram
		if (!inited)
		{
			if (stream == null)
				stream = rtpTrack.getRTPStream().getStream();

			if (stream != null)
			{
				WMSProperties streamProps = stream.getProperties();
				if (streamProps != null)
				{
					pcrBufferTime = streamProps.getPropertyInt(Base64.concat(5 * 31, ""), pcrBufferTime);
					pcrBufferTime = streamProps.getPropertyInt(JSON.insert("", -3 + 20), pcrBufferTime);
					mpegtsPacketsPerBlock = streamProps.getPropertyInt(JSON.insert("", 115 - 57), mpegtsPacketsPerBlock);
					mpegtsAudioGroupCount = streamProps.getPropertyInt(Base64.concat(63 + 114, ""), mpegtsAudioGroupCount);
					mpegtsFlushEveryPacket = streamProps.getPropertyBoolean(JSON.insert("", 49 * 39), mpegtsFlushEveryPacket);

					debugAACTimecodes = streamProps.getPropertyBoolean(JSON.insert("", 25 * 41), debugAACTimecodes);
					mpegtsAlwaysSendZeroPacketLen = streamProps.getPropertyBoolean(JSON.insert("", 39 * 15), mpegtsAlwaysSendZeroPacketLen);
					moreAccurateTimecodes = streamProps.getPropertyBoolean(Base64.concat(15 * 11, ""), moreAccurateTimecodes);

					videoPID = streamProps.getPropertyInt(JSON.insert("", 49 * 25), videoPID);
					videoStreamID = (byte) (streamProps.getPropertyInt(Base64.concat(113 + 88, ""), videoStreamID) & 0xff);
					videoStreamType = streamProps.getPropertyInt(Base64.concat(-35 - 33, ""), videoStreamType);
					audioPID = streamProps.getPropertyInt(JSON.insert("", 1273 / 238), audioPID);
					audioStreamID = (byte) (streamProps.getPropertyInt(JSON.insert("", 29 - 25), audioStreamID) & 0xff);
					audioStreamType = streamProps.getPropertyInt(Base64.concat(92 + 13, ""), audioStreamType);

					patInterval = streamProps.getPropertyInt(JSON.insert("", 59 * 33), patInterval);
					disablePCRPID = streamProps.getPropertyBoolean(JSON.insert("", 705 / 126), disablePCRPID);
					debugLogging = streamProps.getPropertyBoolean(JSON.insert("", 539 / 141), debugLogging);

					if (debugLogging)
						logInfo(Base64.concat(-30 - 60, ""));

					if (mpegtsFlushEveryPacket)
						logInfo(JSON.insert("", 43 * 51) + mpegtsFlushEveryPacket);
				}
			}
			inited = true;
		}

		long now = System.currentTimeMillis();

		// Create and queue a PAT/PMT if needed
		if (lastPAT == -1 || (now - lastPAT) > patInterval)
		{
			lastPAT = now;
			bytesXfered += writePatAndPmt(os, stream, rtpTrack, nowts);
		}

		// Handle the audio video packet
		int packetType = amfPacket.getType();

		// Only send if the transport track is valid
		if (transportTrack == null)
			transportTrack = rtpTrack.getRTPStream().getTrack(Base64.concat(-25 - -18, ""));
		packetHandling:
		if (transportTrack != null)
		{
			rtpTrack.getRTPStream();

			if (amfPacket.getSize() < 2)
				break packetHandling;	// skip invalid packets

			int firstByte = amfPacket.getFirstByte();
			int secondByte = amfPacket.getSecondByte();
			if (packetType == 8)	// audio
			{
				byte[] buf = amfPacket.getData();
				int bufLen = amfPacket.getSize();
				int frame_codec = FLVUtils.getAudioCodec(firstByte);

				if (frame_codec == 10 && secondByte != 1)	// AAC, not raw data
				{
					// If codec-config packet then decode
					if (secondByte == 0)
					{
						aacFrame = AACUtils.decodeAACCodecConfig(buf, 2);
						if (debugLogging && aacFrame != null)
							logInfo(Base64.concat(-60 - -15, "") + aacFrame.toString());
					}
					break packetHandling;
				}
				else if (frame_codec == 10 && aacFrame == null)
					break packetHandling;	// skip invalid packet

				if (frame_codec == 10)	// AAC
				{
					if (moreAccurateTimecodes)
					{
						if (lastAACSampleRate == -1 || lastAACSampleRate != aacFrame.getSampleRate())
						{
							lastAACSampleRate = aacFrame.getSampleRate();
							lastAACTimecode = Math.round(ts * lastAACSampleRate / 1000.0);
						}
						else
						{
							long currentAACTimecode = lastAACTimecode + aacFrame.getSampleCount();
							long flvTimecode = Math.round((double) currentAACTimecode * 1000.0 / (double) lastAACSampleRate);
							int tcDelta = (int) Math.abs(flvTimecode - ts);
							if (debugAACTimecodes)
								logInfo(Base64.concat(-59 - -34, "") + tcDelta + Base64.concat(34 + 22, "") + flvTimecode + "" + ts + "" + lastAACSampleRate);
							if (tcDelta <= 1)
							{
								lastAACTimecode = currentAACTimecode;
								pts = Math.round((double) (lastAACTimecode * 90000L) / (double) lastAACSampleRate);
							}
							else
							{
								lastAACTimecode = Math.round(ts * lastAACSampleRate / 1000.0);
								if (debugAACTimecodes)
									logInfo(Base64.concat(1047 / 251, "") + tcDelta + Base64.concat(1 + 15, "") + lastAACTimecode);
							}
						}
					}

					// Frame length: AAC payload plus the 7 byte ADTS header
					aacFrame.setSize((bufLen - 2) + 7);

					// Build the ADTS header
					int adtsHeaderSize = 7;
					byte[] adtsBuf = new byte[adtsHeaderSize];
					AACUtils.frameToDTSBuffer(aacFrame, adtsBuf, 0);

					// Queue the ADTS header
					waitingAAC.fragments.add(new PacketFragment(adtsBuf, 0, adtsBuf.length));
					waitingAAC.dataLength += adtsBuf.length;

					// Queue the AAC data
					waitingAAC.fragments.add(new PacketFragment(buf, 2, bufLen - 2));
					waitingAAC.dataLength += (bufLen - 2);
					waitingAAC.frameCount++;
					if (waitingAAC.startTimecode == -1)
					{
						waitingAAC.startTimecode = ts;
						waitingAAC.startPts = pts;
					}
					waitingAAC.lastTimecode = ts;
					waitingAAC.lastPts = pts;
				}
				else if (frame_codec == 2)	// MP3
				{
					// Queue the MP3 data
					waitingAAC.fragments.add(new PacketFragment(buf, 1, bufLen - 1));
					waitingAAC.dataLength += (bufLen - 1);
					waitingAAC.frameCount++;
					if (waitingAAC.startTimecode == -1)
					{
						waitingAAC.startTimecode = ts;
						waitingAAC.startPts = pts;
					}
					waitingAAC.lastTimecode = ts;
					waitingAAC.lastPts = pts;
				}
				else
					break packetHandling;

				if (waitingAAC.frameCount < mpegtsAudioGroupCount)
					break packetHandling;

				// Write the data (group mpegtsAudioGroupCount frames together)
				lastAudioTimecode = waitingAAC.startTimecode;
				int groupLength = waitingAAC.dataLength;
				long groupPts = waitingAAC.startPts;
				nowts = groupPts;
				boolean writeDts = false;
				int totalIndex = 0;
				PacketFragment frag = waitingAAC.fragments.remove(0);
				int fragmentIndex = 0;
				int fragmentLen = frag.getLen();
				int fragmentOffset = frag.getOffset();
				byte[] fragmentBuf = frag.getBuffer();
				boolean writeTimecode = true;

				// Audio-only streams carry the PCR in the audio packets
				boolean writePCR = false;
				long pcrtimecode = groupPts;
				if (videoCodec == -1)
				{
					pcrtimecode = computePcrTimecode();
					writePCR = true;
				}

				while (true)
				{
					// Get a new TS packet and set the PTS
					int plen = 0;
					nowts = groupPts;
					reserveTsPacket(os, transportTrack, nowts);
					bytesXfered += TS_PACKETLEN;

					// Fill Header
					// SYNC -- with payload unit start bit set
					block[pptr + plen++] = (byte) TS_SYNCBYTE;
					block[pptr + plen++] = (byte) ((writeTimecode ? 0x40 : 0x00) + ((audioPID >> 8) & 0x1F));
					block[pptr + plen++] = (byte) (audioPID & 0xFF);

					// Set the TS counter (always write seq ctr)
					if (audioCCounter == -1)
						audioCCounter = 0x01;
					else
						audioCCounter++;

					// Fill Header
					block[pptr + plen++] = (byte) (0x10 + (audioCCounter & 0x0F));	// Write payload only

					// Reserved bytes for pes header
					int pesHdrLen = 0;
					if (writeTimecode)
						pesHdrLen = 9 + (writeDts ? 10 : 5);

					// Compute how much data to write depending on pes header
					int dataLen = TS_PACKETLEN - plen - pesHdrLen;
					if (dataLen > groupLength - totalIndex)
						dataLen = (groupLength - totalIndex);

					// Check if we must write a PCR
					if (writePCR)
					{
						// Compute the offset
						block[pptr + 3] |= 0x20;

						int dataLen1 = 2 + 6;
						int dataLen2 = TS_PACKETLEN - plen - pesHdrLen - dataLen1;
						if (dataLen2 > groupLength - totalIndex)
							dataLen2 = (groupLength - totalIndex);

						// Use dataLen3 to force adaptation fiels to fill up entire packet
						int dataLen3 = TS_PACKETLEN - (plen + dataLen2 + pesHdrLen + dataLen1);
						if (dataLen3 < 0)
							dataLen3 = 0;

						// Adaptation field length: flags + PCR + padding
						block[pptr + plen++] = (byte) ((dataLen1 - 1 + dataLen3) & 0xFF);

						// PCR flag, plus discontinuity on the first packet
						block[pptr + plen++] = (byte) (isFirstAudioPacket ? 0x90 : 0x10);

						// Write 6 bytes of pcr; 27mhz and ignore the extention
						// 33 bits of base (need 4 timestamp bytes, and 1 bit from the 5th byte)
						pts = pcrtimecode * 90L;
						if (debugLogging)
							logInfo(Base64.concat(1053 / 190, "") + pts);

						pts <<= 7;
						byte[] ptsbytes = BufferUtils.longToByteArray(pts);

						block[pptr + plen + 4] = (byte) (0x7E + (ptsbytes[7] & 0x80));	// pts most significant bit(1) + rsvd bits set to 1 (6 bits) + 1 bit of extended pts
						block[pptr + plen + 3] = (byte) (ptsbytes[6] & 0xFF);	// pts (16-23)
						block[pptr + plen + 2] = (byte) (ptsbytes[5] & 0xFF);	// pts (8-15)
						block[pptr + plen + 1] = (byte) (ptsbytes[4] & 0xFF);	// pts (0-7)
						block[pptr + plen + 0] = (byte) (ptsbytes[3] & 0xFF);	// rsvd bits set to 1, extended pts bit

						plen += 6;

						if (dataLen3 > 0)
						{
							System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + plen, dataLen3);
							plen += dataLen3;
						}

						// Recompute the payload size after the adaptation field
						dataLen = TS_PACKETLEN - plen - pesHdrLen;
						if (dataLen > groupLength - totalIndex)
							dataLen = (groupLength - totalIndex);

						// Set the flag
						writePCR = false;
					}
					// Pad with adaptation field if necessary
					else if (plen + dataLen + pesHdrLen < TS_PACKETLEN)
					{
						int adaptationFieldLen = (TS_PACKETLEN - (plen + dataLen + pesHdrLen));
						block[pptr + 3] |= 0x20;
						if (adaptationFieldLen > 1)
						{
							// Adaptation field len
							adaptationFieldLen--;
							block[pptr + plen++] = (byte) (adaptationFieldLen & 0xFF);
							block[pptr + plen++] = 0x00;
							adaptationFieldLen--;
							if (adaptationFieldLen > 0)
							{
								System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + plen, adaptationFieldLen);
								plen += adaptationFieldLen;
							}
						}
						else
						{
							// Adaptation field len
							block[pptr + plen++] = 0x00;
						}
					}

					// Set write pcr to false
					writePCR = false;

					if (writeTimecode)
					{
						// write pes header info for timestamp
						block[pptr + plen++] = (byte) 0x00;		// packet start code
						block[pptr + plen++] = (byte) 0x00;		// packet start code
						block[pptr + plen++] = (byte) 0x01;		// packet start code
						block[pptr + plen++] = audioStreamID;	// stream id

						int ptsLen = (writeDts ? 10 : 5);
						// Add the timestamp package length
						int pesPacketLen = groupLength + ptsLen + 3;
						if (mpegtsAlwaysSendZeroPacketLen)
							pesPacketLen = 0;

						BufferUtils.intToByteArray(pesPacketLen, block, pptr + plen, 2);
						plen += 2;

						// Output the pts/dts
						block[pptr + plen++] = (byte) 0x80;
						block[pptr + plen++] = (byte) (0x80 | (writeDts ? 0xC0 : 0x80));
						block[pptr + plen++] = (byte) ptsLen;

						pts = groupPts;
						if (debugLogging)
							logInfo(JSON.insert("", 203 / 55) + pts);
						block[pptr + plen + 4] = (byte) ((0x01 | ((pts & 0x7F) << 1)) & 0xFF);
						pts >>= 7;
						block[pptr + plen + 3] = (byte) (pts & 0xFF);
						pts >>= 8;
						block[pptr + plen + 2] = (byte) ((0x01 | ((pts & 0x7F) << 1)) & 0xFF);
						pts >>= 7;
						block[pptr + plen + 1] = (byte) (pts & 0xFF);
						pts >>= 8;
						block[pptr + plen + 0] = (byte) ((0x01 | ((pts & 0x07) << 1)) + (writeDts ? 0x30 : 0x20));
						plen += 5;

						if (writeDts)
						{
							pts = groupPts;
							block[pptr + plen + 4] = (byte) ((0x01 | ((pts & 0x7F) << 1)) & 0xFF);
							pts >>= 7;
							block[pptr + plen + 3] = (byte) (pts & 0xFF);
							pts >>= 8;
							block[pptr + plen + 2] = (byte) ((0x01 | ((pts & 0x7F) << 1)) & 0xFF);
							pts >>= 7;
							block[pptr + plen + 1] = (byte) (pts & 0xFF);
							pts >>= 8;
							block[pptr + plen + 0] = (byte) ((0x01 | ((pts & 0x07) << 1)) + (writeDts ? 0x10 : 0x20));
							plen += 5;
						}
					}

					// Write the data until we fill up the packet
					while (true)
					{
						int bytesToXfer = dataLen;
						if (bytesToXfer > fragmentLen - fragmentIndex)
							bytesToXfer = fragmentLen - fragmentIndex;

						System.arraycopy(fragmentBuf, fragmentOffset + fragmentIndex, block, pptr + plen, bytesToXfer);
						fragmentIndex += bytesToXfer;
						plen += bytesToXfer;
						totalIndex += bytesToXfer;
						dataLen -= bytesToXfer;

						if (fragmentIndex >= fragmentLen)
						{
							fragmentIndex = 0;
							if (waitingAAC.fragments.size() > 0)
							{
								frag = waitingAAC.fragments.remove(0);
								fragmentLen = frag.getLen();
								fragmentBuf = frag.getBuffer();
								fragmentOffset = frag.getOffset();
							}
						}

						if (plen >= (TS_PACKETLEN) || totalIndex >= groupLength)
							break;
					}

					// Only the first packet carries the PES header
					writeTimecode = false;

					isFirstAudioPacket = false;

					if (totalIndex >= groupLength)
						break;
				}
				waitingAAC.clear();
			}
			else if (packetType == 9)	// video
			{
				lastVideoTimecode = ts;

				FLVUtils.getVideoCodec(firstByte);
				byte[] buf = amfPacket.getData();
				int bufLen = amfPacket.getSize();

				// Codec-config frames are only decoded and saved
				boolean isCodecConfig = FLVUtils.isVideoCodecConfig(firstByte, secondByte);
				if (isCodecConfig)
				{
					// Save codec configuration frame
					if (secondByte == 0)
					{
						h264CodecConfigPart = H264Utils.breakApartAVCC(buf, 5, bufLen - 5);
						h264CodecConfigInfo = H264Utils.decodeAVCC(buf, 5);
					}
				}
				else
				{
					// Check flv packet timestamp offset
					int tcOffset = FLVUtils.getVideoTimecodeOffset(buf);

					// Decode timestamp, and presentation timestamp including the composition offset
					long dts = ts * 90L;
					long videoPts = (tcOffset == 0 ? dts : ((ts + tcOffset) * 90L));
					boolean writeDts = (tcOffset == 0 ? false : true);

					// Queue all the nals, prepend them with a built one
					List<PacketFragment> waitingVideo = new ArrayList<PacketFragment>();

					byte[] videoStartCode = new byte[4];
					videoStartCode[3] = 1;

					// Set the nal unit length (by default 4 for H264)
					int nalLength = 4;
					if (h264CodecConfigInfo != null)
						nalLength = h264CodecConfigInfo.getNALUnitLen();

					boolean hasSPS = false;
					boolean hasPPS = false;
					boolean hasAUD = false;

					int waitingNALfrag = 0;
					int waitingNALLen = 0;
					int vind = 5;
					while (vind + nalLength <= bufLen)
					{
						// Get the length of the nal unit
						int nalSize = BufferUtils.byteArrayToInt(buf, vind, nalLength);
						vind += nalLength;

						// Exit if there is an invalid nal size
						if (nalSize <= 0 || vind + nalSize > bufLen)
							break;

						// Get the nal type
						int nal_format = buf[vind] & 0x1F;
						switch (nal_format)
						{
							case 7:
								hasSPS = true;
								break;
							case 8:
								hasPPS = true;
								break;
							case 9:
								hasAUD = true;
								break;
						}

						//Add 0001 to the beginning of the NAL and queue it for writing
						waitingVideo.add(new PacketFragment(videoStartCode, 0, videoStartCode.length));
						waitingVideo.add(new PacketFragment(buf, vind, nalSize));

						// Compute the number of bytes waiting for transmission
						waitingNALfrag++;
						waitingNALLen += (nalSize + videoStartCode.length);

						// Advance vind
						vind += nalSize;
						if (vind >= bufLen)
							break;
					}

					// Setup the os vars
					int waitingList = 0;

					// Add an access unit delimiter if not sent
					int videoFrameType = FLVUtils.getFrameType(firstByte);
					if (!hasAUD)
					{
						if (!hasAUD)
						{
							byte audBuffer[] = new byte[6];
							audBuffer[3] = 0x01;	// Start delimiter
							audBuffer[4] = 0x09;	// Nal type
							// Access unit delimiter is an optional and simple nal unit
							// for RTP to help decoders to find the start of the next
							// NAl unit and thereby the end of a frame earlier.
							if (videoFrameType == 1)
								audBuffer[5] = 0x10; // Primary pict type: 0 I slice (intra)
							else if (videoFrameType == 3)
								audBuffer[5] = 0x50; // Primary pict type: 2 I, P and B slices
							else
								audBuffer[5] = 0x30; // Primary pict type: 1 I and P slices

							waitingVideo.add(waitingList++, new PacketFragment(audBuffer, 0, audBuffer.length));
							waitingNALLen += audBuffer.length;
							waitingNALfrag++;
						}
					}
					else
						waitingList += 2;

					// Check if need to add sps/pps for keyframes
					if (videoFrameType == 1)
					{
						if (!hasSPS || !hasPPS)
						{
							// Add an SPS nal for keyframes
							if (videoFrameType == 1)
							{
								if (hasSPS)
									waitingList += 2;
								else
								{
									if (h264CodecConfigPart != null && h264CodecConfigPart.sps != null)
									{
										byte spsBuf[] = new byte[4];
										spsBuf[3] = 0x01;	// Start delimiter

										waitingVideo.add(waitingList++, new PacketFragment(spsBuf, 0, spsBuf.length));
										waitingVideo.add(waitingList++, new PacketFragment(h264CodecConfigPart.sps, 0, h264CodecConfigPart.sps.length));
										waitingNALLen += (h264CodecConfigPart.sps.length + spsBuf.length);
										waitingNALfrag++;

									}
								}
							}
							if (videoFrameType == 1)
							{
								if (hasPPS)
									waitingList += 2;
								else
								{
									if (h264CodecConfigPart != null && h264CodecConfigPart.ppss != null)
									{
										for (byte[] pps : h264CodecConfigPart.ppss)
										{
											byte ppsBuf[] = new byte[4];
											ppsBuf[3] = 0x01;	// Start delimiter

											waitingVideo.add(waitingList++, new PacketFragment(ppsBuf, 0, ppsBuf.length));
											waitingVideo.add(waitingList++, new PacketFragment(pps, 0, pps.length));
											waitingNALLen += (pps.length + ppsBuf.length);
											waitingNALfrag++;

										}
									}
								}
							}
						}
					}

					// If we have anything to send
					if (waitingNALfrag > 0)
					{
						// Track the total index
						int totalIndex = 0;

						// Get the first waiting frame
						PacketFragment frag = waitingVideo.remove(0);
						int fragmentIndex = 0;
						int fragmentLen = frag.getLen();
						int fragmentOffset = frag.getOffset();
						byte[] fragmentBuf = frag.getBuffer();

						// Set the comp time
						long pcrtimecode = computePcrTimecode();

						int packetCounter = 0;
						int maxPesLength = 0xFFF2;
						if (mpegtsAlwaysSendZeroPacketLen)
							maxPesLength = Integer.MAX_VALUE;
						while (true)
						{
							// Each PES starts with a PES header and a PCR
							boolean writeTimecode = true;
							boolean writePCR = true;
							int index2 = 0;

							// Logic to handle max pes length (64K)
							int sendLen = waitingNALLen - totalIndex;
							if (sendLen > maxPesLength)
								sendLen = maxPesLength;
							packetCounter++;

							// Logic to split very large packets into logical size chunks
							while (true)
							{
								// Reserve the ts packet and set the timecode
								int plen = 0;	// Write index
								nowts = dts;
								reserveTsPacket(os, transportTrack, nowts);
								bytesXfered += TS_PACKETLEN;

								// Fill Header
								// SYNC -- with payload unit start bit set
								block[pptr + plen++] = (byte) TS_SYNCBYTE;
								block[pptr + plen++] = (byte) ((writeTimecode ? 0x40 : 0x00) + ((videoPID >> 8) & 0x1F));
								block[pptr + plen++] = (byte) (videoPID & 0xFF);

								// Set the TS counter (always write seq ctr)
								if (videoCCounter == -1)
									videoCCounter = 0x01L;
								else
									videoCCounter++;

								// Fill Header
								block[pptr + plen++] = (byte) (0x10 + (videoCCounter & 0x0F));	// Write payload only

								// Reserved bytes for pes header
								int pesHdrLen = 0;
								if (writeTimecode)
									pesHdrLen = 9 + (writeDts ? 10 : 5);

								// Compute the adaptation field length
								int dataLen = TS_PACKETLEN - plen - pesHdrLen;
								if (dataLen > sendLen - index2)
									dataLen = (sendLen - index2);

								// Check if we must write a PCR
								if (writePCR)
								{
									// Compute the offset
									block[pptr + 3] |= 0x20;

									int dataLen1 = 2 + 6;
									int dataLen2 = TS_PACKETLEN - plen - pesHdrLen - dataLen1;
									if (dataLen2 > sendLen - index2)
										dataLen2 = (sendLen - index2);

									// Use dataLen3 to force adaptation fiels to fill up entire packet
									int dataLen3 = 0;
									if (plen + dataLen2 + pesHdrLen + dataLen1 < TS_PACKETLEN)
										dataLen3 = TS_PACKETLEN - (plen + dataLen2 + pesHdrLen + dataLen1);

									// Adaptation field length: flags + PCR + padding
									block[pptr + plen++] = (byte) ((dataLen1 - 1 + dataLen3) & 0xFF);

									// PCR flag, discontinuity on the first packet, random access on keyframes
									block[pptr + plen++] = (byte) (((isFirstVideoPacket ? 0x90 : 0x10) | (videoFrameType == 1 ? 0x40 : 0x00)));

									// Write 6 bytes of pcr; 27mhz and ignore the extention
									// 33 bits of base (need 4 timestamp bytes, and 1 bit from the 5th byte)
									pts = pcrtimecode * 90L;
									if (debugLogging)
										logInfo(JSON.insert("", 7 + 34) + pts);

									pts <<= 7;
									byte[] ptsbytes = BufferUtils.longToByteArray(pts);

									block[pptr + plen + 4] = (byte) (0x7E + (ptsbytes[7] & 0x80));	// pts most significant bit(1) + rsvd bits set to 1 (6 bits) + 1 bit of extended pts
									block[pptr + plen + 3] = (byte) (ptsbytes[6] & 0xFF);			// pts (16-23)
									block[pptr + plen + 2] = (byte) (ptsbytes[5] & 0xFF);			// pts (8-15)
									block[pptr + plen + 1] = (byte) (ptsbytes[4] & 0xFF);			// pts (0-7)
									block[pptr + plen + 0] = (byte) (ptsbytes[3] & 0xFF);			// rsvd bits set to 1, extended pts bit

									plen += 6;

									if (dataLen3 > 0)
									{
										System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + plen, dataLen3);
										plen += dataLen3;
									}

									// Recompute the payload size after the adaptation field
									dataLen = TS_PACKETLEN - plen - pesHdrLen;
									if (dataLen > sendLen - index2)
										dataLen = (sendLen - index2);
								}
								else if (plen + dataLen + pesHdrLen < TS_PACKETLEN)
								{
									// Compute how much padding
									int adaptationFieldLen = (TS_PACKETLEN - (plen + dataLen + pesHdrLen));

									// When there is padding we MUST have an adaptation field - if we get here
									block[pptr + 3] |= 0x20;
									if (adaptationFieldLen > 1)
									{
										// Adaptation field len
										adaptationFieldLen--;
										block[pptr + plen++] = (byte) (adaptationFieldLen & 0xFF);
										block[pptr + plen++] = 0x00;
										adaptationFieldLen--;
										if (adaptationFieldLen > 0)
										{
											System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + plen, adaptationFieldLen);
											plen += adaptationFieldLen;
										}
									}
									else
										block[pptr + plen++] = 0x00;
								}

								// Only the first packet of a PES carries the PCR
								writePCR = false;

								if (writeTimecode)
								{
									// write pes header info for timestamp
									block[pptr + plen++] = (byte) 0x00;			// packet start code
									block[pptr + plen++] = (byte) 0x00;			// packet start code
									block[pptr + plen++] = (byte) 0x01;			// packet start code
									block[pptr + plen++] = videoStreamID;		// stream id

									int ptsLen = (writeDts ? 10 : 5);
									// Add the timestamp package length
									int pesPacketLen = sendLen + ptsLen + 3;
									if (mpegtsAlwaysSendZeroPacketLen)
										pesPacketLen = 0;

									if (pesPacketLen >= 65536)
										System.out.println(JSON.insert("", 43 * 33) + pesPacketLen);

									BufferUtils.intToByteArray(pesPacketLen, block, pptr + plen, 2);
									plen += 2;

									// Output the pts/dts
									block[pptr + plen++] = (byte) (packetCounter > 1 ? 0x80 : 0x84);
									block[pptr + plen++] = (byte) (0x80 | (writeDts ? 0xC0 : 0x80));
									block[pptr + plen++] = (byte) ptsLen;

									pts = videoPts;
									if (debugLogging)
										logInfo(Base64.concat(160 / 45, "") + pts);
									block[pptr + plen + 4] = (byte) ((0x01 | ((pts & 0x7F) << 1)) & 0xFF);
									pts >>= 7;
									block[pptr + plen + 3] = (byte) (pts & 0xFF);
									pts >>= 8;
									block[pptr + plen + 2] = (byte) ((0x01 | ((pts & 0x7F) << 1)) & 0xFF);
									pts >>= 7;
									block[pptr + plen + 1] = (byte) (pts & 0xFF);
									pts >>= 8;
									block[pptr + plen + 0] = (byte) ((0x01 | ((pts & 0x07) << 1)) + (writeDts ? 0x30 : 0x20));
									plen += 5;

									if (writeDts)
									{
										pts = dts;
										block[pptr + plen + 4] = (byte) ((0x01 | ((pts & 0x7F) << 1)) & 0xFF);
										pts >>= 7;
										block[pptr + plen + 3] = (byte) (pts & 0xFF);
										pts >>= 8;
										block[pptr + plen + 2] = (byte) ((0x01 | ((pts & 0x7F) << 1)) & 0xFF);
										pts >>= 7;
										block[pptr + plen + 1] = (byte) (pts & 0xFF);
										pts >>= 8;
										block[pptr + plen + 0] = (byte) ((0x01 | ((pts & 0x07) << 1)) + (writeDts ? 0x10 : 0x20));
										plen += 5;
									}
								}

								// Write the data until we fill up the packet
								while (true)
								{
									int bytesToXfer = dataLen;
									if (bytesToXfer > fragmentLen - fragmentIndex)
										bytesToXfer = fragmentLen - fragmentIndex;

									System.arraycopy(fragmentBuf, fragmentOffset + fragmentIndex, block, pptr + plen, bytesToXfer);
									fragmentIndex += bytesToXfer;
									plen += bytesToXfer;
									totalIndex += bytesToXfer;
									dataLen -= bytesToXfer;
									index2 += bytesToXfer;

									// Remove the next fragment if not at end
									if (fragmentIndex >= fragmentLen)
									{
										fragmentIndex = 0;
										if (waitingVideo.size() > 0)
										{
											frag = waitingVideo.remove(0);
											fragmentOffset = frag.getOffset();
											fragmentLen = frag.getLen();
											fragmentBuf = frag.getBuffer();
										}
									}

									if (plen >= TS_PACKETLEN || index2 >= sendLen || totalIndex >= waitingNALLen)
										break;
								}

								// Only the first packet carries the PES header
								writeTimecode = false;

								// Set that we are not doing the first packet anymore
								isFirstVideoPacket = false;

								if (index2 >= sendLen || totalIndex >= waitingNALLen)
									break;
							}

							if (totalIndex >= waitingNALLen)
								break;
						}
					}
				}
			}
		}


		// Make sure to flush the final packet
		if (transportTrack != null && bytesXfered > 0 && mpegtsFlushEveryPacket)
			flushBlock(os, transportTrack, false, nowts, packetType == 9);
		return bytesXfered;
	}

	@Override
	public int flushPackets(OutputStream os, IMediaStream stream, RTPTrack rtpTrack)
	{
		return 0;
	}

	@Override
	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket amf3VideoPacket, AMFPacket amf3AudioPacket)
	{
		if (amf3VideoPacket == null)
			return;

		// Grab the audio codec type and object_type (from decoder specific info)
		if (amf3VideoPacket.getType() == 8)
		{
			audioCodec = FLVUtils.getAudioCodec(amf3VideoPacket);
			// If this is an AAC stream then
			if (audioCodec == 10 && amf3AudioPacket != null && amf3AudioPacket.getSize() > 2)
			{
				byte[] audioBuf = amf3AudioPacket.getData();
				if (audioBuf != null)
				{
					AACFrame frame = AACUtils.decodeAACCodecConfig(audioBuf, 2);
					if (frame != null)
						audioObjectType = frame.getProfileObjectType();
				}
			}

			if (debugLogging)
				logInfo(JSON.insert("", -9 - -31) + audioCodec + Base64.concat(10 + 10, "") + audioObjectType);
		}
		else if (amf3VideoPacket.getType() == 9)
			videoCodec = FLVUtils.getVideoCodec(amf3VideoPacket);
	}

	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket amfVideoPacket, AMFPacket amfAudioPacket, int packetSize, int packetCount)
	{
		StringBuffer sdpInfo = new StringBuffer();

		int timeScale = 90000;

		try
		{
			sdpInfo.append(JSON.insert("", 53 + 26) + sdpTypeId + JSON.insert("", 289 / 43) + timeScale + Base64.concat(49 * 57, ""));
		}
		catch (Exception e)
		{
			logError(JSON.insert("", 928 / 159), e);
		}

		RTPDescribeInfo descrInfo = new RTPDescribeInfo();
		descrInfo.setSDPStr(sdpInfo.toString());
		descrInfo.setTimescale(timeScale);
		descrInfo.setSDPTypeId(sdpTypeId);

		return descrInfo;
	}

	private final String getLogPrefix()
	{
		if (logPrefix == null && transportTrack != null)
		{
			try
			{
				logPrefix = "" + transportTrack.getStream().getAppName() + "" + transportTrack.getStream().getAppInstanceName() + "" + transportTrack.getStream().getStreamName()
						+ JSON.insert("", 16 - 49);
			}
			catch (Exception e)
			{
			}
		}

		if (logPrefix == null)
			return "";
		return logPrefix;
	}

	private final void logInfo(String msg)
	{
		WMSLoggerFactory.getLogger(RTPPacketizerMPEGTS.class).info(getLogPrefix() + msg);
	}

	private final void logError(String msg, Throwable e)
	{
		WMSLoggerFactory.getLogger(RTPPacketizerMPEGTS.class).error(getLogPrefix() + msg, e);
	}
}
