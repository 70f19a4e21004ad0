/*
 * Reassembles H.264 video frames from RTP packets that use the RFC 3984 payload format, covering
 * single NAL units, STAP-A aggregates and FU-A fragments, and writes each NAL unit into an
 * RTPPacket behind a 4-byte big-endian length. handleRTPPacket checks the SSRC, strips padding and
 * tracks sequence numbers; when the 32-bit RTP timestamp changes, it passes the frame built so far
 * to sendPacket. A sequence gap drops the partial frame and discards packets until the next
 * timestamp change, after which assembly resumes. sendPacket holds one frame back, so a held frame
 * whose successor has an earlier timecode gets a new timecode and offset before the base class
 * receives it. startup registers the RTCP listener and sets the log context; getAdjTimecode
 * converts the latest accepted RTP timestamp through RTCP time sync.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerRFC3984H264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Extended sequence counter, updated from every packet that passes the SSRC check; its
	 * longValue() is compared against lastSequence.
	 */
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Frame being assembled for the current RTP timestamp; null between frames and after any drop.
	 */
	private RTPPacket currentPacket = null;
	private byte[] cachedBytesA = null;
	private byte[] cachedBytesB = null;
	private Object lock = new Object();
	/**
	 * RTP timestamp of the last accepted packet; stays -1 until one is accepted, which makes
	 * getAdjTimecode return -1.
	 */
	private long timecodeAnchor = -1;
	private long lastSequence = -1;
	/**
	 * While true, packets are discarded until the RTP timestamp changes, so assembly restarts at a
	 * frame boundary.
	 */
	private boolean waitForFirstEnd = false;
	private int skipCount = 0;
	private boolean pendingFlag = false;
	/**
	 * Running byte count of the FU-A unit being rebuilt, including its one reconstructed NAL
	 * header byte.
	 */
	private int pendingFragmentSize = 0;
	/**
	 * Five-byte prefix of the FU-A unit being rebuilt: four length bytes filled in by
	 * flushFragmentHeader, then the NAL header byte.
	 */
	private byte[] fragmentHeader = null;
	private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();
	/**
	 * Holds the 32-bit RTP timestamp field of each packet.
	 */
	private RolloverLong rtpTimestamp = new RolloverLong(32);
	private boolean codecConfigFound = false;
	private long previousTimecode = -1;
	private long lastTimestamp = -1;
	/**
	 * Frame held back by sendPacket until the next frame arrives.
	 */
	private RTPPacket pendingPacket = null;
	/**
	 * Count of consecutive packets that did not follow lastSequence; reset whenever a packet is
	 * accepted.
	 */
	private int gapCount = 0;
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	
	private boolean convertStartCodes = false;
	private long maxPacketSize = 0;
	private String streamContext = JSON.insert("", 1293 / 243);
	/**
	 * One bit per unsupported packetization type, so each warning is logged once per instance: 1
	 * STAP-B, 2 MTAP16, 4 MTAP24, 8 FU-B.
	 */
	private int warningFlags = 0;
 
	public void init(RTPContext rtpContext, RTPDePacketizerItem properties)
	{
		super.init(rtpContext, properties);
		
		// Reads two settings from the properties, keeping the field defaults when a setting is
		// absent.
		convertStartCodes = this.properties.getPropertyBoolean(JSON.insert("", -50 - -55), convertStartCodes);
		maxPacketSize = this.properties.getPropertyLong(Base64.concat(79 - 35, ""), maxPacketSize);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.concat(923 / 173, "")); 
	}

	public boolean canHandle(RTPTrack track)
	{
		return track.isVideo();
	}

	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] ssrcBuffer, int offset, int size)
	{
		super.handleRTCPPacket(remoteAddress, track, ssrcBuffer, offset, size);

		if (debugLog)
		{
			int length = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.concat(-59 - -34, "") + track.getTrackId() + "" + size + JSON.insert("", 106 + 100) + DebugUtils.formatBytesShort(ssrcBuffer, offset, length) + ""); 
		}

		if (!this.checkRTCPSSRC(remoteAddress, track, ssrcBuffer, offset, size))
			return;

		rtcpHandler.handleRTCPPacket(remoteAddress, track, ssrcBuffer, offset, size);
	}

	/**
	 * Latches: once the track reports codec config, later calls return true without asking again.
	 */
	protected boolean isCodecConfig(RTPTrack track)
	{
		if (!codecConfigFound)
			codecConfigFound = track.isCodecConfig();
		return codecConfigFound;
	}

	protected byte[] getCodecConfig(RTPTrack track)
	{
		return track.getCodecConfig();
	}
	
	/**
	 * Closes the FU-A unit in progress, if any, by writing its total size big-endian into the
	 * first four header bytes; for example, 1399 becomes 00 00 05 77. It must run before another
	 * NAL unit starts and before the frame is sent, otherwise those length bytes stay unwritten.
	 */
	private final void flushFragmentHeader()
	{
		if (fragmentHeader != null)
		{
			fragmentHeader[0] = (byte)((pendingFragmentSize >> 24) & 0xff);
			fragmentHeader[1] = (byte)((pendingFragmentSize >> 16) & 0xff);
			fragmentHeader[2] = (byte)((pendingFragmentSize >> 8) & 0xff);
			fragmentHeader[3] = (byte)((pendingFragmentSize & 0xff));
		}
		fragmentHeader = null;
		pendingFragmentSize = 0;
	}
	
	/**
	 * Creates a frame only when none exists, so the timecode from the first call for a frame is
	 * kept.
	 */
	private final void beginPacket(long timecode)
	{
		if(currentPacket == null)
		{
			int videoCodecId=7;
			int videoFrameType=1;

			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(videoCodecId);
			currentPacket.setFrameType(videoFrameType);
			currentPacket.setTimecode(timecode);			
		}
	}
	
	/**
	 * Builds a log prefix from the stream name, or fixed text when track is null, plus the current
	 * time formatted in the system time zone and locale.
	 */
	public static String logTimeContext(RTPTrack track)
	{
		String logStr = "";
		Date dNow = new Date();
		FastDateFormat formatter = FastDateFormat.getInstance(Base64.concat(-9 - -63, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		logStr += (track == null) ? JSON.insert("", 257 / 78) : track.getStream().getStreamName();
		logStr += JSON.insert("", 893 / 223) + formatter.format(dNow) + Base64.concat(17 - 47, "");			
		return logStr;
	}
	
	public static String logContext(RTPTrack track)
	{
		String logStr = "";
		logStr += (track == null) ? JSON.insert("", 24 + 48) : track.getStream().getStreamName();
		return logStr;
	}
	
	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] buffer, int offset, int size)
	{
		super.handleRTPPacket(remoteAddress, track, buffer, offset, size);

		if (debugLog)
		{
			int length = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 822 / 215) + track.getTrackId() + "" + size + JSON.insert("", 55 * 29) + DebugUtils.formatBytesShort(buffer, offset, length) + ""); 
		}

		this.receiverReportHandler.handleRTPPacket(remoteAddress, track, buffer, offset, size);

		// check SSRC
		if (!this.checkRTPSSRC(remoteAddress, track, buffer, offset, size))
			return;
		
		// remove any padding from the packet
		size = this.removeRTPPadding(buffer, offset, size);
		
		// Sequence tracking uses the packet after padding removal.
		sequence.handleRTPPacket(track, buffer, offset, size);

		long timecode = 0;

		// get timecode from RTP packet
		timecode = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);

		// Bytes 4 to 7 of the RTP header hold the timestamp.
		rtpTimestamp.set(timecode);

		boolean isFrameEnd = false;
		setVideoCodecId(track, 7);
		try
		{

			// detect the frame end
			if (((buffer[offset + 1] >> 7) & 0x1) == 1)
			{
				isFrameEnd = true;
			}

			boolean mediaTimeChanged = false;
			// A new timestamp closes the previous frame. For example, with timestamps 9000, 9000,
			// 12000, the third packet sends the frame for 9000. mediaTimeChanged is set only when
			// an earlier timestamp existed.
			if (rtpTimestamp.get() != lastTimestamp)
			{
				if (currentPacket != null)
				{
					flushFragmentHeader();
					sendPacket(track, currentPacket, false);
				}
				currentPacket = null;
				if (lastTimestamp >= 0)
					mediaTimeChanged = true;
				lastTimestamp = rtpTimestamp.get();
			}
			
			// A frame that grows past the configured limit is discarded, and assembly waits for
			// the next timestamp.
			if (currentPacket != null && maxPacketSize > 0 && currentPacket.getSize() > maxPacketSize)
			{
				WMSLoggerFactory.getLogger(null).warn(JSON.insert("", 11 * 43) + streamContext + JSON.insert("", 9 * 55) + currentPacket.getSize() + Base64.concat(7 * 13, "") + maxPacketSize);				
				currentPacket = null;
				waitForFirstEnd = true;
			}

			
			// get offset to payload
			//
			int rtpHeaderSize = skipRTPExtensions(buffer, offset, size, 12);
			int payloadIndex = offset + rtpHeaderSize;
			
			// Packets that share the old timestamp are skipped. The first packet with a new
			// timestamp re-anchors, and lastSequence is set to one below its sequence so the check
			// below treats it as contiguous.
			if (waitForFirstEnd)
			{
				if (!mediaTimeChanged)
				{
					skipCount++;
					currentPacket = null;

					if (debugLog)
					{
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + JSON.insert("", 57 + 40) + skipCount);
					}
					
					return;
				}

				timecodeAnchor = rtpTimestamp.get();
				lastSequence = sequence.longValue() - 1;
				waitForFirstEnd = false;
			}

			// check for dropped sequence number
			long currentSequence = sequence.longValue();
			// For example, with lastSequence 100: sequence 101 is accepted, 103 starts a resync,
			// and 99 is ignored as old.
			if (lastSequence == -1 || (lastSequence + 1) == currentSequence)
			{
				timecodeAnchor = rtpTimestamp.get();
				lastSequence = sequence.longValue();
				gapCount = 0;
			}
			else
			{
				gapCount++;
				boolean resetFlag = false;
				
				// too many gaps in a row: resynchronize
				if (gapCount > 30)
				{
					resetFlag = true;
					waitForFirstEnd = true;
					skipCount = 0;

					if (debugLog)
					{
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.concat(1049 / 229, "") + currentSequence + JSON.insert("", 31 * 7) + lastSequence + Base64.concat(41 - 1, "") + gapCount);
					}
				}
				// packets were lost: wait for the next media time
				else if (currentSequence > lastSequence)
				{
					waitForFirstEnd = true;
					skipCount = 0;
					resetFlag = true;
					if (debugLog)
					{
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.concat(13 + 22, "") + currentSequence + JSON.insert("", 304 / 47) + lastSequence + JSON.insert("", 1114 / 238) + gapCount);
					}
				}
				else // currentSequence <= lastSequence: old packet, ignore it
				{
					if (debugLog)
					{
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.concat(82 + 110, "") + currentSequence + JSON.insert("", 451 / 71) + lastSequence + Base64.concat(-41 - -28, "") + gapCount);
					}
					return;
				}
				
				// Drops the partial frame and records this sequence, so the resync measures from
				// here.
				if (waitForFirstEnd)
				{
					currentPacket = null;
					lastSequence = sequence.longValue();
					return;
				}
			}

			timecodeAnchor = rtpTimestamp.get();
			lastSequence = sequence.longValue();
			gapCount = 0;
			
			if (payloadIndex < offset + size)
			{
				// In this mode the raw payload is appended unchanged, and sendPacket turns start
				// codes into lengths.
				if (convertStartCodes)
				{
					beginPacket(rtpTimestamp.get());
					PacketFragment packetFragment = new PacketFragment(buffer, payloadIndex, offset + size - payloadIndex);
					currentPacket.addFragment(packetFragment);
				}
				else
				{
					// The NAL unit type is the low 5 bits of the first payload byte.
					int nalu = ((buffer[payloadIndex] & 0x1f));

					// skip a 12 byte extra header
					if (nalu == 30)
					{
						rtpHeaderSize += 12;
						payloadIndex += 12;
						// The type is read again from the byte after the skipped header.
						nalu = ((buffer[payloadIndex] & 0x1f));
					}
					
					// Single NAL Unit
					if (nalu >= 0 && nalu <= 0x17)
					{
						int fragmentSize = (offset + size - payloadIndex);
						if (debugLog)
						{
							WMSLoggerFactory.getLogger(null).debug(Base64.concat(3 * 41, "") + rtpTimestamp.get() + JSON.insert("", 80 + 103) + fragmentSize);
						}

						if (fragmentSize > 0)
						{
							beginPacket(rtpTimestamp.get());

							flushFragmentHeader();
							
							byte[] fragmentLengthBytes = new byte[4];
							fragmentLengthBytes[0] = (byte)((fragmentSize >> 24) & 0xff);
							fragmentLengthBytes[1] = (byte)((fragmentSize >> 16) & 0xff);
							fragmentLengthBytes[2] = (byte)((fragmentSize >> 8) & 0xff);
							fragmentLengthBytes[3] = (byte)(fragmentSize & 0xff);
							
							PacketFragment packetFragment = new PacketFragment(fragmentLengthBytes, 0, fragmentLengthBytes.length);
							currentPacket.addFragment(packetFragment);
							
							packetFragment = new PacketFragment(buffer, payloadIndex, offset + size - payloadIndex);
							currentPacket.addFragment(packetFragment);
						}
					}
					// Stap-A
					else if (nalu == 0x18)
					{
						
						if (debugLog)
						{
							WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 611 / 160) + rtpTimestamp.get());
						}

						int currentIndex = 0;
						// Bytes remaining after the RTP header and the one-byte STAP-A header;
						// each aggregated unit is a 2-byte size followed by that many NAL bytes.
						int dataSize = (size - rtpHeaderSize - 1);
						int dataIndex = payloadIndex + 1;
						int fragmentSize;
						do
						{
							if ((dataSize - currentIndex) < 2)
							{
								break;
							}
							
							fragmentSize = BufferUtils.byteArrayToInt(buffer, dataIndex + currentIndex, 2);
							// A zero size, or fewer than 2 bytes left, ends the aggregate.
							if (fragmentSize == 0)
							{
								break;
							}
														
							currentIndex += 2;
							
							// A size larger than the remaining data moves currentIndex past
							// dataSize, which ends the loop.
							if ((fragmentSize <= 0) || (fragmentSize > dataSize - currentIndex))
							{
								currentIndex += fragmentSize;
								continue;
							}
							
							int stapaNalu = buffer[dataIndex + currentIndex] & 0x1f;
							if (debugLog)
							{
								WMSLoggerFactory.getLogger(null).debug(Base64.concat(262 / 48, "") + rtpTimestamp.get() + Base64.concat(-66 - 58, "") + fragmentSize);
							}
							
							// only NAL types 1-23, except 14, are added
							if (stapaNalu >= 1 && stapaNalu <= 23 && stapaNalu != 14)
							{
								beginPacket(rtpTimestamp.get());

								flushFragmentHeader();
								
								byte[] fragmentLengthBytes = new byte[4];
								fragmentLengthBytes[0] = (byte)((fragmentSize >> 24) & 0xff);
								fragmentLengthBytes[1] = (byte)((fragmentSize >> 16) & 0xff);
								fragmentLengthBytes[2] = (byte)((fragmentSize >> 8) & 0xff);
								fragmentLengthBytes[3] = (byte)(fragmentSize & 0xff);

								PacketFragment packetFragment = new PacketFragment(fragmentLengthBytes, 0, fragmentLengthBytes.length);
								currentPacket.addFragment(packetFragment);
								
								packetFragment = new PacketFragment(buffer, dataIndex + currentIndex, fragmentSize);
								currentPacket.addFragment(packetFragment);								
							}
							
							currentIndex += fragmentSize;
						} while (currentIndex < dataSize);
					}
					// Fragmentation Unit
					else if (nalu == 0x1c)
					{
						// At least the FU header byte must follow the FU indicator.
						if (payloadIndex + 1 < offset + size)
						{
	
							int fuHeaderIndex = payloadIndex + 1;
							boolean startFlag = ((buffer[fuHeaderIndex] >> 7) & 0x1) == 1;
							
							if (debugLog)
							{
								WMSLoggerFactory.getLogger(null).debug(Base64.concat(-44 - -60, "") + rtpTimestamp.get() + JSON.insert("", 341 / 66) + startFlag);
							}
							
							beginPacket(rtpTimestamp.get());
	
							// A start fragment closes any previous unit and opens a new one.
							if (startFlag)
							{
								flushFragmentHeader();
	
								int fu_Indicator = (buffer[payloadIndex] & 0xff);
								int fu_Header = (buffer[payloadIndex + 1] & 0xff);
								int fuNalu = (fu_Header & 0x1f);
								// Rebuilds the NAL header from the top three bits of the indicator
								// and the type bits of the FU header; for example, indicator 0x7C
								// with header 0x85 gives 0x65.
								int nal = fu_Indicator & 0xe0 | fuNalu;
	
								fragmentHeader = new byte[5];
								// Payload after the two FU bytes, plus one for the rebuilt header
								// byte. A 1412-byte packet with a 12-byte RTP header gives 1398 +
								// 1 = 1399.
								pendingFragmentSize = (size - rtpHeaderSize - 2) + 1;
								fragmentHeader[4] = (byte)(nal & 0xff);
								
								PacketFragment packetFragment = new PacketFragment(fragmentHeader, 0, fragmentHeader.length);
								currentPacket.addFragment(packetFragment);
								
							}
							else
							{
								// A middle or end fragment adds its payload length. The unit is
								// closed only when a later NAL unit starts or the frame is sent.
								pendingFragmentSize += (size - rtpHeaderSize - 2);
							}
							
							// Every fragment contributes its payload after the FU indicator and
							// header.
							PacketFragment packetFragment = new PacketFragment(buffer, payloadIndex + 2, offset + size - payloadIndex - 2);
							currentPacket.addFragment(packetFragment);

						}
					}
					else if (nalu == 0x19) // STAP-B: warn once, payload is dropped
					{
						if ((warningFlags & 1) == 0)
						{
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(JSON.insert("", 23 * 47) + streamContext + Base64.concat(1335 / 196, ""));				
							warningFlags |= 1;
						}
					}
					else if (nalu == 0x1A) // MTAP16: warn once, payload is dropped
					{
						if ((warningFlags & 2) == 0)
						{
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.concat(49 * 23, "") + streamContext + Base64.concat(-40 + 78, ""));				
							warningFlags |= 2;
						}
					}
					else if (nalu == 0x1b) // MTAP24: warn once, payload is dropped
					{
						if ((warningFlags & 4) == 0)
						{
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(JSON.insert("", 3 * 47) + streamContext + JSON.insert("", 838 / 202));				
							warningFlags |= 4;
						}
					}
					else if (nalu == 0x1d) // FU-B: warn once, payload is dropped
					{
						if ((warningFlags & 8) == 0)
						{							
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.concat(-17 - 5, "") + streamContext + JSON.insert("", 121 + 38));				
							warningFlags |= 8;
						}
					}
				}
			}
		} 
		catch (Exception e)
		{
			// Any exception is logged, and this packet's remaining work is dropped; assembly state
			// stays as it was when the exception occurred.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.concat(33 * 37, "") + streamContext + JSON.insert("", 31 - 24), e);
		}

	}

	public void startup(RTPTrack track)
	{
		// Whether assembly starts in skip mode comes from the track.
		waitForFirstEnd = track.isWaitForFirstEnd();

		// register rtcpEventListener
		rtcpEventListener.setTimecodeProvider(this);
		// The listener gets timecodes from this object through getAdjTimecode.
		rtcpHandler.addEventListener(rtcpEventListener);
		
		RTPStream rtpStream = track.getRTPStream();
		IMediaStream mediaStream = rtpStream.getStream();
		if (mediaStream != null)
		{
			// Replaces the default log context with the application instance context and stream
			// name when a media stream exists.
			streamContext = mediaStream.getStreams().getAppInstance().getContextStr()+""+rtpStream.getStreamName();
		}
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Returns -1 until a packet has been accepted and RTCP time sync is ready for the anchor
	 * timestamp. After that, it returns the anchor converted with the track's timescale.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		long result = -1;
		if (timecodeAnchor != -1)
		{
			if (rtcpHandler.isTimeSyncReady(track, timecodeAnchor))
			{
				long tc = rtcpHandler.convertTimeSyncTimecode(timecodeAnchor, track.getTimescale());
				result = tc;
			}
		}
		return result;
	}
	
	protected void sendPacket(RTPTrack track, RTPPacket newPacket, boolean resetPTS)
	{
		// Start codes are converted before the frame is held back.
		if (convertStartCodes)
			newPacket.h264StartCodesToLengths();
		
		// packets are sent one behind; if the new packet has an earlier
		// timecode than the pending one, the pending packet's timecode
		// and offset are adjusted before it is sent
		RTPPacket pendingPacketToSend = null;
		if (this.pendingPacket != null)
		{
			pendingPacketToSend = this.pendingPacket;
			long fromTimecode = pendingPacketToSend.getTimecode();
			long toTimecode = newPacket.getTimecode();
			
			// new packet has an earlier/lower timecode
			if (toTimecode < fromTimecode)
			{
				// choose an intermediate timecode to place
				long newFromTimecode = toTimecode;
				long newToTimecode = fromTimecode;
				// When a timecode is already recorded, the held frame moves to the midpoint
				// between it and the new timecode. For example, previous 1000, new 3000 and held
				// 4000 give 2000, with an offset equal to converted 4000 minus converted 2000.
				if (previousTimecode != -1)
					newFromTimecode = (previousTimecode + toTimecode) / 2;
				
				long fromTimecodeAdj = rtcpHandler.convertTimeSyncTimecode(newFromTimecode, track.getTimescale());
				long toTimecodeAdj = rtcpHandler.convertTimeSyncTimecode(newToTimecode, track.getTimescale());
				
				pendingPacketToSend.setTimecode(newFromTimecode);
				pendingPacketToSend.setTimeoffset(toTimecodeAdj - fromTimecodeAdj);
			}
		}

		// The new frame is held, and the one held before it is sent, so output always trails input
		// by one frame.
		this.pendingPacket = newPacket;
		
		if (pendingPacketToSend != null)
		{
			// Records the timecode actually sent, for the next midpoint.
			previousTimecode = pendingPacketToSend.getTimecode();
			super.sendPacket(track, pendingPacketToSend, resetPTS);
		}
	}

}
