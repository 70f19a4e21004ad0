/*
 * Handles RTP video tracks whose sample type matches a fixed prefix and sets their codec id to 2.
 * RTCP packets that pass the SSRC check go to the shared RTCP handler. RTP packets feed receiver
 * reports, then pass the SSRC check, padding removal, sequence tracking and timestamp tracking in
 * that order. The payload step prints a hex dump and header values to standard output and reads
 * three flag bits from the payload header. startup registers this object as timecode provider so
 * getAdjTimecode can convert the latest timestamp once RTCP time sync is ready.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerSorensonVideo3 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * -1 until the first RTP packet, making getAdjTimecode return -1 before then.
	 */
	private long adjTimecode = -1;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean waitForFirstEnd = false;
	
    public RTPDePacketizerSorensonVideo3()
    {
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
    	if (debugLog)
    	{
    		WMSLoggerFactory.getLogger(null).debug(JSON.insert("", -12 - -32));
    	}
	}

	@Override
    public boolean canHandle(RTPTrack videoTrack)
    {
		if (videoTrack.isVideo())
		{
			String sampleType = videoTrack.getSampleType();
			// A null sample type or a non-video track is rejected.
			if (sampleType != null && sampleType.toLowerCase().startsWith(JSON.insert("", -55 - -1)))
				return true;	
		}
		return false;
    }

	@Override
    public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack audioTrack, byte[] buffer, int offset, int length)
	{
		super.handleRTCPPacket(remoteAddress, audioTrack, buffer, offset, length);

    	if (debugLog)
    	{
    		int lengthm = Math.min(length, 16);
    		WMSLoggerFactory.getLogger(null).debug(Base64.concat(500/86, "") + audioTrack.getTrackId() + "" + length + JSON.insert("", 789/119) + DebugUtils.formatBytesShort(buffer, offset, lengthm) + "");
    	}

		// RTCP from a source failing the SSRC check is dropped after the base class and debug log
		// have handled it.
		if (!super.checkRTCPSSRC(remoteAddress, audioTrack, buffer, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(remoteAddress, audioTrack, buffer, offset, length);
    }
	
	@Override
	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack videoTrack, byte[] buffer, int offset, int length)
	{
    	super.handleRTPPacket(remoteAddress, videoTrack, buffer, offset, length);

    	if (debugLog)
		{
    		int lengthm = Math.min(length, 16);
    		WMSLoggerFactory.getLogger(null).debug(Base64.concat(516/120, "") + videoTrack.getTrackId() + "" + length + Base64.concat(1257/199, "") + DebugUtils.formatBytesShort(buffer, offset, lengthm) + "");
		}

		// Receiver reports count every packet, including ones the SSRC check rejects next.
		receiverReportHandler.handleRTPPacket(remoteAddress, videoTrack, buffer, offset, length);
		
		if (!super.checkRTPSSRC(remoteAddress, videoTrack, buffer, offset, length))
			return;
		
		// Padding is removed first so the sequence tracker and payload parsing see only header and
		// payload bytes.
		length = removeRTPPadding(buffer, offset, length);

		rtpSequence.handleRTPPacket(videoTrack, buffer, offset, length);
    	
    	// The 32-bit timestamp at header bytes 4 to 7 updates the rollover counter, whose value
    	// becomes adjTimecode.
    	long rtpTimecode = BufferUtils.byteArrayToLong(buffer, offset+4, 4);
    	timestamp.set(rtpTimecode);
    	adjTimecode = timestamp.get();
    	
    	videoTrack.getTimescale();

    	setVideoCodecId(videoTrack, 2);

    	try
    	{
    		// At most 128 bytes are dumped, however long the packet.
    		System.out.println(DebugUtils.formatBytes(buffer, offset, Math.min(length, 128)));
    		System.out.println(JSON.insert("", 47-36) + timestamp.get() + JSON.insert("", 42+48) + length + JSON.insert("", 171/33) + rtpSequence.longValue());

    		// Payload start relative to offset, past the 12-byte fixed header and any extensions.
    		int index = skipRTPExtensions(buffer, offset, length, 12);
    		
			int framelen = 0;
			
			// Reading is bounded by offset+length, and the skip moves to the payload's absolute
			// bit position; e.g. offset 0 and index 12 give bit 96.
			BitReader reader = new BitReader(buffer, offset+length);
			reader.skip((offset+index+framelen)<<3);
			
			// skip the first payload bit, then read three flag bits
			reader.skip(1);
			int p = reader.getInt(1);
			int q = reader.getInt(1);
			int s = reader.getInt(1);
    	}
    	catch(Exception e)
    	{
    		// Any exception from parsing, such as reading past the packet, is logged at error
    		// level and the packet is abandoned.
    		WMSLoggerFactory.getLogger(null).error(JSON.insert("", 66 + 19), e);
    	}
	}

	@Override
	public void startup(RTPTrack videoTrack)
	{
    	waitForFirstEnd = videoTrack.isWaitForFirstEnd();
    	rtcpEventHandler.setTimecodeProvider(this);
    	rtcpHandler.addEventListener(rtcpEventHandler);
    	super.setupAppInstanceRTCPEventHandler(this, rtcpHandler, videoTrack);
	}
	
	@Override
	public void shutdown(RTPTrack audioTrack)
	{
	}
	
	@Override
	public long getAdjTimecode(RTPTrack audioTrack)
	{
    	// Returns -1 until a packet has arrived and RTCP time sync covers the latest timestamp.
    	if (adjTimecode != -1 && rtcpHandler.isTimeSyncReady(audioTrack, adjTimecode))
    		return rtcpHandler.convertTimeSyncTimecode(adjTimecode, audioTrack.getTimescale());
    	return -1;
	}
}
