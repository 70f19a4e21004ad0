/*
 * Holds shared state and helpers for RTP packetizers. Subclasses queue complete packet buffers
 * with their first twelve bytes left free, and writePendingBlocks stamps each one with an RTP
 * header, sends it through the track and clears the queue. The running sequence number and the
 * packet and byte totals live here, and the totals feed the RTCP octet count. init must run before
 * a subclass uses rtcpSender, which starts null.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public abstract class RTPPacketizerBase implements IRTPPacketizer
{    
    public static final int RTPHEADERSIZE = 12;
    public static final int UDPOVERHEAD = 28;
    
    /**
     * One queued RTP packet: data holds the whole packet with its first RTPHEADERSIZE bytes
     * reserved for fillHeader, length is how much of data is sent, and timecode becomes the RTP
     * timestamp.
     */
    protected class PendingBlock
    {
    	byte[] data = null;
    	int length = 0;
    	long timecode = 0;
    	
    	public PendingBlock(byte[] data, int length, long timecode)
    	{
    		this.data = data;
    		this.length = length;
    		this.timecode = timecode;
    	}
    }
    
    protected List<PendingBlock> pendingBlocks = new ArrayList<PendingBlock>();
    protected long sequence = 0;
    
    protected IRTPPacketizerRTCPSender rtcpSender = null;
	
	protected AtomicLong packetCount = new AtomicLong();
	protected AtomicLong byteCount = new AtomicLong();

	protected boolean isRTPWrapped = false; 
	
	protected String baseType = Base64.concat(87 - 78, "");

	protected int sdpTypeId = 0;
	
	public void init(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		rtcpSender = RTPPacketizerRTCPSenderFactory.getInstance(appInstance, rtpSession, this);
	}
	
	protected void addPendingBlock(PendingBlock pendingBlock)
	{
		pendingBlocks.add(pendingBlock);
	}

    /**
     * The payload type is added into the marker byte, so it must be below 128 or it spills into
     * the marker bit; for example, type 96 with the marker set gives 0xE0.
     */
    protected void fillHeader(byte[] rtpData, boolean markerBit, long seq, long timecode, long ssrc, int payloadType)
    {
    	// RTP version 2, no padding, no extension, no CSRCs
        rtpData[0] = (byte) (0x80);
        rtpData[1] = (byte) ((markerBit?0x80:0x00)+payloadType); 
        BufferUtils.longToByteArray(seq, rtpData, 2, 2);
        BufferUtils.longToByteArray(timecode, rtpData, 4, 4);
        BufferUtils.longToByteArray(ssrc, rtpData, 8, 4);
    }

	@Override
	public long getPacketCount()
	{
		return packetCount.get();
	}
	
	@Override
	public long getByteCount()
	{
		return byteCount.get();
	}

	@Override
	public long getRTCPOctetCount()
	{
		// Total bytes minus a twelve-byte header per packet; for example, 10 packets totalling
		// 1120 bytes give 1000.
		return byteCount.get() - (packetCount.get() * RTPPacketizerBase.RTPHEADERSIZE);
	}

	protected int writePendingBlocks(OutputStream os, RTPTrack rtpTrack, int payloadType)
	{
		int len = 0;
		
		int size = pendingBlocks.size();
		long ssrc = rtpTrack.getSSRC();
		if (size > 0)
		{
			// Sequence is pre-incremented, so after resetSequence the first packet carries 1; only
			// the last block of each call gets the marker bit, so one call's blocks form one
			// marked unit.
			for(int i=0; i<size; i++)
			{
				PendingBlock pendingBlock = pendingBlocks.get(i);
				sequence++;
				fillHeader(pendingBlock.data, i==size-1, sequence, pendingBlock.timecode, ssrc, payloadType);
				rtpTrack.sendRTPMessage(os, pendingBlock.data, 0, pendingBlock.length);
				len += pendingBlock.length;
				packetCount.incrementAndGet();
				byteCount.addAndGet(pendingBlock.length);
			}
			
			pendingBlocks.clear();
		}
		
		return len;
	}

	@Override
	public boolean isRTPWrapped()
	{
		return isRTPWrapped;
	}

	@Override
	public void setRTPWrapped(boolean isRTPWrapped)
	{
		this.isRTPWrapped = isRTPWrapped;
	}
	
	@Override
	public void resetSequence()
	{
		sequence = 0;
	}
	
	@Override
	public int getNextSequence()
	{
		// Wraps to 16 bits like the header field; for example, a sequence of 65535 gives 0.
		return (int)((sequence + 1) & 0x0000000000FFFFL);
	}

	@Override
	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket audioPacket, AMFPacket videoPacket)
	{
	}

	@Override
	public int getSDPTypeId()
	{
		return sdpTypeId;
	}
	
	@Override
	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}
}
