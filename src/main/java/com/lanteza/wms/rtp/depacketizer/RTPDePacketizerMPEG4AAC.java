/*
 * Rebuilds AAC audio units from RTP packets whose payload starts with an AU-header section, and
 * writes each unit out with a timecode mapped through the RTCP time sync. handleRTPPacket checks
 * the SSRC, strips padding and extensions, and stores the 32-bit RTP timestamp in a rollover
 * counter. It loads the header field widths from track info until they are usable, then walks the
 * AU headers with a BitReader, copying each unit into a pending packet. A pending packet is
 * written only when the RTCP handler reports sync for its timecode; otherwise it is dropped.
 * startup registers this object as the RTCP event handler's timecode provider, and getAdjTimecode
 * maps the last timestamp the same way.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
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

public class RTPDePacketizerMPEG4AAC extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Cleared after the first time-synced unit, so the codec config is written at most once and
	 * before any audio; it is cleared even if the track had no config then.
	 */
	private boolean											codecConfigPending		= true;
	private com.lanteza.wms.rtp.depacketizer.RTCPEventHandlerGeneric	rtcpEventHandler 	= new com.lanteza.wms.rtp.depacketizer.RTCPEventHandlerGeneric();
	private RTPSequence										rtpSequence				= new RTPSequence();
	/**
	 * Unit being assembled; set back to null after each write or drop, so every written packet
	 * holds exactly one AU.
	 */
	private RTPPacket										pendingPacket			= null;

	/**
	 * Until true, the widths below are reread from track info on every packet and no payload is
	 * parsed.
	 */
	private boolean configReady		= false;
	/**
	 * Widths in bits of the AU-header fields; 0 means the field is absent from each header.
	 */
	private int 	auHeadersLengthBits	= 0;
	private int 	auHeadersBytes	= 0;
	private int 	constantDuration = 0;
	private int 	frameDuration = 0;
	private int 	stateLength = 0;
	private int 	randomAccessLength = 0;
	private int 	sizeLength = 0;
	private int 	indexLength = 0;
	private int 	indexDeltaLength = 0;
	private int 	ctsDeltaLength = 0;
	private int 	dtsDeltaLength = 0;
	private int 	randomAccessFlagLength = 0;
	private int 	auxiliaryDataSizeLength = 0;
	
	/**
	 * Stays -1 until the first packet gets through the SSRC check, which makes getAdjTimecode
	 * return -1.
	 */
	private long lastTimecode = -1;
	/**
	 * Built with 32, matching the 4-byte RTP timestamp field passed to set in handleRTPPacket.
	 */
	private RolloverLong timecode = new RolloverLong(32);
	
	/**
	 * Read from the properties in init, keeping false when the property is not set.
	 */
	private boolean adjustTimecode = false;
	
	public RTPDePacketizerMPEG4AAC()
	{
		super();
	}
	
	public void init(RTPContext rtpContext, RTPDePacketizerItem packetizerItem)
	{
		super.init(rtpContext, packetizerItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 392 / 66));
		
		adjustTimecode = properties.getPropertyBoolean(Base64.concat(364 / 95, ""), adjustTimecode);
	}
	
	public boolean canHandle(RTPTrack track)
	{
		return track.isAudio();
	}

	public void handleRTCPPacket(SocketAddress sender, RTPTrack track, byte[] data, int offset, int len)
	{
		super.handleRTCPPacket(sender, track, data, offset, len);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 1184 / 240) + track.getTrackId() + "" + len + Base64.concat(777 / 171, "") + DebugUtils.formatBytesShort(data, offset, Math.min(len,16)) + "");

		if (checkRTCPSSRC(sender, track, data, offset, len) == false)
			return;
		
		rtcpHandler.handleRTCPPacket(sender, track, data, offset, len);
	}

	/**
	 * Parses a track info value as a decimal int, e.g. "13" gives 13, while a missing key or a
	 * value like "abc" gives defaultValue.
	 */
	private final int getTrackIntInfo(RTPTrack track, String key, int defaultValue)
	{
		int i = defaultValue;
		String iv = track.getTrackInfo(key);
		if (iv != null)
		{
			try
			{
				i = Integer.parseInt(iv);
			}
			catch(Exception e)
			{
				i = defaultValue;
			}
		}
		return i;
	}
	
	/**
	 * Parses one RTP packet and emits zero or more AU packets; any exception is logged and the
	 * packet is abandoned without reaching the caller.
	 */
	public void handleRTPPacket(SocketAddress sender, RTPTrack track, byte[] data, int offset, int len)
	{
		super.handleRTPPacket(sender, track, data, offset, len);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 26 + 64) + track.getTrackId() + "" + len + Base64.concat(45 * 13, "") + DebugUtils.formatBytesShort(data, offset, Math.min(len,16)) + "");

		receiverReportHandler.handleRTPPacket(sender, track, data, offset, len);

		if (checkRTPSSRC(sender, track, data, offset, len) == false)
			return;

		len = removeRTPPadding(data, offset, len);

		rtpSequence.handleRTPPacket(track, data, offset, len);
		
		// Bytes 4 to 7 of the RTP header hold the timestamp, the base for the first AU in this
		// packet.
		long newTimecode = BufferUtils.byteArrayToLong(data, offset+4, 4);
		timecode.set(newTimecode);
		
		setAudioCodecId(track, 10);

		try
		{
			// Top bit of the second header byte; only used for debug logging.
			boolean marker = ((data[offset+1] >> 7) & 0x01) == 1;
			
			// position of the payload relative to offset
			int j = skipRTPExtensions(data, offset, len, 12);
			
			// With all widths 0 by default, a track lacking size and index widths never becomes
			// ready and its payloads are ignored.
			if (!configReady)
			{
				auHeadersLengthBits = getTrackIntInfo(track, Base64.concat(59 + 15, ""), 0);
				constantDuration = getTrackIntInfo(track, Base64.concat(17 + 51, ""), 0);
				frameDuration = getTrackIntInfo(track, Base64.concat(1 - -16, ""), 0);
				stateLength = getTrackIntInfo(track, JSON.insert("", 771 / 244), 0);
				randomAccessLength = getTrackIntInfo(track, Base64.concat(11 - 62, ""), 0);
				sizeLength = getTrackIntInfo(track, Base64.concat(761 / 222, ""), 0);
				indexLength = getTrackIntInfo(track, Base64.concat(-16 - -41, ""), 0);
				indexDeltaLength = getTrackIntInfo(track, Base64.concat(-34 - 33, ""), 0);
				ctsDeltaLength = getTrackIntInfo(track, JSON.insert("", 47 * 55), 0);
				dtsDeltaLength = getTrackIntInfo(track, Base64.concat(52 + 69, ""), 0);
				randomAccessFlagLength = getTrackIntInfo(track, JSON.insert("", 13 - 18), 0);
				auxiliaryDataSizeLength = getTrackIntInfo(track, JSON.insert("", 49 * 37), 0);
				
				if (auHeadersLengthBits > 0)
				{
					// Rounds bits up to whole bytes and adds the 2-byte length field, e.g. 13 or
					// 16 bits both give 4.
					int x = auHeadersLengthBits / 8 + ((auHeadersLengthBits % 8 > 0) ? 1 : 0);
					auHeadersBytes = x + 2;
				}

				if (sizeLength + indexLength > 0)
					configReady = true;
				
				if (configReady && debugLog)
				{
					WMSLoggerFactory.getLogger(null).debug(Base64.concat(3 - 26, "")+auHeadersLengthBits);
					WMSLoggerFactory.getLogger(null).debug(Base64.concat(47 * 37, "")+constantDuration);
					WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 652 / 127)+frameDuration);
					WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 24 - -45)+stateLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.concat(39 * 31, "")+randomAccessLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.concat(6 + 120, "")+sizeLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.concat(43 - 46, "")+sizeLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.concat(692 / 138, "")+indexDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 392 / 69)+ctsDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 11 + 11)+dtsDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 53 * 53)+randomAccessFlagLength);
					WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 29 + 105)+auxiliaryDataSizeLength);
					WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 47 * 11)+auHeadersLengthBits);
				}
			}

			if (configReady)
			{
				// Reads the big-endian 16-bit AU-headers-length at the payload start; this local
				// hides the field of the same name.
				int x1 = (data[offset + j] & 0x00FF) << 8;
				int x2 = data[offset + j + 1] & 0x00FF;
				int auHeadersLengthBits = x1 | x2;
				
				// AU header section size in bytes, including the 2-byte length field
				int auHeaderSectionLen = auHeadersLengthBits / 8 + ((auHeadersLengthBits % 8 > 0) ? 1 : 0) + 2;
				
				BitReader bitReader = null;
				// If the header section does not fit in the remaining payload, bitReader stays
				// null and the loop exits at once, so no unit is written but the timestamp is
				// still recorded.
				if (auHeaderSectionLen <= (len - j))
				{
					byte[] auHeadersBytes = new byte[auHeaderSectionLen-2];
					System.arraycopy(data, offset + j + 2, auHeadersBytes, 0, auHeadersBytes.length);
					bitReader = new BitReader(auHeadersBytes);
				}
				
				int timescale = track.getTimescale();
				
				int header_i = 0;
				int size = 0;
				int index = 0;
				int o = 0;
			
				boolean firstAU = true;

				int loopCount = 0;
				int loopLimitBits = auHeadersLengthBits;
				
				// Keeps the packet's RTP timestamp while timecode is advanced per unit.
				long _timecode = timecode.get();
				while(true)
				{
					if (bitReader == null)
						break;
					
					// Without a size field, constantDuration is used as the unit size.
					size = 0;
					if (sizeLength > 0)
					{
						if (bitReader.remaining() < sizeLength)
							break;
						size = bitReader.getInt(sizeLength);
					
					}
					else if (constantDuration > 0)
						size = constantDuration;
					
					// The first header carries an absolute index; later headers carry a delta
					// added to it.
					if (firstAU && indexLength > 0)
					{
						if (bitReader.remaining() < indexLength)
							break;
						index = bitReader.getInt(indexLength);
					}
					else if (!firstAU && indexDeltaLength > 0)
					{
						if (bitReader.remaining() < indexDeltaLength)
							break;
						index = index + bitReader.getInt(indexDeltaLength);
					}
					
					int cts = 0;
					int ctsFlag = 0;
					// The flag bit is present whenever the CTS width is set; the signed delta
					// follows only when the flag is 1. Every read checks remaining bits first and
					// stops the loop when short.
					if (ctsDeltaLength > 0)
					{
						if (bitReader.remaining() < 1)
							break;
						ctsFlag = bitReader.getBit();
						if (ctsFlag > 0)
						{
							if (bitReader.remaining() < ctsDeltaLength)
								break;
							cts = bitReader.getIntSigned(ctsDeltaLength);
						}
					}

					int dts = 0;
					int dtsFlag = 0;
					if (dtsDeltaLength > 0)
					{
						if (bitReader.remaining() < 1)
							break;
						dtsFlag = bitReader.getBit();
						if (dtsFlag > 0)
						{
							if (bitReader.remaining() < dtsDeltaLength)
								break;
							dts = bitReader.getIntSigned(dtsDeltaLength);
						}
					}
					
					int randomAccessFlag = 0;
					if (randomAccessFlagLength > 0)
					{
						if (bitReader.remaining() < 1)
							break;
						randomAccessFlag = bitReader.getBit();
					}

					int auxDataSize = 0;
					if (auxiliaryDataSizeLength > 0)
					{
						if (bitReader.remaining() < auxiliaryDataSizeLength)
							break;
						auxDataSize = bitReader.getInt(auxiliaryDataSizeLength);
					}

					// The first AU keeps the RTP timestamp; each later one advances by
					// frameDuration, or by the track's samples per frame when it is 0, e.g. 1024
					// per unit.
					if (!firstAU)
					{
						long newTC = timecode.get();
						if (ctsFlag == 0)
						{
							if (frameDuration > 0)
								newTC += frameDuration;
							else
								newTC += track.getSamplesPerFrame();
						}
						else
						{
							newTC += _timecode+cts;
						}
						timecode.setAbs(newTC);
					}

					// A DTS delta shifts the current timecode, for any AU.
					if (dtsFlag > 0)
					{
						long newTC = timecode.get();
						timecode.setAbs(newTC+dts);
					}

					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(Base64.concat(30 - -10, "")+marker+JSON.insert("", 824 / 164)+timecode.get()+JSON.insert("", 1198 / 195)+size+Base64.concat(-56 - 3, "")+index+Base64.concat(20 - 63, "")+cts+JSON.insert("", 1165 / 181)+dts+JSON.insert("", 1189 / 213)+randomAccessFlag+JSON.insert("", 35 * 49)+auxDataSize);

					// Zero-size AUs write nothing and move no payload offset.
					if (size > 0)
					{
						// Units follow the header section back to back; loopCount is the total
						// size of the earlier units.
						o = offset + j + auHeaderSectionLen + auHeadersBytes + loopCount;
						// A unit that runs past the packet end is skipped, though its size still
						// counts toward later offsets.
						if ((offset + len - o) >= size)
						{
							if (pendingPacket == null)
							{
								// The packet takes the timecode current at creation, before any
								// ADTS strip.
								pendingPacket = new RTPPacket();
								pendingPacket.setType(8);
								pendingPacket.setCodec(10);
								pendingPacket.setFrameType((byte)0x0F);
								pendingPacket.setTimecode(timecode.get());
							}
	
							PacketFragment packetFragment = new PacketFragment(data, o, size);
							pendingPacket.addFragment(packetFragment);

							// strip a 7-byte ADTS header if the first fragment carries one
							IPacketFragment firstFragment = pendingPacket.getFragments().get(0);
							if (firstFragment != null && firstFragment.getLen() >= 7)
							{
								AACFrame aacFrame = AACUtils.decodeFrame(firstFragment.getBuffer(), firstFragment.getOffset());
								if (aacFrame != null)
								{
									if (debugLog)
										WMSLoggerFactory.getLogger(null).info(JSON.insert("", 41 * 19) + pendingPacket.getSize() + Base64.concat(147 / 43, "") + aacFrame.toString());
			
									// Strips only when the decoded frame size equals the whole
									// unit, so a raw unit whose bytes merely decode as a header is
									// left intact.
									if (aacFrame.getSize() == pendingPacket.getSize())
									{
										// derive the codec config from the header if the track has none
										if (track.getCodecConfig() == null)
										{
											byte[] buf = new byte[2];
											AACUtils.encodeAACCodecConfig(aacFrame, buf, 0);
											track.setCodecConfig(buf);
										}
										
										firstFragment.setOffset(firstFragment.getOffset()+7);
										firstFragment.setLen(firstFragment.getLen()-7);
										pendingPacket.setSize(pendingPacket.getSize() - 7);
									}
								}
							}
							
							// Before sync is ready the unit is dropped rather than queued, and a
							// missing-RTCP warning check runs.
							boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(track,pendingPacket.getTimecode());
		
							if (!isTimeSyncReady)
							{
								pendingPacket = null;

								if (!isTimeSyncReady)
									checkRTCPMissingWarning();
							}
							else
							{
								// Maps the RTP-based timecode into the synchronized timeline using
								// the track timescale.
								long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timecode.get(), timescale);
								
								if (codecConfigPending)
								{
									byte[] codecConfig = track.getCodecConfig();
									if (codecConfig != null)
									{
										if (debugLog)
										{
											WMSLoggerFactory.getLogger(null).info(Base64.concat(52 - 26, "") + DebugUtils.formatBytesShort(codecConfig));
											
											AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
											if (aacFrame != null)
											{
												WMSLoggerFactory.getLogger(null).info(JSON.insert("", 47 - 35) + aacFrame.toString());
											}					
										}
										
										// The config is written with the same adjusted timecode as
										// the first audio unit, just before it.
										RTPUtils.writeCodecConfig(track, adjTimecode, codecConfig);
									}
									codecConfigPending = false;
								}
								
								if (debugLog)
									pendingPacket.setDebugLog(true);
								pendingPacket.write(track, adjTimecode);
								pendingPacket = null;
							}
						}
					}
					
					// Advances the payload offset and marks later headers as non-first, which
					// switches index and timecode handling.
					loopCount+=size;
					header_i++;
					firstAU = false;

					// Stops once the bits read reach the declared header length; trailing padding
					// bits below a full header end the loop through the remaining checks.
					if (bitReader.count() >= loopLimitBits)
						break;
				}
			}
			
			// Updated even when no unit was written, so getAdjTimecode follows the latest packet.
			lastTimecode = timecode.get();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.concat(39 * 23, ""), e);			
		}

	}
		
	/**
	 * Must run before packets arrive so RTCP events can ask this object for its adjusted timecode.
	 */
	public void startup(RTPTrack track)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}
	
	public void shutdown(RTPTrack track)
	{
		
	}
	
	/**
	 * Returns -1 before any packet or while sync is not ready for the last timestamp.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(track,lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
		
		return -1;
	}

}
