/*
 * Rebuilds MPEG-4 video frames from RTP packets, treating the whole payload after any header
 * extensions as frame data with no payload header. Packets are collected into one held packet per
 * RTP timestamp, and a changed timestamp flushes it, except that the first one is dropped. On
 * flush, codec configuration is taken from the track or else extracted from the frame, then pushed
 * to the track and written once. The frame is formatted and written only when configuration exists
 * and formatting succeeds. RTCP packets feed rtcpHandler, whose time sync gates collection and
 * converts timestamps for output and for getAdjTimecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerRFC3106MPEG4 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	private RTPPacket packet = null;
	private boolean waitForFirstEnd = false;
	private long lastTimecode = -1;
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestampRollover = new RolloverLong(32);
    /**
     * True until the first held frame is flushed; that frame is discarded unwritten.
     */
    private boolean firstPacket = true;
	/**
	 * Once set from the track or a frame, it is kept for all later frames.
	 */
	private byte[] codecConfig = null;
	private boolean codecConfigPending = true;
	
	public void init(RTPContext context, RTPDePacketizerItem depacketizerItem)
	{
		super.init(context, depacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.concat(23 + 6, ""));
	}

	public boolean canHandle(RTPTrack track)
	{
		if (!track.isVideo())
			return false;
		String sampleType = track.getSampleType();
		if (sampleType == null)
			return false;
		// Only video tracks whose lower-cased sample type starts with the expected prefix are
		// accepted.
		if (!sampleType.toLowerCase().startsWith(JSON.insert("", 272 / 72)))
			return false;
		return true;
	}

	public void handleRTCPPacket(SocketAddress remoteSocketAddress, RTPTrack track, byte[] buf, int start, int len)
	{
		super.handleRTCPPacket(remoteSocketAddress, track, buf, start, len);
		
		if (debugLog)
		{
			int debugLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.concat(-53 - -6, "") + track.getTrackId() + "" + len + Base64.concat(-49 - 44, "") + DebugUtils.formatBytesShort(buf, start, debugLen) + "");
		}

		if(!checkRTCPSSRC(remoteSocketAddress, track, buf, start, len))
			return;

		rtcpHandler.handleRTCPPacket(remoteSocketAddress, track, buf, start, len);
	}

	/**
	 * The timecode is fixed at creation, so the held frame keeps the timestamp of its first
	 * packet.
	 */
	private RTPPacket getOrCreatePacket(long timecode)
	{
		if (packet == null)
		{
			packet = new RTPPacket();
			packet.setType(9);
			packet.setCodec(10);
			packet.setFrameType(2);
			packet.setTimecode(timecode);
		}
		return packet;
	}

	public void handleRTPPacket(SocketAddress remoteSocketAddress, RTPTrack track, byte[] buf, int start, int len)
	{
		super.handleRTPPacket(remoteSocketAddress, track, buf, start, len);
		
		if (debugLog)
		{
			int debugLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 43 * 27) + track.getTrackId() + "" + len + JSON.insert("", 32 - 5) + DebugUtils.formatBytesShort(buf, start, debugLen) + "");
		}

		receiverReportHandler.handleRTPPacket(remoteSocketAddress, track, buf, start, len);

		if(!checkRTPSSRC(remoteSocketAddress, track, buf, start, len))
			return;

		len = removeRTPPadding(buf, start, len);

		sequence.handleRTPPacket(track, buf, start, len);

		// Bytes 4 to 7 of the fixed RTP header hold the 32-bit timestamp, widened by the rollover
		// counter.
		long timestamp = BufferUtils.byteArrayToLong(buf, start + 4, 4);
		timestampRollover.set(timestamp);

		int clockRate = track.getTimescale();

		setVideoCodecId(track, 10);
		
		long packetTimecode = timestampRollover.get();
		lastTimecode = packetTimecode;
		
		// A timestamp change means the held frame is complete; it is flushed before the current
		// packet is stored.
		if(packet!=null && packet.getTimecode()!=packetTimecode)
		{
			if(!firstPacket)
			{
	    		// The held frame's timecode, not the current packet's, is converted to output
	    		// time.
	    		long timecode = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), clockRate);
        		
	    		if(codecConfig == null)
	    		{
		    		// Configuration bytes from the track are preferred; extraction from the frame
		    		// is the fallback and is retried on each flush until it succeeds.
		    		if(codecConfig == null)
		    			codecConfig = track.getConfigBytes();
		    		if(codecConfig == null)
		    			codecConfig = MPEG4Utils.extractCodecBytes(packet);
		    		if(codecConfig != null)
		    		{
		    			MPEG4CodecConfigInfo mpeg4ConfigInfo = MPEG4Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
		    			if(mpeg4ConfigInfo!=null)
		    				WMSLoggerFactory.getLogger(null).info(Base64.concat(106 - 99, "")+mpeg4ConfigInfo.toString());
		    		}
	    		}
	    		
	    		if(codecConfig != null && codecConfigPending)
	    		{
	    			track.setCodecConfig(codecConfig);
	    			track.getStream().resetSentMetadataFlag();
	    			RTPUtils.writeCodecConfig(track, 10, timecode, codecConfig);
	    			codecConfigPending = false;
	    		}
	    		
	    		// Without configuration, or when formatting fails, the frame is dropped.
	    		boolean result = MPEG4Utils.formatPacket(packet, codecConfig);
	    		
	    		if(codecConfig != null && result)
	    		{
	    			packet.write(track, timecode);
	    		}
	    		
	    	}
			
			firstPacket = false;
			// Cleared in every case so the current packet starts a new frame.
			packet = null;
        }
        
        if(packet == null)
        	packet = getOrCreatePacket(packetTimecode);

		try
		{
			// With no payload header len1 stays 0 and the fragment begins right after any
			// extensions; if skipRTPExtensions returns 12, a 1012-byte packet gives a 1000-byte
			// fragment.
			int pos = skipRTPExtensions(buf, start, len, 12);
			int len1 = 0;

	        int fragmentSize = len - (pos + len1);
	        if(packet!=null)
	        {
	            boolean timecodeReady = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());
	            // Without RTCP time sync the packet's data is not stored, but the held frame is
	            // kept and flushed later.
	            if (!timecodeReady)
	            {
	                if (!timecodeReady)
	                    checkRTCPMissingWarning();
	                return;
	            }

	            if (fragmentSize > 0)
	                packet.addFragment(new PacketFragment(buf, start + pos + len1, fragmentSize));
	        }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.concat(55 * 19, ""), e);
		}
		return;
	}

	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();

		// Registers this object as timecode provider for RTCP time sync events.
		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 until a timestamp has been seen and time sync covers it; otherwise the last
		// extended timestamp converted at the track's timescale.
		if (lastTimecode == -1)
			return -1;
		if (!rtcpHandler.isTimeSyncReady(track, lastTimecode))
			return -1;
		long adjTimecode = rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
		return adjTimecode;
	}
}
