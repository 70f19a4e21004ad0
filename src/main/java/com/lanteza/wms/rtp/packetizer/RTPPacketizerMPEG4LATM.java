/*
 * Turns AAC audio packets into RTP packets that each carry one raw frame behind a LATM length
 * prefix, and builds the SDP text that describes the track. getDescribeInfo and handleAMFPacket
 * share the timescale, channels and sampleCount fields. getDescribeInfo fills them from the
 * caller, the codec config packet and the stream's RTP audio track. handleAMFPacket reads the
 * config packet itself only while timescale is still negative. Each handled packet goes to the
 * RTCP sender first and is then queued as one pending block and written at once, so flushPackets
 * has nothing left to send.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public class RTPPacketizerMPEG4LATM extends RTPPacketizerAudioBase implements IRTPPacketizer
{

	/**
	 * Audio sample rate used for RTP timestamps; -1 means not yet known, and a value of zero or
	 * below makes handleAMFPacket send nothing but RTCP.
	 */
	protected int timescale = -1;
	protected int channels = -1;
	/**
	 * Added to the last RTP timestamp for each frame while timestamps stay continuous;
	 * getDescribeInfo may double it.
	 */
	protected int sampleCount = 1024; // samples per AAC frame
	/**
	 * Rate and scaled timestamp of the previous frame; both are -1 until the first frame, and a
	 * rate change restarts the sequence from the packet's own timecode.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	
	public RTPPacketizerMPEG4LATM()
	{
		sdpTypeId = 96;
	}
	
	@Override
	public int handleAMFPacket(OutputStream outStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket,
			long timecode)
	{
		// RTCP goes out before any media check, so its byte count is returned even for packets
		// skipped below.
		int totalRTPBytesSent = rtcpSender.sendRTCP(outStream, this, stream, rtpTrack, amfPacket, timecode);

		try
		{
			// Two header bytes plus at least two payload bytes are needed; smaller packets produce
			// only RTCP.
			if (amfPacket.getSize() >= 4)
			{
				int frameTypeInfo = amfPacket.getFirstByte();
				int aacHeader = amfPacket.getSecondByte();
	
				// AAC packets other than raw frames are skipped
				if (FLVUtils.getAudioCodec(frameTypeInfo) == 10 && aacHeader != 1)
					return totalRTPBytesSent;
	
				// Runs only while timescale is negative; the config is decoded in place past its
				// two header bytes, and a failed decode leaves timescale negative so the lookup
				// repeats on the next packet.
				if (timescale < 0)
				{
					AMFPacket configAmfPacket = stream.getAudioCodecConfigPacket(timecode);
					if (configAmfPacket != null && configAmfPacket.getSize() >= 4)
					{
						byte[] configBuffer = configAmfPacket.getData();
						AACFrame aacFrame = AACUtils.decodeAACCodecConfig(configBuffer, 2);
						if (aacFrame != null)
						{
							timescale = aacFrame.getSampleRate();
							channels = aacFrame.getChannels();
							sampleCount = aacFrame.getSampleCount();
						}
					}
				}
	
				// RTP timestamps are based on the audio timescale
				if (timescale <= 0)
					return totalRTPBytesSent;
	
				// scale the timecode to the audio timescale
				long timecodeScaled = Math.round(timecode * timescale / 1000.0);
				
				// keep timestamps continuous while they match the expected frame spacing
				if (lastAACSampleRate == -1 || lastAACSampleRate != timescale)
				{
					// On the first frame or after a rate change the timestamp comes straight from
					// the timecode, e.g. 1000 ms at 44100 Hz gives 44100.
					lastAACSampleRate = timescale;
					lastAACTimecode = Math.round(timecode * lastAACSampleRate / 1000.0);
				}
				else
				{
					// Otherwise the timestamp is predicted as one frame after the last: with 1024
					// samples at 44100 Hz and a packet at 1023 ms the prediction is 45124, which
					// maps back to 1023 ms and is kept.
					timecodeScaled = lastAACTimecode + sampleCount;
					// If the prediction maps back more than 1 ms away from the real timecode, as
					// after a jump from 1023 to 2000 ms, the timestamp resyncs to the scaled
					// timecode (88200) and continuity restarts there.
					if ((int) Math.abs((Math.round(timecodeScaled * 1000.0 / (double) lastAACSampleRate) - timecode)) > 1)
					{
						lastAACTimecode = Math.round(timecode * lastAACSampleRate / 1000.0);
						timecodeScaled = lastAACTimecode;
					}
					else
						lastAACTimecode = timecodeScaled;
				}
	
				// change the AAC packet into an RTP LATM frame
				byte[] srcBytes = amfPacket.getData();
				// The two audio header bytes are dropped; only the raw frame goes into the
				// payload.
				int srcSize= amfPacket.getSize() - 2;
				int pos = 0;
				
				// prefix the payload length, up to 255 per byte
				byte auHeaderLengthSizeBuffer[] = new byte[srcSize / 0xff + 1];
				int auHeaderLengthSizePos = 0;
				
				int diff = srcSize;
				while (diff > 0xff)
				{
					auHeaderLengthSizeBuffer[auHeaderLengthSizePos] = (byte)0xff;
					auHeaderLengthSizePos++;
					diff -= 0xff;
				}
				
				// A length byte of 0xFF means another length byte follows, so a remainder of
				// exactly 255 has to be closed with an extra 0x00.
				if (diff == 0xff)
				{
					auHeaderLengthSizeBuffer[auHeaderLengthSizePos] = (byte)0xff;
					auHeaderLengthSizePos++;
					auHeaderLengthSizeBuffer[auHeaderLengthSizePos] = (byte)0x00;
					auHeaderLengthSizePos++;
				}
				else
				{
					auHeaderLengthSizeBuffer[auHeaderLengthSizePos] = (byte)diff;
					auHeaderLengthSizePos++;
				}
				
				// The first 12 bytes, the size of the fixed RTP header, are not written here; the
				// length prefix and then the frame follow them.
				int outSize = 12 + auHeaderLengthSizePos + srcSize;
				byte[] outBytes = new byte[outSize];
	
				addPendingBlock(new RTPPacketizerBase.PendingBlock(outBytes,outSize,timecodeScaled));
				
				System.arraycopy(auHeaderLengthSizeBuffer,0,outBytes,pos + 12,auHeaderLengthSizePos);
				System.arraycopy(srcBytes, 2, outBytes, pos + 12 + auHeaderLengthSizePos, srcSize);
	
				int pktsSent = writePendingBlocks(outStream, rtpTrack, sdpTypeId);
				totalRTPBytesSent += pktsSent;
			}
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(JSON.insert("", 125 + 4), e);
		}

		return totalRTPBytesSent;
	}

	/**
	 * Nothing is held between calls, since each frame is written as soon as it is handled.
	 */
	@Override
	public int flushPackets(OutputStream outStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		return 0;
	}

	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket amfPacket,
			AMFPacket configAmfPacket, int bufferTime, int audioTimescale)
	{

		StringBuffer sdpBuffer = new StringBuffer();
		// Resets channels and timescale, so a describe call replaces values that handleAMFPacket
		// found earlier.
		channels = 0;
		
		timescale = audioTimescale;

		try
		{
			long firstTimecode = amfPacket == null ? 0L : amfPacket.getAbsTimecode();
			int bps = 0;
			String configData = null;
			int mTrackID = -1;
			// Defaults used when the stream has no matching RTP audio track: size length 15, index
			// length 2 and bps 0, while mTrackID -1 leaves its parameter out.
			int sizeLength = 10+5;
			int indexLength = 1+1;
			int codecChannels=-1;
			int codecTimescale=-1;
			
			
			if(stream!=null)
			{
				RTPStream rtpStream = stream.getRTPStream();
				if(rtpStream!=null)
				{
					RTPTrack audioTrack = rtpStream.getAudioTrack();
					if(audioTrack!=null)
					{
						String audioCodec = audioTrack.getTrackInfo(JSON.insert("", 117 - 79));
						// Only a track whose codec info matches this value supplies SDP
						// parameters; a missing entry sets its number to -1 so the parameter is
						// omitted, while an unparsable one keeps the default.
						if(audioCodec!=null && audioCodec.equalsIgnoreCase(Base64.concat(757 / 112, "")))
						{
							String bpsStr = audioTrack.getTrackInfo(Base64.concat(49 * 35, ""));
							if(bpsStr!=null)
							{
								try
								{
									bps=Integer.parseInt(bpsStr);
								}
								catch(Exception e1){}							
							}
							else
								bps=-1;
							
							String configDataStr = audioTrack.getTrackInfo(JSON.insert("", 202 / 53));
							if(configDataStr!=null)
								configData=configDataStr;
							
							String mTrackIDStr = audioTrack.getTrackInfo(Base64.concat(43 * 37, ""));
							if(mTrackIDStr!=null)
							{
								try
								{
									mTrackID=Integer.parseInt(mTrackIDStr);
								}
								catch(Exception e1){}							
							}
							else
								mTrackID=-1;
							
							String sizeLengthStr = audioTrack.getTrackInfo(JSON.insert("", 995 / 249));
							if(sizeLengthStr!=null)
							{
								try
								{
									sizeLength=Integer.parseInt(sizeLengthStr);
								}
								catch(Exception e1){}							
							}
							else
								sizeLength=-1;
							
							String indexLengthStr = audioTrack.getTrackInfo(Base64.concat(25 * 5, ""));
							if(indexLengthStr!=null)
							{
								try
								{
									indexLength=Integer.parseInt(indexLengthStr);
								}
								catch(Exception e1){}							
							}
							else
								indexLength=-1;
							
							codecTimescale=audioTrack.getTimescale();
							codecChannels=audioTrack.getChannelCount();
						}
					}
				}
			}

			// Fallback AAC settings for the generated mux config when no codec config packet
			// decodes.
			int aacProfile = 2;
			int aacFreqIdx = 4;
			int aacChannelIdx = 2;
			int aacFrameLengthFlag = 0;
			int aacExtByte1 = 255;
			byte extraDataBytes[] = new byte[1];

			if (configAmfPacket != null)
			{
				if (configAmfPacket.getSize() >= 4)
				{
					// The config is copied without its two header bytes, so here it is decoded
					// from offset 0.
					byte[] configBuffer = new byte[configAmfPacket.getSize() - 2];
					System.arraycopy(configAmfPacket.getData(), 2, configBuffer, 0, configBuffer.length);
					AACFrame aacFrame = AACUtils.decodeAACCodecConfig(configBuffer, 0);
					if (aacFrame != null)
					{
						// A timescale from the caller wins; the config's sample rate is used only
						// when none was given.
						if (timescale <= 0)
							timescale = aacFrame.getSampleRate();

						channels = aacFrame.getChannels();
						aacProfile = aacFrame.getProfileObjectType();
						aacFreqIdx = aacFrame.getRateIndex();
						aacChannelIdx = aacFrame.getChannelIndex();
					}
				}

			}

			// Without config data from the track, a mux config is built from the AAC settings; the
			// fields below add up to exactly 48 bits, filling the 6 bytes, and the result is
			// hex-encoded.
			if(configData==null)
			{
				byte[] extraDataBytes2 = new byte[6];

				BitWriter extraDataWriter = new BitWriter(extraDataBytes2);
				extraDataWriter.putInt(1, 0); // audioMuxVersion
				extraDataWriter.putInt(1, 1); // allStreamsSameTimeFraming
				extraDataWriter.putInt(6, 0); // numSubFrames
				extraDataWriter.putInt(4, 0); // numProgram
				extraDataWriter.putInt(3, 0); // numLayer
				extraDataWriter.putInt(5, aacProfile); // profile
				extraDataWriter.putInt(4, aacFreqIdx); // sampleRate
				extraDataWriter.putInt(4, aacChannelIdx); // channel
				extraDataWriter.putInt(3, aacFrameLengthFlag); // frameLength
				extraDataWriter.putInt(1, 0); // dependsOnCoder
				extraDataWriter.putInt(1, 0); // frameLengthFlag
				extraDataWriter.putInt(1, 0); // extensionFlag
				extraDataWriter.putInt(8, aacExtByte1); // fillByte
				extraDataWriter.putInt(6, 0); // fillByte

				configData = BufferUtils.encodeHexString(extraDataBytes2);
			}
			
			// A positive track timescale overrides the one found above, and so do the track's
			// channels; if it is higher, e.g. 48000 against a config rate of 24000, the per-frame
			// timestamp step doubles from 1024 to 2048.
			if(codecTimescale>0)
			{
				if(codecTimescale>timescale)
					sampleCount=sampleCount<<1;

				timescale=codecTimescale;
				channels=codecChannels;
			}

			// The first SDP line combines the payload type, timescale and channel count.
			sdpBuffer.append(JSON.insert("", 78 - 58) + sdpTypeId + JSON.insert("", 55 * 33) + timescale + "" + channels
					+ JSON.insert("", 1356 / 230));
			
			String configParametersString = "";

			// Each parameter is appended with its own leading text only when set, meaning a
			// non-negative number or non-null config, and the config goes in upper case.
			if(sizeLength>=0)
				configParametersString += JSON.insert("", 51 - -54) + sizeLength;

			if(indexLength>=0)
				configParametersString += Base64.concat(29 - 33, "") + indexLength;

			if(bps>=0)
				configParametersString += JSON.insert("", 160 / 35) + bps;
			
			if(configData!=null)
				configParametersString += Base64.concat(31 - 11, "") + configData.toUpperCase();
			
			if(mTrackID>=0)
				configParametersString += JSON.insert("", 17 * 7) + mTrackID;
			
			// Drops the first character, the one leading whichever parameter was appended first.
			if (configParametersString.length() > 0)
				configParametersString = configParametersString.substring(1);
			
			sdpBuffer.append(Base64.concat(13 * 31, "") + sdpTypeId + " " + configParametersString + JSON.insert("", -43 - 12));

		} catch (Exception e)
		{
			// After an exception the SDP text built so far is still returned with the current
			// timescale and channels.
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(JSON.insert("", 11 - -14), e);
		}

		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdpBuffer.toString());
		describeInfo.setTimescale(timescale);
		describeInfo.setChannels(channels);
		describeInfo.setSDPTypeId(sdpTypeId);

		return describeInfo;
	}

}
