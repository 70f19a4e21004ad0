/*
 * Reassembles RTP video payloads into frames. Each packet is SSRC-checked, stripped of padding,
 * sequence-tracked and time-stamped through a rollover counter, then its two-byte payload header
 * supplies start/end flags, frame type and codec id. Fragments collect in one pending RTPPacket
 * from a start-flagged packet through consecutive sequence numbers. On an end flag the frame is
 * written with an RTCP-synchronized timecode, or dropped while time sync is not ready. startup
 * registers this object as the RTCP handler's timecode provider, which getAdjTimecode serves from
 * the latest packet timestamp.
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

public class RTPDePacketizerScreenCodec extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * Stays -1 until the first RTP packet is parsed, and getAdjTimecode reports -1 in that state.
	 */
	private long adjTimecode = -1;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * Fed the 32-bit RTP timestamp field of every packet; its get() value, not the raw field, is
	 * what frames and getAdjTimecode use.
	 */
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean waitForFirstEnd = false;
	
    public RTPDePacketizerScreenCodec()
    {
	}
	
    @Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
    	if (debugLog)
    	{
    		WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 53*47));
    	}
	}

	@Override
    public boolean canHandle(RTPTrack videoTrack)
    {
		if (videoTrack.isVideo())
		{
			String sampleType = videoTrack.getSampleType();
			// Only video tracks whose lowercased sample type starts with a fixed prefix are
			// accepted; a null sample type is rejected.
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.concat(10, "")))
				return true;	
		}
		return false;
    }
	
	@Override
    public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack videoTrack, byte[] buffer, int offset, int length)
	{
		super.handleRTCPPacket(remoteAddress, videoTrack, buffer, offset, length);
		
    	if (debugLog)
    	{
    		int lengthm = Math.min(length, 16);
    		WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 1200/221) + videoTrack.getTrackId() + "" + length + Base64.concat(11-22,"") + DebugUtils.formatBytesShort(buffer, offset, lengthm) + "");
    	}

		// RTCP from a source that fails the base SSRC check is ignored, although the base class
		// and the debug log have already seen it.
		if (!super.checkRTCPSSRC(remoteAddress, videoTrack, buffer, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(remoteAddress, videoTrack, buffer, offset, length);
    }

	/**
	 * Frame being assembled across packets, or null between frames; shared by getOrCreatePacket,
	 * clearCurrentPacket and handleRTPPacket.
	 */
	private RTPPacket currentPacket = null;
	
	private final void clearCurrentPacket()
	{
		currentPacket = null;
	}
	
	/**
	 * Creates a packet only when none is pending, so codec, frame type and timecode come from the
	 * frame's first fragment and later arguments are ignored; codec id 0 maps to 3 and any other
	 * id to 6.
	 */
	private final RTPPacket getOrCreatePacket(long timecode, int videoCodecId, int frameType)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(videoCodecId == 0 ? 3 : 6);
			currentPacket.setFrameType(frameType);
			currentPacket.setTimecode(timecode);
		}
		return currentPacket;
	}
	
    /**
     * -1 before any packet, which makes the first packet fail the continuity check and wait for a
     * start flag.
     */
    private long lastSequence = -1;
    private boolean waitingForStart = true;
	
    @Override
	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack videoTrack, byte[] buffer, int offset, int length)
	{
    	super.handleRTPPacket(remoteAddress, videoTrack, buffer, offset, length);

		if (debugLog)
		{
    		int lengthm = Math.min(length, 16);
    		WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 13*33) + videoTrack.getTrackId() + "" + length + JSON.insert("", 42-36) + DebugUtils.formatBytesShort(buffer, offset, lengthm) + "");
		}
		
		// Receiver reports see every packet, before the SSRC filter.
		receiverReportHandler.handleRTPPacket(remoteAddress, videoTrack, buffer, offset, length);
		
		if (!super.checkRTPSSRC(remoteAddress, videoTrack, buffer, offset, length))
			return;
		
		length = removeRTPPadding(buffer, offset, length);

		rtpSequence.handleRTPPacket(videoTrack, buffer, offset, length);
		
		// Bytes 4 to 7 of the fixed RTP header hold the timestamp.
		long rtpTimecode = BufferUtils.byteArrayToLong(buffer, offset+4, 4);
    	timestamp.set(rtpTimecode);
    	adjTimecode = timestamp.get();

		int timeScale = videoTrack.getTimescale();
		
		try
		{
			int index = skipRTPExtensions(buffer, offset, length, 12);
			
			int framelen = 0;

			// Payload header byte: 0x40 start, 0x20 end, bits 3-4 frame type, bits 1-2 codec id;
			// e.g. 0x62 gives start and end set, frameType (98>>3)&3 = 0, codec id (98>>1)&3 = 1,
			// so codec 6.
			boolean isStart = (buffer[offset+index+framelen] & 0x40) == 0x40;
			boolean isEnd = (buffer[offset+index+framelen] & 0x20) == 0x20;
			
			int frameType = (buffer[offset+index+framelen] >> 3) & 0x3;
			int videoCodecId = (buffer[offset+index+framelen] >> 1) & 0x3; 

			// two-byte payload header
			framelen += 2;
			
			setVideoCodecId(videoTrack, videoCodecId == 0 ? 3 : 6);
			
		    RTPPacket rtpPacket = null;
			
			// Any packet whose sequence is not exactly lastSequence+1 (loss, reordering, duplicate
			// or first packet) forces a wait for a start flag; e.g. last 100, current 102.
			if (lastSequence == -1 || lastSequence+1 != rtpSequence.longValue())
				waitingForStart = true;

			if (waitingForStart && isStart)
				waitingForStart = false;
			
			if (!waitingForStart)
			{
		    	rtpPacket = getOrCreatePacket(timestamp.get(), videoCodecId, frameType);
			
				// The fragment is everything after the extensions and the two-byte header,
				// length-(index+2) bytes.
				rtpPacket.addFragment(new PacketFragment(buffer, offset+index+framelen, length-(index+framelen)));
			}
			else
				clearCurrentPacket();
				
			// A frame with no time sync is discarded whole, so its fragments never reach the
			// track.
			if (rtpPacket != null && isEnd)
			{
				boolean rtcpReady = rtcpHandler.isTimeSyncReady(videoTrack, rtpPacket.getTimecode());
				if (!rtcpReady)
				{
					clearCurrentPacket();
					if (!rtcpReady)
						super.checkRTCPMissingWarning();
				}
				else
				{
					long newTimestamp = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timeScale);
					if (debugLog)
						rtpPacket.setDebugLog(true);
					rtpPacket.write(videoTrack, newTimestamp);
					clearCurrentPacket();
				}
			}
			
			// Updated even when the packet was discarded, so only a real sequence gap forces a
			// wait; an exception skips this, and the next packet then counts as a gap.
			lastSequence = rtpSequence.longValue();
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.insert("", 51*55), e);
		}
	}
    
    @Override
    public void startup(RTPTrack videoTrack)
    {
    	waitForFirstEnd = videoTrack.isWaitForFirstEnd();
    	rtcpEventHandler.setTimecodeProvider(this);
    	// Registering the event handler makes this object the timecode provider for RTCP events.
    	rtcpHandler.addEventListener(rtcpEventHandler);
    	super.setupAppInstanceRTCPEventHandler(this, rtcpHandler, videoTrack);
    }
    
    @Override
    public void shutdown(RTPTrack videoTrack)
    {
    }	
    
    @Override
	public long getAdjTimecode(RTPTrack audioTrack)
    {
    	// Returns -1 until a packet has arrived and time sync covers the latest timestamp.
    	if (adjTimecode != -1 && rtcpHandler.isTimeSyncReady(audioTrack, adjTimecode))
    		return rtcpHandler.convertTimeSyncTimecode(adjTimecode, audioTrack.getTimescale());
    	return -1;
    }
}
