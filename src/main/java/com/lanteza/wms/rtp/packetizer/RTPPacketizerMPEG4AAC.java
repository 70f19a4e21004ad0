/*
 * Packs AAC frames from AMF packets into RTP packets in the AU-header layout. Small frames are
 * held and sent together as one aggregate packet, and a frame too big for maxPacketSize is sent
 * alone, split across several packets. handleAMFPacket learns the sample rate from the stream's
 * codec config, turns the millisecond arrival time into a sample-clock timestamp and queues frames
 * in pendingFragments, which buildAggregateBlock turns into one pending block for the base class
 * to write. flushPackets sends a group left at the end, and getDescribeInfo builds the SDP text
 * and may preset timescale.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerMPEG4AAC extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	protected int maxPacketSize = 1360;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	/**
	 * Most frames per aggregate packet; it can be overridden once from the stream's properties on
	 * the first packet.
	 */
	protected int maxAudioGroupSize = 4;
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	protected long pendingTimecode = -1;
	
	/**
	 * Sample rate used as the RTP clock; it is -1 until getDescribeInfo sets it or the stream's
	 * codec config is decoded, and no frames are sent while it is not positive.
	 */
	protected int timescale = -1;
	protected int channels = -1;
	protected int sampleCount = 1024;
	protected long lastTimecode = -1;
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	
	public RTPPacketizerMPEG4AAC()
	{
		super();
		this.sdpTypeId = 96;
	}
	
	protected boolean inited = false;

	@Override
	public int handleAMFPacket(OutputStream os, IMediaStream stream, RTPTrack rtpTrack, AMFPacket aacAmfPacket, long lastMessageReceived)
	{
		int len = 0;

		if (inited == false)
		{
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				if (props != null)
				{
					maxAudioGroupSize = props.getPropertyInt(JSON.insert("", 57 + 106), maxAudioGroupSize);
				}
			}
			inited = true;
		}

		len+= rtcpSender.sendRTCP(os, this, stream, rtpTrack, aacAmfPacket, lastMessageReceived);
		
		try
		{
			// Payloads start with two FLV audio tag bytes, which is why frame data begins at
			// msgPos 2; shorter packets and codec config packets are skipped.
			if (aacAmfPacket.getSize() >= 4)
			{
				int tagByte0 = aacAmfPacket.getFirstByte();
				int tagByte1 = aacAmfPacket.getSecondByte();
				
				int audioCodecId = FLVUtils.getAudioCodec(tagByte0);
				if (FLVUtils.isAudioCodecConfig(aacAmfPacket) == false)
				{
					if (timescale < 0)
					{
						AMFPacket aacCodecConfigAMFPacket = stream.getAudioCodecConfigPacket(lastMessageReceived);
						if (aacCodecConfigAMFPacket != null && aacCodecConfigAMFPacket.getSize() >= 4)
						{
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(aacCodecConfigAMFPacket.getData(), 2);
							if (aacFrame != null)
							{
								timescale = aacFrame.getSampleRate();
								channels = aacFrame.getChannels();
								sampleCount = aacFrame.getSampleCount();
							}
						}
					}
					
					if (timescale > 0)
					{
						// Milliseconds to the sample clock; for example, 1000 ms at 44100 Hz gives
						// 44100.
						long aacTimecode = Math.round((lastMessageReceived*timescale)/1000.0);

						int msgPos = 2;
						int msgLen = aacAmfPacket.getSize() - msgPos;
						int msgBits = msgLen<<3;

						// check for audio sample rate changes or small timecode drift (server or client)
						if (lastAACSampleRate == -1 || lastAACSampleRate!= timescale)
						{
							// On the first frame or a rate change the prediction chain restarts
							// from the arrival time, and aacTimecode keeps the value just
							// computed.
							lastAACSampleRate = timescale;
							lastAACTimecode = Math.round((lastMessageReceived*lastAACSampleRate)/1000.0);
						}
						else
						{
							// The prediction advances by one frame's samples and is used only
							// while it stays within 1 ms of the arrival time. Example at 44100 Hz
							// with 1024 samples and frames at 0 and 23 ms: 1024 maps back to 23
							// ms, so 1024 is sent rather than round(23×44.1)=1014; a larger gap
							// resyncs to the arrival time.
							lastAACTimecode += sampleCount;
							
							if ((int)Math.abs(Math.round((lastAACTimecode*1000.0)/lastAACSampleRate) - lastMessageReceived) <= 1)
							{
								aacTimecode = lastAACTimecode;
							}
							else
							{
								lastAACTimecode = Math.round((lastMessageReceived*lastAACSampleRate)/1000.0);
							}
							
						}
						
						byte msgData[] = aacAmfPacket.getData();
						// A frame that cannot fit with its 4 AU-header bytes is sent alone; the
						// held group goes out first so that order is kept.
						if (4+msgLen > maxPacketSize)
						{
							buildAggregateBlock(os, pendingCount, pendingSize, pendingTimecode);
							len += writePendingBlocks(os, rtpTrack, sdpTypeId);
							pendingCount = 0;
							pendingSize = 0;
							pendingTimecode = -1;

							// split the frame into evenly sized fragments
							int maxSize = maxPacketSize-2-2;
							// The fragments come out nearly equal in size. Example with the 1360
							// limit: maxSize is 1356, and a 3000-byte frame gives 3 segments of
							// 1000 bytes rather than 1356, 1356 and 288.
							int nSegles = msgLen / maxSize + (msgLen%maxSize>0?1:0);
							int segLen = msgLen / nSegles + (msgLen%nSegles>0?1:0);
							
							int pos = 0;
							int nSeg = 0;
							do
							{
								int thisSegLen = Math.min(segLen, (msgLen-pos));
								int msgLen2 = RTPHEADERSIZE+4+thisSegLen;
								byte msgData2[] = new byte[msgLen2];
								addPendingBlock(new PendingBlock(msgData2, msgLen2, lastMessageReceived*timescale/1000L));
								
								// Each fragment repeats an AU-headers length of 16 bits and an AU
								// header holding the whole frame's byte length shifted left by
								// three, so every fragment states the full frame size.
								BufferUtils.intToByteArray(16, msgData2, 12, 2);
								BufferUtils.intToByteArray(msgBits, msgData2, 14, 2);
								System.arraycopy(msgData, msgPos+pos, msgData2, RTPHEADERSIZE+4, thisSegLen);
								
								nSeg ++;
								pos += thisSegLen;
								
							} while(pos < msgLen);
							
							len += writePendingBlocks(os, rtpTrack, sdpTypeId);
						}
						else
						{
							// Payload size if this frame joins the group: 2 bytes of AU-headers
							// length, 2 per frame, plus all frame bytes. Example: 3 held frames
							// totalling 900 bytes plus a 400-byte frame give 2+8+1300 = 1310,
							// within 1360, so the frame joins unless the group is already full.
							int checkSum = 2+(2*(pendingCount+1))+(pendingSize+msgLen);
							if (pendingCount >= maxAudioGroupSize || checkSum > maxPacketSize)
							{
								buildAggregateBlock(os, pendingCount, pendingSize, pendingTimecode);
								len += writePendingBlocks(os, rtpTrack, sdpTypeId);
								pendingCount = 0;
								pendingSize = 0;
								pendingTimecode = -1;
							}
							pendingFragments.add(new PacketFragment(msgData, msgPos, msgLen));
							pendingCount += 1;
							pendingSize += msgLen;
							if (pendingTimecode < 0)
								pendingTimecode = aacTimecode;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(JSON.insert("", 276 / 72), e);
		}
		
		return len;
	}
	
	/**
	 * Builds one packet from every held frame: twelve free header bytes, a 2-byte AU-headers
	 * length in bits, one 2-byte AU header per frame holding its length shifted left by three,
	 * then the frames back to back. Example: frames of 300 and 350 bytes give a 668-byte packet
	 * with fields 32, 2400 and 2800. count and size must match the held frames because they size
	 * the buffer, and the caller writes the block and resets the counters.
	 */
	private final void buildAggregateBlock(OutputStream os, int count, int size, long timecode)
	{
		int pendingCount = pendingFragments.size();
		if (pendingCount > 0)
		{
			// AU headers length = 2, AU header block size = 2(*n), data block size = size
			int msgLen2 = RTPHEADERSIZE+2+2*count+size;
			byte msgData2[] = new byte[msgLen2];
			addPendingBlock(new PendingBlock(msgData2, msgLen2, timecode));

			int pos = 0;
			BufferUtils.intToByteArray((2*count)<<3, msgData2, RTPHEADERSIZE+pos, 2);
			pos+=2;
			for(int i=0; i<pendingCount; i++)
			{
				PacketFragment pf = pendingFragments.get(i);
				BufferUtils.intToByteArray(pf.getLen()<<3, msgData2, RTPHEADERSIZE+pos, 2);
				pos+=2;
			}
			for(int i=0; i<pendingCount; i++)
			{
				PacketFragment pf = pendingFragments.get(i);
				System.arraycopy(pf.getBuffer(), pf.getOffset(), msgData2, RTPHEADERSIZE+pos, pf.getLen());
				pos += pf.getLen();
			}

			pendingFragments.clear();
		}
	}
	
	/**
	 * Sends a group still held at the end, since handleAMFPacket sends a group only when a later
	 * frame overflows it, finds it full, or must be fragmented.
	 */
	@Override
	public int flushPackets(OutputStream os, IMediaStream stream, RTPTrack rtpTrack)
	{
		int len = 0;
		
		if (pendingCount > 0)
		{
			buildAggregateBlock(os, pendingCount, pendingSize, pendingTimecode);
			len += writePendingBlocks(os, rtpTrack, sdpTypeId);
			pendingCount = 0;
			pendingSize = 0;
			pendingTimecode = -1;
		}
		
		return len;
	}

	/**
	 * Sets timescale and resets channels as side effects, so a positive timescale given here stops
	 * handleAMFPacket from decoding the config itself.
	 */
	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtptrack, IMediaStream stream, AMFPacket lastVideoPacket, AMFPacket aacCodecConfigAMFPacket, int bps, int timescale)
	{
		StringBuffer descbuf = new StringBuffer();
		
		channels = 0;
		this.timescale = timescale;
		try
		{
			
			long sdpTimecode = (lastVideoPacket == null ? 0L : lastVideoPacket.getAbsTimecode());
			// Without a usable config this one-byte zero array is what gets hex-encoded; with one,
			// the config bytes after the two FLV tag bytes are used.
			byte aacCodecConfig[] = new byte[1];
			if (aacCodecConfigAMFPacket != null && aacCodecConfigAMFPacket.getSize() >= 4)
			{
				aacCodecConfig = new byte[aacCodecConfigAMFPacket.getSize()-2];
				System.arraycopy(aacCodecConfigAMFPacket.getData(), 2, aacCodecConfig, 0, aacCodecConfig.length);
					
				AACFrame aacFrame = AACUtils.decodeAACCodecConfig(aacCodecConfig, 0);
				if (aacFrame != null)
				{
					// The caller's timescale wins, and the config's sample rate is used only when
					// that value is zero or negative; channels always come from the config.
					if (this.timescale <= 0)
						this.timescale = aacFrame.getSampleRate();
					channels = aacFrame.getChannels();
				}
			}
	
			// always base channels off of codec config
			descbuf.append(Base64.concat(2 - -27, "") + sdpTypeId + JSON.insert("", 17 * 3) + this.timescale + "" + channels + Base64.concat(48 - 61, ""));
			descbuf.append(Base64.concat(-15 - 44, "") + sdpTypeId + Base64.concat(23 * 27, "") + BufferUtils.encodeHexString(aacCodecConfig) + JSON.insert("", -17 - 20));
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.concat(62 + 9, ""), e);
		}
		
		RTPDescribeInfo rtpDescribeInfo = new RTPDescribeInfo();
		rtpDescribeInfo.setSDPStr(descbuf.toString());
		rtpDescribeInfo.setTimescale(this.timescale);
		rtpDescribeInfo.setChannels(channels);
		rtpDescribeInfo.setSDPTypeId(sdpTypeId);
		return rtpDescribeInfo;
	}
	
	public int getMaxAudioGroupSize()
	{
		return maxAudioGroupSize;
	}
	
	public void setMaxAudioGroupSize(int maxAudioGroupSize)
	{
		this.maxAudioGroupSize = maxAudioGroupSize;
	}
}
