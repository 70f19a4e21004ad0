/*
 * Turns each RTP audio packet into one audio frame. After the SSRC check, padding removal,
 * sequence tracking and timestamp tracking, the payload, minus up to two trailing filler bytes,
 * becomes the fragment of a new RTPPacket. That packet is written with an RTCP-synchronized
 * timecode, or discarded while time sync is not ready. Frame type follows the track's channel
 * count, and a timescale other than 16000 triggers a one-time warning. startup registers this
 * object as timecode provider, so getAdjTimecode can serve the latest timestamp.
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

public class RTPDePacketizerSpeex extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * -1 until the first RTP packet, and getAdjTimecode returns -1 in that state.
	 */
	private long adjTimecode = -1;
    private RolloverLong timestamp = new RolloverLong(32);    
    
    public RTPDePacketizerSpeex()
    {
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
    	if (debugLog)
    	{
    		WMSLoggerFactory.getLogger(null).debug(Base64.concat(121,""));
    	}
	}

	@Override
    public boolean canHandle(RTPTrack audioTrack)
    {
		if (audioTrack.isAudio())
		{
			String sampleType = audioTrack.getSampleType();
			// Only audio tracks whose lowercased sample type starts with a fixed prefix are
			// accepted; null is rejected.
			if (sampleType != null && sampleType.toLowerCase().startsWith(JSON.insert("", 5*21)))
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
    		WMSLoggerFactory.getLogger(null).debug(Base64.concat(40-39,"") + audioTrack.getTrackId() + "" + length + JSON.insert("", 150/31) + DebugUtils.formatBytesShort(buffer, offset, lengthm) + "");
    	}

		// RTCP from a source failing the SSRC check is ignored after the base class and debug log
		// have seen it.
		if (!super.checkRTCPSSRC(remoteAddress, audioTrack, buffer, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(remoteAddress, audioTrack, buffer, offset, length);
    }
	
	/**
	 * Normally null on entry to handleRTPPacket, because the normal path clears it after each
	 * packet; an exception leaves it set for the next call.
	 */
	private RTPPacket currentPacket = null;
	
	private int fragmentCount = 0;
    /**
     * Makes the timescale warning fire at most once per instance.
     */
    private boolean timescaleWarningPending = true;
    
    @Override
	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack audioTrack, byte[] buffer, int offset, int length)
	{
    	super.handleRTPPacket(remoteAddress, audioTrack, buffer, offset, length);
    	
		if (debugLog)
		{
    		int lengthm = Math.min(length, 16);
    		WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 53-45) + audioTrack.getTrackId() + "" + length + Base64.concat(21-3,"") + DebugUtils.formatBytesShort(buffer, offset, lengthm) + "");
		}

		// Receiver reports see every packet, before SSRC filtering.
		receiverReportHandler.handleRTPPacket(remoteAddress, audioTrack, buffer, offset, length);
		
		if (!super.checkRTPSSRC(remoteAddress, audioTrack, buffer, offset, length))
			return;
		
		length = removeRTPPadding(buffer, offset, length);

		rtpSequence.handleRTPPacket(audioTrack, buffer, offset, length);
		
    	// Header bytes 4 to 7 hold the RTP timestamp, which the rollover counter tracks and
    	// adjTimecode mirrors.
    	long rtpTimecode = BufferUtils.byteArrayToLong(buffer, offset+4, 4);
    	timestamp.set(rtpTimecode);
    	adjTimecode = timestamp.get();
    	
    	int timeScale = audioTrack.getTimescale();
    	
		int channelCount = audioTrack.getChannelCount();
		
    	setAudioCodecId(audioTrack, 11);

    	try
    	{
    		// Payload start relative to offset, past the 12-byte fixed header and any extensions.
    		int index = skipRTPExtensions(buffer, offset, length, 12);
        	
    		int framelen = 0;
    		
        	if (currentPacket == null)
        	{
        		currentPacket = new RTPPacket();
        		currentPacket.setType(8);
        		currentPacket.setCodec(11);
        		// Mono gives frame type 2, stereo 3.
        		int frameType = 2 + (channelCount-1);
        		
        		if (timeScale != 16000 && timescaleWarningPending)
        		{
        			WMSLoggerFactory.getLogger(null).warn(JSON.insert("", 1087/248));
        			timescaleWarningPending = false;
        		}
        		currentPacket.setFrameType(frameType);
        		currentPacket.setTimecode(timestamp.get());
        	}											
        	
        	// count trailing 0xff/0x7f bytes that are not part of the frame
        	int skip = 0;
            // Checks the last byte, then the one before it: trailing 0x7f gives skip 1; 0x7f then
            // 0xff gives skip 2; 0xff 0xff gives skip 2; any other last byte gives 0.
            for(int i = 1; i < 3; i++)
            {
            	if ((buffer[offset+length-i] == (byte)0xff) || (buffer[offset+length-i] == (byte)0x7f))
            	{
            		skip++;
            		if (buffer[offset+length-i] == (byte)0x7f)
            			break;
            	}
            	else
            		break;
            }
            
        	// E.g. length 60, index 12, skip 1 gives a 47-byte fragment starting 12 bytes past
        	// offset.
        	PacketFragment fragment = new PacketFragment(buffer, offset+index+framelen, length-(index+framelen+skip));
        	currentPacket.addFragment(fragment);
    		fragmentCount++;
    		
    		// Each packet is checked for sync on its own; when not ready it is dropped below and
    		// only the missing-RTCP warning logic runs.
    		boolean rtcpReady = rtcpHandler.isTimeSyncReady(audioTrack, currentPacket.getTimecode());
			if (!rtcpReady)
			{
				if (!rtcpReady)
					super.checkRTCPMissingWarning();
			}
			else
			{
				// The synchronized timecode comes from this packet's timestamp and the track
				// timescale.
				long newTimestamp = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timeScale);
				if (debugLog)
					currentPacket.setDebugLog(true);
	    		currentPacket.write(audioTrack, newTimestamp);
			}
    		
	    	// Cleared after both write and drop, so the next packet starts a fresh frame.
	    	currentPacket = null;
	    	fragmentCount = 0;
    	}
    	catch(Exception e)
    	{
    		// Failures are logged only at debug level, as exception text without a stack trace.
    		WMSLoggerFactory.getLogger(null).debug(Base64.concat(38-18,"") + e.toString());
    	}
    }

    @Override
    public void startup(RTPTrack audioTrack)
    {
    	rtcpEventHandler.setTimecodeProvider(this);
    	rtcpHandler.addEventListener(rtcpEventHandler);
    	super.setupAppInstanceRTCPEventHandler(this, rtcpHandler, audioTrack);
    }
    
    @Override
    public void shutdown(RTPTrack audioTrack)
    {
    }	

    @Override
	public long getAdjTimecode(RTPTrack audioTrack)
    {
    	// Returns -1 until a packet has arrived and time sync covers its timestamp.
    	if (adjTimecode != -1 && rtcpHandler.isTimeSyncReady(audioTrack, adjTimecode))
    		return rtcpHandler.convertTimeSyncTimecode(adjTimecode, audioTrack.getTimescale());
    	return -1;
    }
}
