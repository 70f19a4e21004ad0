/*
 * Rebuilds MPEG-2 video pictures from RTP packets and writes one packet per RTP timestamp to the
 * track. Each handleRTPPacket call first flushes the held picture when the timestamp changes. It
 * then parses the four-byte video payload header and any extension header to find where picture
 * data starts, sets the frame type, and appends the rest as a fragment. The first configuration
 * bytes found in a flushed picture are logged, stored on the track and written once before picture
 * data. RTCP packets feed rtcpHandler, whose time sync gates fragment collection and converts
 * timestamps for written packets and for getAdjTimecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerRFC2250MPEG2 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	/**
	 * The picture being collected; its timecode is the RTP timestamp of the packet that created
	 * it.
	 */
	private RTPPacket packet = null;
	private boolean waitForFirstEnd = false;
	private long lastTimecode = -1;
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestampRollover = new RolloverLong(32);
    /**
     * True until the first picture is flushed; that picture is dropped without being written.
     */
    private boolean firstPacket = true;
	/**
	 * Configuration found in an earlier picture; once set it is kept and not extracted again.
	 */
	private byte[] codecConfig = null;
	/**
	 * Cleared after the configuration has been pushed to the track, so it is written only once.
	 */
	private boolean codecConfigPending = true;
	private String dumpFilePath = Base64.concat(-65 - -39, "");
	private boolean debugDumpEnabled = false;
	
	public void init(RTPContext context, RTPDePacketizerItem depacketizerItem)
	{
		super.init(context, depacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.insert("", -59 - -58));
		
		// When dumping is enabled, any earlier dump file is deleted so the appends in
		// handleRTPPacket start from an empty file.
		if(debugDumpEnabled)
		{
			try
			{
				File file = new File(dumpFilePath);
				if (file.exists())
					file.delete();
			}
			catch(Exception e)
			{
			}
		}
	}

	public boolean canHandle(RTPTrack track)
	{
		if (!track.isVideo())
			return false;
		String sampleType = track.getSampleType();
		if (sampleType == null)
			return false;
		if (!sampleType.toLowerCase().startsWith(Base64.concat(26 - 36, "")))
			return false;
		return true;
	}

	public void handleRTCPPacket(SocketAddress remoteSocketAddress, RTPTrack track, byte[] buf, int start, int len)
	{
		super.handleRTCPPacket(remoteSocketAddress, track, buf, start, len);
		
		if (debugLog)
		{
			int debugLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.concat(2 - -27, "") + track.getTrackId() + "" + len + Base64.concat(9 + 33, "") + DebugUtils.formatBytesShort(buf, start, debugLen) + "");
		}

		if(!checkRTCPSSRC(remoteSocketAddress, track, buf, start, len))
			return;

		rtcpHandler.handleRTCPPacket(remoteSocketAddress, track, buf, start, len);
	}

	/**
	 * The timecode is fixed at creation; a packet with a different timestamp triggers a flush
	 * before a new one is made.
	 */
	private RTPPacket getOrCreatePacket(long timecode)
	{
		if (packet == null)
		{
			packet = new RTPPacket();
			packet.setType(9);
			packet.setCodec(11);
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
			WMSLoggerFactory.getLogger(null).debug(Base64.concat(670 / 108, "") + track.getTrackId() + "" + len + Base64.concat(30 - 59, "") + DebugUtils.formatBytesShort(buf, start, debugLen) + "");
		}

		
		receiverReportHandler.handleRTPPacket(remoteSocketAddress, track, buf, start, len);

		if(!checkRTPSSRC(remoteSocketAddress, track, buf, start, len))
			return;

		len = removeRTPPadding(buf, start, len);

		sequence.handleRTPPacket(track, buf, start, len);

		long timestamp = BufferUtils.byteArrayToLong(buf, start + 4, 4);
		timestampRollover.set(timestamp);

		int clockRate = track.getTimescale();

		setVideoCodecId(track, 11);

        long packetTimecode = timestampRollover.get();
        lastTimecode = packetTimecode;

        // All packets sharing an RTP timestamp are grouped into one picture, so a changed
        // timestamp flushes the held one before the current packet is parsed.
        if(packet!=null && packet.getTimecode()!=packetTimecode)
        {
        	if(!firstPacket)
        	{
	    		long timecode = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), clockRate);
        		
	    		if(codecConfig == null)
	    		{
		    		// Extraction is retried on each flush until some picture yields configuration
		    		// bytes.
		    		codecConfig = MPEG2Utils.extractCodecBytes(packet);
		    		if(codecConfig != null)
		    		{
		    			MPEG2CodecConfigInfo mpeg2ConfigInfo = MPEG2Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
		    			if(mpeg2ConfigInfo!=null)
		    				WMSLoggerFactory.getLogger(null).info(Base64.concat(32 + 30, "")+mpeg2ConfigInfo.toString());
		    		}
	    		}
	    		
	    		if(codecConfig != null && codecConfigPending)
	    		{
	    			track.setCodecConfig(codecConfig);
	    			track.getStream().resetSentMetadataFlag();
	    			RTPUtils.writeCodecConfig(track, 11, timecode, codecConfig);
	    			codecConfigPending = false;
	    		}
	    		
	    		// The picture is written only when configuration exists and formatting succeeds;
	    		// otherwise it is dropped.
	    		boolean result = MPEG2Utils.formatPacket(packet, codecConfig);
	    		
	    		if(codecConfig != null && result)
	    		{
	    			packet.write(track, timecode);
	    			
	    			if(debugDumpEnabled)
	    			{
	    				try
	    				{
	        				File file = new File(dumpFilePath);
	        				// The file is reopened for each picture and fragments are appended
	        				// after seeking to its end.
	        				RandomAccessFile dumpStream = new RandomAccessFile(file, Base64.concat(-1 - 1, ""));
	        				dumpStream.seek(dumpStream.length());
	        				for(IPacketFragment fragment : packet.getFragments())
	        					dumpStream.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
	        				dumpStream.close();
	    				}
	    				catch(Exception e)
	    				{
	    				}
	    			}
	    		}
	    		
        	}
			
			firstPacket = false;
			// The held picture is cleared whether it was written, dropped or skipped as the first
			// one.
			packet = null;
        }
        
        if(packet == null)
        	packet = getOrCreatePacket(packetTimecode);

		try
		{
			int pos = skipRTPExtensions(buf, start, len, 12);
			int len1 = 0;
			// Bit 2 of the first header byte is the T flag announcing an extension header; the
			// second header byte is then skipped.
			boolean T = (buf[start + pos + len1] >> 2 & 0x01) == 1;
			len1++;
			len1++;
			// Each bounds check returns when no payload bytes would remain, so the picture gets no
			// fragment from this packet.
			if (pos + len1 >= len)
				return;

			boolean S = (buf[start + pos + len1] >> 7 & 0x01) == 1;
			boolean E = (buf[start + pos + len1] >> 6 & 0x01) == 1;
			boolean P = (buf[start + pos + len1] >> 5 & 0x01) == 1;
			boolean C = (buf[start + pos + len1] >> 4 & 0x01) == 1;
			boolean N = (buf[start + pos + len1] >> 3 & 0x01) == 1;
			// RR, the low three bits of the third header byte, becomes the picture type below.
			int RR = (buf[start + pos + len1] >> 0) & 0x07;
			len1++;
			if (pos + len1 >= len)
				return;

			boolean AN = (buf[start + pos + len1] >> 7 & 0x01) == 1;
			int TR = (buf[start + pos + len1] >> 4) & 0x07;
			boolean B = (buf[start + pos + len1] >> 3 & 0x01) == 1;
			int FY = (buf[start + pos + len1] >> 0) & 0x07;
			len1++;
			if (pos + len1 >= len)
				return;

			if (T)
			{
				// MBH comes from the first and LBH from the fourth byte of the four-byte
				// extension.
				boolean MBH = (buf[start + pos + len1 + 0] >> 6 & 0x01) == 1;
				boolean LBH = (buf[start + pos + len1 + 3] >> 6 & 0x01) == 1;

				len1 += 4;
				if (pos + len1 >= len)
					return;

				if (LBH)
				{
					len1 += 4;
					if (pos + len1 >= len)
						return;
				}

				// The byte after the optional second block gives a length in 4-byte units; with T,
				// LBH and MBH set and that byte equal to 3, len1 = 4 + 4 + 4 + 12 = 24, so picture
				// data starts 24 bytes past pos.
				if (MBH)
					len1 += (buf[start + pos + len1] & 0x00ff) << 2;
				if (pos + len1 >= len)
					return;
			}

			if (packet == null)
				return;

			// picture type 1 is a keyframe, 3 and 4 are disposable
			int frameType = 2;
			if (RR == 1)
				frameType = 1;
			else if (RR == 3 || RR == 4)
				frameType = 3;
			// Set on every packet, so the last parsed packet of a picture decides the type that is
			// written.
			packet.setFrameType(frameType);
			
            boolean timecodeReady = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());
            // Without RTCP time sync the fragment is not stored, but the held picture remains and
            // is still flushed on the next timestamp change.
            if (!timecodeReady)
            {
                if (!timecodeReady)
                    checkRTCPMissingWarning();
                return;
            }

	        // Everything after the parsed headers is picture data; an empty remainder adds
	        // nothing.
	        int fragmentSize = len - (pos + len1);
	        if (fragmentSize > 0)
	            packet.addFragment(new PacketFragment(buf, start + pos + len1, fragmentSize));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.concat(40 - 3, ""), e);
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
