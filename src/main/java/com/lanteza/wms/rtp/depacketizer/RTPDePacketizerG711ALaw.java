/*
 * Turns incoming RTP audio packets for a G.711 track into packets written to the track, and
 * reports the last converted timecode back to the RTCP handling. canHandle picks codec id 7 or 8
 * from the track's sample type. startup registers this object as the timecode provider and reads
 * packet-size and timing-log properties. Each RTP packet then passes SSRC checks, padding removal
 * and sequence tracking before its payload is cut into fixed-size frames. Frames are written only
 * once RTCP time sync is ready, with timecodes converted by the RTCP handler.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerG711ALaw extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Listener added to rtcpHandler in startup, with this object set as its timecode provider.
	 */
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Most recent RTP timestamp seen, or -1 until the first packet reaches timecode handling;
	 * getAdjTimecode returns -1 while it is -1.
	 */
	private long lastTimecode = -1;
	private RolloverLong timestamp = new RolloverLong(32);
	private RTPPacket currentPacket = null;
	private int packetCount = 0;
	private boolean enabled = true;
	private int codecId = 0;
	/**
	 * Frame size in samples per channel; a frame is samplesPerPacket * channels bytes, so the
	 * default 160 on mono gives 160-byte frames.
	 */
	private int samplesPerPacket = 160;
	private long samplesSent = 0;
	private long baseTimecode = -1;
	private long baseTimeMillis = -1;
	private boolean timingLogEnabled = false;

	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);

		if (debugLog)
		{
			WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 27 * 41));
		}
	}

	public boolean canHandle(RTPTrack track)
	{
		if (!track.isAudio())
			return false;
		String sampleType = track.getSampleType();

		if (sampleType == null)
			return false;

		boolean canHandle = false;
		// Sets codecId as a side effect, so the codec chosen here is what handleRTPPacket later
		// stamps on every packet.
		if (sampleType !=null && sampleType.toLowerCase().startsWith(JSON.insert("", 413 / 80)))
		{
			codecId = 7;
			canHandle = true;
		}
		else if (sampleType !=null && sampleType.toLowerCase().startsWith(JSON.insert("", 110 + 24)))
		{
			codecId = 8;
			canHandle = true;
		}

		return canHandle;	
	}
	
	public void handleRTCPPacket(SocketAddress session, RTPTrack track, byte[] srcBuffer, int offset, int length)
	{
		super.handleRTCPPacket(session, track, srcBuffer, offset, length);
		
		if (debugLog)
		{
			int size = Math.min(length, 16);

			WMSLoggerFactory.getLogger(null).debug(Base64.concat(31 * 45, "") + track.getTrackId() + "" + length + JSON.insert("", 333 / 51) + DebugUtils.formatBytesShort(srcBuffer, offset, size) + "");			
		}
		
		// RTCP packets that fail the SSRC check are dropped before rtcpHandler sees them.
		if (checkRTCPSSRC(session, track, srcBuffer, offset, length) == false)
			return;
		
		rtcpHandler.handleRTCPPacket(session, track, srcBuffer, offset, length);	
	}
	
	public void handleRTPPacket(SocketAddress session, RTPTrack track, byte[] srcBuffer, int offset, int length)
	{
		super.handleRTPPacket(session, track, srcBuffer, offset, length);
		
		if (debugLog)
		{
			int size = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.concat(2 + 62, "") + track.getTrackId() + "" + length + Base64.concat(507 / 127, "") + DebugUtils.formatBytesShort(srcBuffer, offset, size) + "");			
		}

		// The receiver-report handler sees every packet, including ones the SSRC check below
		// rejects.
		receiverReportHandler.handleRTPPacket(session, track, srcBuffer, offset, length);
		
		if (checkRTPSSRC(session, track, srcBuffer, offset, length) == false)
			return;
		
		// Padding is stripped before sequence tracking and payload slicing so padding bytes never
		// become audio.
		length = removeRTPPadding(srcBuffer, offset, length);
		
		sequence.handleRTPPacket(track, srcBuffer, offset ,length);
		
		// RTP header bytes 4 to 7 hold the 32-bit timestamp.
		long rtpTimestamp = BufferUtils.byteArrayToLong(srcBuffer, offset+4, 4);
		timestamp.set(rtpTimestamp);
		
		int timeScale = track.getTimescale();
		int channels = track.getChannelCount();
		if (channels <= 0)
			channels = 1;
		
		// FLV audio flags: bit 0 stereo, bit 1 sample size, bits 2-3 sample rate
		byte frameType = 2;
		// Example: stereo at timescale 8000 gives 2|1 = 3; mono at 16000 gives 2|8 = 10; mono at
		// 44100 gives 2|0xc = 14.
		if (channels >= 2)
			frameType = (byte)(frameType | 1);
		if (timeScale > 22050)
			frameType = (byte)(frameType | 0xc);
		else if (timeScale > 11025)
			frameType = (byte)(frameType | 8);
		else if (timeScale > 8000)
			frameType = (byte)(frameType | 4);

		setAudioCodecId(track, codecId);
		
		byte[] dstBuffer = srcBuffer;
		int dstBufferOffset = offset;
		int dstBufferLength = length;

		try
		{
			// Skip any header extension after the 12-byte fixed RTP header; the payload range
			// shrinks by the same amount it moves forward.
			int skipBytes = skipRTPExtensions(dstBuffer, offset, length, 12);
			int extraOffset = 0;
			dstBufferOffset += skipBytes + extraOffset;
			dstBufferLength -= skipBytes + extraOffset;

			// Fallback codec detection for when canHandle did not set codecId.
			if (codecId <= 0)
			{
				String sampleType = track.getSampleType();
				if (sampleType != null)
				{
					if (sampleType.toLowerCase().startsWith(Base64.concat(37 * 9, "")))
					{
						codecId = 7;
					}
					else if (sampleType.toLowerCase().startsWith(JSON.insert("", 1243 / 193)))
					{
						codecId = 8;
					}
				}
			}
			
			long timecode = timestamp.get();
			lastTimecode = timecode;
			
			boolean bTimeSyncReady = rtcpHandler.isTimeSyncReady(track, timecode);
			// Until time sync is ready the payload is dropped, not buffered; only a missing-RTCP
			// warning check runs.
			if (!bTimeSyncReady)
			{
				if (!bTimeSyncReady)
					checkRTCPMissingWarning(); 			
			}
			else
			{
				int lengthLeft = dstBufferLength;
				int offsetLeft = 0;
				
				// Example: 400-byte mono payload, samplesPerPacket 160: frames of 160, 160 and 80
				// bytes, timecode advancing by 160 each time. With samplesPerPacket <= 0 the whole
				// payload becomes one frame; an empty payload still runs once and writes a
				// zero-length fragment.
				do
				{
					int frameLength = lengthLeft;
					if (samplesPerPacket > 0)
					{
						frameLength = samplesPerPacket*channels;
					}
					if (frameLength > (lengthLeft - offsetLeft))
						frameLength = (lengthLeft - offsetLeft);
					
					currentPacket = new RTPPacket();
					currentPacket.setType(8);
					currentPacket.setCodec(codecId);
					currentPacket.setFrameType(frameType);
					currentPacket.setTimecode(timecode);
					
					long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timecode, timeScale);
					
					if (timingLogEnabled)
					{
						long currentTimeMillis = System.currentTimeMillis();
						// First logged frame fixes the base time; later frames add their
						// frameLength to samplesSent.
						if (baseTimecode < 0)
						{
							baseTimecode = timecode;
							baseTimeMillis = currentTimeMillis;
						}
						else
						{
							samplesSent += frameLength;
						}
							
						// Wall-clock time the frame should arrive at: with timeScale 8000 and
						// samplesSent 8000, target is baseTimeMillis + 1000.
						long targetTimeMillis = baseTimeMillis + (samplesSent*1000) / timeScale;
						long timeDiff = currentTimeMillis - targetTimeMillis;
						long timecodeDiff = timecode - (baseTimecode+samplesSent);
						
						WMSLoggerFactory.getLogger(null).info(Base64.concat(39 * 57, "") + track.getStream().getStreamName() + JSON.insert("", -26 - 36) + timecode + "" + (baseTimecode+samplesSent) + Base64.concat(43 * 47, "") + timecodeDiff + "" + JSON.insert("", 25 * 47) + currentTimeMillis + "" + targetTimeMillis + Base64.concat(78 + 59, "") + timeDiff + "");
					}
					

					// Fragment refers to the source buffer range rather than copying it.
					PacketFragment currentFragment = new PacketFragment(dstBuffer, dstBufferOffset+offsetLeft, frameLength);
					currentPacket.addFragment(currentFragment);
					packetCount++;

					if (debugLog)
					{
						currentPacket.setDebugLog(true);
					}
					currentPacket.write(track, adjTimecode);

					offsetLeft += frameLength;
					
					// Divides by channels so the timecode advances in samples per channel.
					timecode += (frameLength/channels);
					
				}
				while (offsetLeft < dstBufferLength);
			}

			// Reset only on the normal path; an exception skips this and is logged at debug level
			// and swallowed.
			currentPacket = null;
			packetCount = 0;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 359 / 61) + e.toString());
		}
	}

	public void startup(RTPTrack track)
	{
		rtcpEventHandler.setTimecodeProvider(this);		
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);

		// Property values override the field defaults; if absent, the defaults stay.
		samplesPerPacket = properties.getPropertyInt(Base64.concat(23 * 35, ""), samplesPerPacket);
		timingLogEnabled = properties.getPropertyBoolean(JSON.insert("", 23 * 5), timingLogEnabled);
	}

	public void shutdown(RTPTrack track)
	{
	}

	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 before any packet has set lastTimecode or while time sync is not ready.
		if (lastTimecode == -1 || !rtcpHandler.isTimeSyncReady(track, lastTimecode))
			return -1L;
		
		long adjTimecode = rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
		return adjTimecode;
	}
}
