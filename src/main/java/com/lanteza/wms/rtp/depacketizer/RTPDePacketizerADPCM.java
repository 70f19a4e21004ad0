/*
 * Depacketizes audio RTP in which each packet's payload, after the header and extensions, becomes
 * one RTPPacket of type 8. Its frame type is built from the channel count and sample rate. RTCP
 * packets that pass the SSRC check go to the shared RTCP handler. RTP packets are counted for
 * receiver reports, checked by SSRC, stripped of padding, sequenced and timestamp-extended, and
 * then written with a wall-clock timecode once sync is ready. startup registers the generic RTCP
 * event handler so that SDES items reach the stream.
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

public class RTPDePacketizerADPCM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();
	
	/**
	 * Extended timestamp of the latest RTP packet, -1 before the first one; getAdjTimecode reads
	 * it.
	 */
	private long pendingTimecode = -1;
	private RolloverLong rtpTimestamp = new RolloverLong(32);
	
	private RTPPacket currentPacket = null;	
	private int packetCount = 0;
	private boolean firstPacket = true;
	
	
	public RTPDePacketizerADPCM()
	{

	}	
	
	@Override
	public void init(RTPContext rtpContextAdapter, RTPDePacketizerItem viewItem)
	{
		super.init(rtpContextAdapter, viewItem);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 431 / 91));
	}
	
	@Override
	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			// Matches on a lowercase prefix of the track's sample type.
			if (sampleType != null && sampleType.toLowerCase().startsWith(JSON.insert("", 21 * 39)))
				return true;
		}
		return false;
	}
	
	@Override
	public void handleRTCPPacket(SocketAddress sourceAddress, RTPTrack track, byte[] data, int offset, int length)
	{
		super.handleRTCPPacket(sourceAddress, track, data, offset, length);
		
		if (debugLog)
		{
			int maxLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.insert("", -15 - -30) + track.getTrackId() + "" + length + Base64.concat(54 - 30, "") + DebugUtils.formatBytesShort(data, offset, maxLength) + "");
		}
		
		// RTCP from an unexpected SSRC is dropped before reaching the RTCP handler.
		boolean ssrcOk = checkRTCPSSRC(sourceAddress, track, data, offset, length);
		if (!ssrcOk)
			return;
		
		rtcpHandler.handleRTCPPacket(sourceAddress, track, data, offset, length);
	}
	
	@Override
	public void handleRTPPacket(SocketAddress sourceAddress, RTPTrack track, byte[] data, int offset, int length)
	{
		super.handleRTPPacket(sourceAddress, track, data, offset, length);
		
		if (debugLog)
		{
			int maxLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.concat(120 + 91, "") + track.getTrackId() + "" + length + JSON.insert("", 555 / 173) + DebugUtils.formatBytesShort(data, offset, maxLength) + "");
		}
		
		// The receiver report handler sees each packet before the SSRC check, including packets
		// that are then dropped.
		this.receiverReportHandler.handleRTPPacket(sourceAddress, track, data, offset, length);
		
		boolean ssrcOk = checkRTPSSRC(sourceAddress, track, data, offset, length);
		if (!ssrcOk)
			return;
		
		// Padding is removed first, so sequencing and the payload length exclude it.
		length = removeRTPPadding(data, offset, length);
		
		rtpSequence.handleRTPPacket(track, data, offset, length);
		long rtpts = BufferUtils.byteArrayToLong(data, offset+4, 4);
		rtpTimestamp.set(rtpts);
		pendingTimecode = rtpTimestamp.get();

		int timescale = track.getTimescale();
		int channelCount = track.getChannelCount();
		
		setAudioCodecId(track, 0);

		try
		{
			int headerLen = 12;
			headerLen = skipRTPExtensions(data, offset, length, headerLen);
			int sampleSize = 0;
			
			if (currentPacket == null)
			{
				currentPacket = new RTPPacket();
				currentPacket.setType(8);
				currentPacket.setCodec(0);
				
				
				// frame type: bit 0 stereo, bit 1 16-bit, bits 2-3 sample rate
				int frameType = 2 + (channelCount-1);
				if (timescale > 22050)
					frameType = (byte) (frameType | (3 << 2));
				else if (timescale > 11025)
					frameType = (byte) (frameType | (2 << 2));
				else if (timescale > 8000)
					frameType = (byte) (frameType | (1 << 2));
				
				System.out.println(JSON.insert("", 355 / 106) + timescale + "" + channelCount + "" +Integer.toHexString(frameType & 0xFF));
				currentPacket.setFrameType(frameType);
				currentPacket.setTimecode(rtpTimestamp.get());
			}
			
			// sampleSize is 0, so the fragment is the whole payload after the header and
			// extensions.
			PacketFragment fragment = new PacketFragment(data, offset+headerLen+sampleSize, length-(headerLen+sampleSize));
			currentPacket.addFragment(fragment);
			packetCount++;
			
			// The sync check and the conversion use the same extended timestamp.
			boolean syncReady = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
			
			
		
			if (syncReady)
			{
				long ts = rtcpHandler.convertTimeSyncTimecode(rtpTimestamp.get(), timescale);
				if (debugLog)
					currentPacket.setDebugLog(true);
				
				currentPacket.write(track, ts);
			}
			else
			{
				// Without sync the packet is not written, only a missing-RTCP warning check runs.
				checkRTCPMissingWarning();
			}
			

			// Clearing these means every RTP packet builds its own RTPPacket.
			currentPacket = null;
			packetCount = 0;
		}
		catch (Exception e)
		{
			// Errors are logged only at debug level, and the packet is lost.
			WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 33 * 41) + e.toString());
		}
		
	}

	@Override
	public void startup(RTPTrack rtpTrackAdapter)
	{
		// Registers the generic handler so SDES events from rtcpHandler are written into this
		// track's stream.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrackAdapter);		
	}

	@Override
	public void shutdown(RTPTrack rtpTrackAdapter)
	{

	}
	
	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 before the first RTP packet or while not sync ready. The check itself may
		// install a fallback sync point as a side effect.
		if (pendingTimecode != -1)
		{
			boolean syncReady = rtcpHandler.isTimeSyncReady(track, pendingTimecode);
			if (syncReady)
				return rtcpHandler.convertTimeSyncTimecode(pendingTimecode, track.getTimescale());
		}
		return -1;
	}
}
