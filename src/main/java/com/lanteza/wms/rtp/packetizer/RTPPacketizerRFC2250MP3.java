/*
 * Splits MP3 audio packets (audio codec id 2) into RTP packets and builds an SDP description from
 * the MP3 header of the first packet. Each RTP packet starts with a 4-byte header whose last two
 * bytes hold the fragment's offset within the frame. Every packet goes to the RTCP sender first.
 * Its fragments are then queued and written together, so flushPackets has nothing to send.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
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

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPPacketizerRFC2250MP3 extends RTPPacketizerAudioBase implements IRTPPacketizer
{

	/**
	 * Payload limit per packet after the RTP header; 4 bytes go to the MPEG audio header, leaving
	 * 1356 for data.
	 */
	protected int maxPacketSize = 1360;
	
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>(); 
	
	protected int timescale = -1;
	protected int channels = -1;

	public RTPPacketizerRFC2250MP3()
	{
		// Static RTP payload type 14 is the one assigned to MPEG audio.
		sdpTypeId = 14;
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
				
				if(FLVUtils.getAudioCodec(frameTypeInfo) != 2)
					return totalRTPBytesSent;

				// change the MP3 packet into RTP MP3 fragments
				byte [] srcBytes = amfPacket.getData();
				// The single audio tag byte is skipped.
				int blockSize = 1;
				int fullSize = amfPacket.getSize()-blockSize;
				int audioTimescale = rtpTrack.getTimescale();
				
				int currentSendPosition = 0;
				// A 3000-byte payload becomes fragments of 1356, 1356 and 288 bytes with offsets
				// 0, 1356 and 2712, all sharing one timestamp.
				do
				{
					int mp3FragmentSize = maxPacketSize-4;
					if(mp3FragmentSize > fullSize - currentSendPosition)
						mp3FragmentSize = fullSize - currentSendPosition;
						
					// MPEG audio header - always 4 bytes
					// MBZ = [2 bytes, 0]
					// Frag offset = [2 bytes]
		
					int mp3RTPSize = 12+4+mp3FragmentSize;
					byte [] mp3RTPBytes = new byte [mp3RTPSize]; 
					// Timestamp in the track's timescale with integer division: 26 ms at 44100
					// gives 1146.
					addPendingBlock(new PendingBlock(mp3RTPBytes,mp3RTPSize,timecode*audioTimescale/1000));
									
					// Bytes 12 and 13 stay zero from the new array; the offset goes into bytes 14
					// and 15.
					BufferUtils.intToByteArray(currentSendPosition,mp3RTPBytes,12+2,2);	// offset
					
					System.arraycopy(srcBytes,blockSize + currentSendPosition,mp3RTPBytes,12+4,mp3FragmentSize);					
					
					currentSendPosition+=mp3FragmentSize;			
					
				} while(currentSendPosition<fullSize);
					
				int pktsSent = writePendingBlocks(outStream, rtpTrack, sdpTypeId);
				totalRTPBytesSent+=pktsSent;
			} 
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.concat(31 * 27, ""), e);
		}
		
		return totalRTPBytesSent;
	}

	@Override
	public int flushPackets(OutputStream outStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		return 0;
	}
	
	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket firstPacket, AMFPacket extraConfig, int bufferTime,int audioTimescale)
	{
		StringBuffer sdpBuffer = new StringBuffer();
		channels = 0;
		timescale = audioTimescale;
				
		try
		{
			// Without a first packet, or when no MP3 sync header is found, channels stay 0 and
			// timescale stays as passed in.
			if(firstPacket!=null)
			{
				byte [] srcBytes = firstPacket.getData();
				int blockSize = 1;
				int fullSize = firstPacket.getSize()-blockSize;
				byte mpg3Bytes[] = new byte[4];
				// Reads the four header bytes right after the tag byte; a first packet shorter
				// than five bytes makes this copy throw, which the catch logs, leaving the SDP
				// text empty.
				System.arraycopy(srcBytes,blockSize ,mpg3Bytes,0,mpg3Bytes.length);
				MP3HeaderData headerData = new MP3HeaderData();
				int header = MP3BufferedDecoder.syncHeader((byte)0,mpg3Bytes,headerData);
				if(header!=0)
				{
					MP3BufferedDecoder.decodeHeader(header, 0, headerData);
					// The header's frequency is used only when the caller gave no timescale.
					if(timescale<=0)
						timescale = MP3BufferedDecoder.frequency(headerData);
														
					channels = 0;
					// All three two-channel modes map to 2, single channel maps to 1, and any
					// other value leaves 0.
					switch(headerData.h_mode)
					{
						case 0: //stereo
							channels = 2;
							break;
						case 1: //joint_stereo
							channels = 2;
							break;
						case 2: //dual_channel
							channels = 2;
							break;
						case 3: //single_channel
							channels = 1;
							break;
						default:
							break;
					}
				}
			}

			// A single SDP line built from the payload type, timescale and channel count.
			sdpBuffer.append(Base64.concat(44 - -54, "")+sdpTypeId+JSON.insert("", 45 * 63)+timescale+""+channels+Base64.concat(25 * 7, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2250MP3.class).error(Base64.concat(819 / 154, ""), e);
		}
		
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdpBuffer.toString());
		describeInfo.setTimescale(timescale);
		describeInfo.setChannels(channels);
		describeInfo.setSDPTypeId(sdpTypeId);
		
		return describeInfo;
	}

}
