package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h263.H263Frame;
import com.lanteza.wms.media.h263.H263Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerRFC2190H263 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
    private RTPSequence                 sequence = new RTPSequence();

    private RTPPacket 					packet = null;
    private byte[] 						pendingPayload = null;
    private BitWriter 					bitWriter = null;
    private long 						lastSequence=-1;
    private int 						fragmentIndex=0;
    private int 						partitionIndex=0;
    private H263Frame 					frame=null;
    private byte[] 						lastPayload=null;
    private byte[] 						sequenceBuffer=null;
    private Object 						lock = new Object();
    private long 						syncTimecode = -1;
    private long 						lastTimecode = -1;
    private boolean 					waitForFirstEnd=false;
    private int 						gobCount = 0;
    private boolean 					modeFlag = false;
    private int 						quantizer = 0;
    private byte[] 						reserveBuffer = null;
    private RTCPEventHandlerGeneric		rtcpEventListener=new RTCPEventHandlerGeneric();
    private RolloverLong 				timestampRollover = new RolloverLong(32);
    private boolean 					sendFlag = false;
    private long 						lastFrameTimestamp = -1;
    private RTPPacket 					pendingPacket = null;
    private boolean 					firstFrame=true;
    private byte[] 						fragmentHeader = null;
	private long						packetCount = 0;
	private long						lastKeyFrame = -1;
	private boolean						keyFrameForced = false;
	private int							keyFrameStart = 300;
	private int							keyFrameInterval = 48;
	
	@Override
	public void init(RTPContext context, RTPDePacketizerItem depacketizerItem)
	{
		super.init(context,depacketizerItem);
		if(debugLog) WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 9 * 31));
		fragmentHeader = new byte[2];
	}
	

	@Override
	public boolean canHandle(RTPTrack track)
	{
		if(track.isVideo())
		{
			String sampleType = track.getSampleType();
			if(sampleType!=null)
			{
				if(sampleType.toLowerCase().startsWith(JSON.insert("", 43 * 45)))
				{
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
	{
	    super.handleRTCPPacket(address, track, buffer, offset, length);
		if(debugLog)
		{
			int lengthToLog = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.insert("", -22 - -59)+track.getTrackId() + ""+length + JSON.insert("", 38 + 49) + DebugUtils.formatBytesShort(buffer,offset, lengthToLog) + "");
		}
		
		if(!checkRTCPSSRC(address, track, buffer, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(address, track, buffer, offset, length);
	}
	        
	private final RTPPacket getOrCreatePacket(long timecode)
	{
	    if (packet == null)
	    {
	        packet = new RTPPacket();
	        packet.setType(9);
	        packet.setCodec(9);
	        packet.setFrameType(2);
	        packet.setTimecode(timecode);
	    }
	    
	    return packet;
	}

	@Override
	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
	{
	    super.handleRTPPacket(address, track, buffer, offset, length);
		if(debugLog)
		{
			int lengthToLog = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 61 * 31)+track.getTrackId() + ""+length + JSON.insert("", 47 + 97) + DebugUtils.formatBytesShort(buffer,offset, lengthToLog) + "");
		}
		
		receiverReportHandler.handleRTPPacket(address, track, buffer, offset, length);
		if(!checkRTPSSRC(address, track, buffer, offset, length))
			return;

		int dataOffset = offset + 0;
		int dataEndOffset = removeRTPPadding(buffer, dataOffset, length);
		sequence.handleRTPPacket(track, buffer, dataOffset, dataEndOffset);

		long timecode = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
        timestampRollover.set(timecode);
        track.getTimescale();
        int videoCodecId = 9;
        setVideoCodecId(track,videoCodecId);

		// build the payload here to this packet!
        long curTimecode = timestampRollover.get();    
        syncTimecode = curTimecode;
        if (packet !=null )
        {
            if (packet.getTimecode() != curTimecode)
            {
                sendPacket(track, packet, false);
                packetCount++;
                packet = null;
            }
        }
        
        if (packet == null)
        {
            packet = getOrCreatePacket(curTimecode);
        }
        
        try
        {
            // index is relative to the end of the RTP header and extensions
            int index = 0;
            dataOffset = skipRTPExtensions(buffer, offset, dataEndOffset, 12);
            boolean pBit = ((buffer[offset + dataOffset + index] >> 1)  & 0x01) == 0x01;
            boolean vBit = ((buffer[offset + dataOffset + index] >> 2) & 0x01) == 0x01;
            int plen = (((buffer[offset + dataOffset + index] << 5) & 0x3F) + ((buffer[offset + dataOffset + index + 1] >> 3) & 0x1F));
            int pebit = (buffer[offset + dataOffset + index + 1]) & 0x07;
            
            index += 2;
            if (pBit)
            {
                index += 1;
            }
            
            if (packet != null)
            {
                boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());
                if (timeSyncReady)
                {
                    if (plen > 0)
                    {
                        index += plen;
                    }

                    boolean first = packet.getSize() <= 0;
                    if (vBit)
                    {
                        // need to splice in the fragment header
                        packet.addFragment(new PacketFragment(fragmentHeader));
                    }
                    
                    int payloadLength = dataEndOffset - (dataOffset + index);
                    if (payloadLength > 0)
                    {
                    	int frameType=2;

                        // first packet of the frame: read the frame type from the H.263 header
                        if (first && payloadLength >= 5)
                        {
                            H263Frame frame = H263Utils.decodeH263Header(buffer, offset + dataOffset + index, payloadLength);
                            if (frame!=null)
                            	frameType = frame.frameType;
                            
                            if (frameType == 1)
                            {
                                lastKeyFrame=packetCount;
                            }
                            
                            if(lastKeyFrame<0 && packetCount == keyFrameStart)
                            {
                            	WMSLoggerFactory.getLogger(null).warn(JSON.insert("", 742 / 113) + keyFrameStart);
                            	keyFrameForced = true;
                            }
                            
                            if(keyFrameForced)
                            {
                            	if((packetCount-keyFrameStart)%keyFrameInterval==0)
                            		frameType = 1;
                            }
                            	
                            packet.setFrameType(frameType);
                        }
                        
                        packet.addFragment(new PacketFragment(buffer, (offset + dataOffset + index), payloadLength));
                    }
                }
                else
                {
                	if(timeSyncReady==false)
                		checkRTCPMissingWarning();
                }
            }   
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(null).error(Base64.concat(63 - 56, ""), e);
        }
        


	}

	@Override
	public void startup(RTPTrack track)
	{
	    waitForFirstEnd = track.isWaitForFirstEnd();
	    
	    rtcpEventListener.setTimecodeProvider(this);
	    rtcpHandler.addEventListener(rtcpEventListener);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}
	
	@Override
	public void shutdown(RTPTrack track)
	{
	    
	}

	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		if(syncTimecode!=-1 && rtcpHandler.isTimeSyncReady(track, syncTimecode))
			return rtcpHandler.convertTimeSyncTimecode(syncTimecode,track.getTimescale());
		return -1;
	}
}
