/*
 * Splits video packets whose codec id is 9 into RTP packets, each with a 2-byte payload header,
 * and builds a short SDP description for the track. Each packet goes to the RTCP sender first. All
 * of its fragments are then queued and written in one go, so nothing remains for flushPackets.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerRFC2190H263 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	
	/**
	 * Upper bound per packet after the RTP header, including the 2-byte payload header, so each
	 * fragment carries at most 1436 bytes.
	 */
	protected int maxPacketSize = 1438;
	
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>(); 
	protected boolean isBalanced = true;
	
	public RTPPacketizerRFC2190H263()
	{
		sdpTypeId = 96;
	}
	
	@Override
	public int handleAMFPacket(OutputStream outStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode)
	{
		int totalRTPBytesSent = rtcpSender.sendRTCP(outStream, this, stream, rtpTrack, amfPacket, timecode);
		
		try
		{
			if (amfPacket.getSize() >= 2)
			{
				int frameTypeInfo = amfPacket.getFirstByte();
				amfPacket.getSecondByte();
				
				// Packets of any other video codec produce only RTCP.
				if(FLVUtils.getVideoCodec(frameTypeInfo) != 9)
					return totalRTPBytesSent;

				// split the video data into RTP fragments
				byte [] srcBytes = amfPacket.getData();
				// The first three bytes of the packet data are skipped; everything after them is
				// split.
				int blockSize = 3;
				int fullSize = amfPacket.getSize()-blockSize;
				int videoTimescale = rtpTrack.getTimescale();
				
				int currentSendPosition = 0;
				// A do-while, so a packet with nothing after the skipped bytes still yields one
				// block holding only headers; a 3000-byte payload becomes fragments of 1436, 1436
				// and 128 bytes, all with one timestamp.
				do
				{
					int videoFragmentSize = maxPacketSize - 2; // 2 byte payload header
					if(videoFragmentSize > fullSize - currentSendPosition)
						videoFragmentSize = fullSize - currentSendPosition;
						
					int outSize = 12+2+videoFragmentSize;
					byte [] outBytes = new byte [outSize]; 
					// Timestamp in the track's timescale with integer division: 40 ms at 90000
					// gives 3600.
					addPendingBlock(new PendingBlock(outBytes,outSize,timecode*videoTimescale/1000));
					
					// payload header: 4 on the first fragment, 0 on the rest
					outBytes[12]=(byte)(currentSendPosition==0 ? 4 : 0);
									
					System.arraycopy(srcBytes,blockSize + currentSendPosition,outBytes,12+2,videoFragmentSize);					
					
					currentSendPosition+=videoFragmentSize;			
					
				} while(currentSendPosition<fullSize);
					
				int pktsSent = writePendingBlocks(outStream, rtpTrack, sdpTypeId);
				totalRTPBytesSent+=pktsSent;
			} 
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(Base64.concat(49 * 49, ""), e);
		}
				
		return totalRTPBytesSent;
	}

	@Override
	public int flushPackets(OutputStream outStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		return 0;
	}
	
	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket firstPacket, AMFPacket extraConfig, int bufferTime,int videoTimescale)
	{
		StringBuffer sdpBuffer = new StringBuffer();
		
		// Falls back to a 90000 clock when the caller gives none; only the payload type and
		// timescale go into the SDP, and no channel count is set.
		if(videoTimescale<=0)
			videoTimescale=90000;

		try
		{
			sdpBuffer.append(JSON.insert("", 488 / 74)+sdpTypeId+JSON.insert("", 33 - 20)+videoTimescale+Base64.concat(17 - -31, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(Base64.concat(725 / 112, ""), e);
		}
		
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdpBuffer.toString());
		describeInfo.setTimescale(videoTimescale);
		describeInfo.setSDPTypeId(sdpTypeId);
		
		return describeInfo;
	}
}
