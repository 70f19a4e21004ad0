/*
 * Reassembles MPEG audio frames from RTP packets that carry a four-byte payload header, whose last
 * two bytes give the fragment offset, and writes each complete frame to the track. handleRTPPacket
 * starts a frame on a packet whose offset is zero and decodes the MP3 header to learn the frame
 * size. It appends continuation packets that follow in sequence and writes the frame once enough
 * bytes are held. RTCP packets feed rtcpHandler, whose time sync turns extended RTP timestamps
 * into output timecodes for written frames and for getAdjTimecode, which startup registers as
 * timecode provider.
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

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPDePacketizerRFC2250MP3 extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();

	private RTPSequence sequence = new RTPSequence();
	/**
	 * Extended timestamp of the most recent accepted packet; -1 until one arrives, which makes
	 * getAdjTimecode return -1.
	 */
	private long lastTimecode = -1;
	/**
	 * Widens the 32-bit RTP timestamp so values keep increasing after it wraps.
	 */
	private RolloverLong timestampRollover = new RolloverLong(32);

	/**
	 * The single frame being assembled; null between frames.
	 */
	private RTPPacket packet = null;

    /**
     * Sequence value of the last parsed packet, used to spot a gap before a continuation fragment
     * is appended.
     */
    private long lastSequenceNumber=-1;
    /**
     * True while continuation fragments are ignored until a zero-offset packet starts a new frame.
     */
    private boolean awaitingHeader=true;
    /**
     * Total bytes the current frame needs, header included; -1 when unknown, which blocks any
     * write.
     */
    private int expectedFrameSize=-1;


	public void init(RTPContext context, RTPDePacketizerItem depacketizerItem)
	{
		super.init(context, depacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 535 / 81));
	}

	public boolean canHandle(RTPTrack track)
	{
		if (!track.isAudio())
			return false;

		String sampleType = track.getSampleType();
		if (sampleType == null)
			return false;

		if (!sampleType.toLowerCase().startsWith(Base64.concat(37 - 29, "")))
			return false;

		// Besides an audio track and a matching sample type prefix, only RTP payload type 14 is
		// accepted.
		if (track.getRTPMapType() != 14)
			return false;

		return true;
	}

	public void handleRTCPPacket(SocketAddress remoteSocketAddress, RTPTrack track, byte[] buf, int start, int len)
	{
		super.handleRTCPPacket(remoteSocketAddress, track, buf, start, len);
		
		if (debugLog)
		{
			int debugLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.concat(694 / 120, "") + track.getTrackId() + "" + len + JSON.insert("", 49 * 23) + DebugUtils.formatBytesShort(buf, start, debugLen) + "");
		}
		// RTCP from an unexpected SSRC is dropped before it can alter time sync.
		if(!checkRTCPSSRC(remoteSocketAddress, track, buf, start, len))
			return;

		rtcpHandler.handleRTCPPacket(remoteSocketAddress, track, buf, start, len);
	}

	private RTPPacket getOrCreatePacket(long timecode)
	{
		// The timecode is set only on creation, so later fragments of the same frame keep the
		// first one.
		if (packet == null)
		{
			packet = new RTPPacket();
			packet.setType(8);
			packet.setCodec(2);
			packet.setFrameType(15);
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
			WMSLoggerFactory.getLogger(null).info(JSON.insert("", 411 / 62) + track.getTrackId() + "" + len + Base64.concat(896 / 143, "") + DebugUtils.formatBytesShort(buf, start, debugLen) + "");
		}

		// Receiver-report statistics see every packet, including ones the SSRC check below
		// rejects.
		receiverReportHandler.handleRTPPacket(remoteSocketAddress, track, buf, start, len);

		if(!checkRTPSSRC(remoteSocketAddress, track, buf, start, len))
			return;

		len = removeRTPPadding(buf, start, len);

		sequence.handleRTPPacket(track, buf, start, len);

		// Bytes 4 to 7 of the fixed RTP header hold the 32-bit timestamp.
		long timestamp = BufferUtils.byteArrayToLong(buf, start + 4, 4);
		timestampRollover.set(timestamp);
		lastTimecode = timestampRollover.get();

		int clockRate = track.getTimescale();

		setAudioCodecId(track, 2);

		try
		{
			int pos = skipRTPExtensions(buf, start, len, 12);
			int len1 = 0;
			// the first two header bytes are skipped, the next two hold the fragment offset
			pos+=2;
			int frag_offset = BufferUtils.byteArrayToInt(buf, start + pos + len1, 2);
			len1+=2;

		    RTPPacket outputPacket=null;
		    // A nonzero offset is a continuation; it is appended only when the sequence value is
		    // exactly one past the last parsed packet, otherwise the frame is abandoned until the
		    // next header.
		    if(frag_offset>0){
		    	if(!awaitingHeader){
				    if(sequence.longValue()!=(lastSequenceNumber+1)){
				        awaitingHeader=true;
				    }

				    else {
				        // mid frame
				        outputPacket = getOrCreatePacket(timestampRollover.get());
				        outputPacket.addFragment(new PacketFragment(buf, start + pos + len1, (len - (pos + len1))));
				    }
		    	}
		    }

		    else {

		        // A zero offset starts a new frame and discards any partial frame still held.
		        awaitingHeader=false;
		        expectedFrameSize=-1;
		        packet=null;

		        byte[] headerBuffer = new byte[4];
                System.arraycopy(buf, (start + pos + len1), headerBuffer, 0, headerBuffer.length);

		        MP3HeaderData header=new MP3HeaderData();
                // A zero result means no MP3 header sync, so no packet is started and
                // expectedFrameSize stays -1.
                int filterResult=MP3BufferedDecoder.syncHeader((byte)0, headerBuffer, header);
                if(filterResult!=0){
                    MP3BufferedDecoder.decodeHeader(filterResult, 0, header);
                    // Example: if the computed frame size is 413, expectedFrameSize is 417, so a
                    // frame sent as 300 + 117 payload bytes is written when the second packet
                    // arrives.
                    expectedFrameSize=MP3BufferedDecoder.calculateFrameSize(header)+4;
                    outputPacket = getOrCreatePacket(timestampRollover.get());
                    outputPacket.addFragment(new PacketFragment(buf, start + pos + len1, (len - (pos + len1))));
                }

		    }

		    // After a write or drop expectedFrameSize is -1, so continuation packets still
		    // arriving collect in a packet that is not written and is cleared by the next
		    // zero-offset packet.
		    if(outputPacket!=null && expectedFrameSize!=-1){

		        // Without RTCP time sync the partial frame is dropped rather than held.
		        boolean timecodeReady = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());
	            if (!timecodeReady)
                {
                    packet=null;
                    expectedFrameSize=-1;
                    if (!timecodeReady)
	                    checkRTCPMissingWarning();
                }

		        else if(outputPacket.getSize()>=expectedFrameSize) {

		            // Write the frame
		            long firstTimecode= rtcpHandler.convertTimeSyncTimecode(timestampRollover.get(), clockRate);
		            if(debugLog)
		                outputPacket.setDebugLog(true);

		            outputPacket.write(track,firstTimecode);
		            packet=null;
		            expectedFrameSize=-1;
		        }
		    }

		    // Updated only when parsing ends without an exception, so after an exception the next
		    // continuation fails the sequence check.
		    lastSequenceNumber=sequence.longValue();

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.insert("", 90 - 21), e);
		}
		return;
	}

	public void startup(RTPTrack track)
	{
		// Registers this object with the RTCP handler so time sync events can query
		// getAdjTimecode.
		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 until a timestamp has been seen and RTCP time sync covers it; otherwise
		// converts the last extended timestamp at the track's timescale.
		if (lastTimecode == -1)
			return -1;
		if (!rtcpHandler.isTimeSyncReady(track, lastTimecode))
			return -1;
		long adjTimecode = rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
		return adjTimecode;
	}

}
