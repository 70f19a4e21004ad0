/*
 * Turns Speex audio carried in AMF packets into RTP packets and builds the SDP description for a
 * Speex track. handleAMFPacket first lets the RTCP sender emit its reports. It then skips the
 * one-byte FLV audio header and cuts the rest into chunks of at most maxPacketSize bytes, each
 * padded to a four-byte boundary. The chunks are queued as pending blocks and written out
 * together. getDescribeInfo stores the channel count and timescale in fields and returns them
 * together with the SDP text.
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

public class RTPPacketizerSpeex extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * Upper bound on Speex payload bytes per RTP packet; the 12 header bytes and any padding come
	 * on top of this.
	 */
	protected int maxPacketSize = 1438;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();

	public RTPPacketizerSpeex()
	{
		// Dynamic RTP payload type used in both the SDP text and the written packets.
		sdpTypeId = 96;
	}

	@Override
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long delta)
	{
		int sentBytes = 0;

		sentBytes += rtcpSender.sendRTCP(outputStream, this, stream, rtpTrack, amfPacket, delta);

		try
		{
			// At least the FLV audio header byte plus one data byte are needed, so the do-while
			// below always has a non-empty chunk.
			if (amfPacket.getSize() < 2)
				return sentBytes;

			// 11 is the FLV audio codec id for Speex
			int codecId = FLVUtils.getAudioCodec(amfPacket.getFirstByte());
			if (codecId != 11)
				return sentBytes;

			byte[] audioData = amfPacket.getData();
			int audioDataOffset = 1;
			// The first byte is the FLV audio tag header, so only the remaining bytes are payload.
			int audioDataSize = amfPacket.getSize() - audioDataOffset;

			int timeScale = rtpTrack.getTimescale();

			int p = 0;
			do
			{
				// Example: 3000 payload bytes with the 1438 limit give chunks of 1438, 1438 and
				// 124.
				int packetSize = maxPacketSize;
				if (packetSize > (audioDataSize - p))
					packetSize = audioDataSize - p;

				int paddingLength = 0;
				// Example: 1438 % 4 = 2 gives 2 padding bytes, while 124 % 4 = 0 gives none.
				if ((packetSize % 4) > 0)
					paddingLength = 4 - (packetSize % 4);

				// The first 12 bytes are left for the RTP header; the payload is copied in
				// starting at offset 12.
				int totalPacketSize = 12 + packetSize + paddingLength;

				byte[] d = new byte[totalPacketSize];

				// delta is in milliseconds and is converted to timescale units, e.g. 20 ms at
				// 16000 gives 320. Every chunk of one AMF packet gets the same timestamp.
				addPendingBlock(new PendingBlock(d, totalPacketSize, (delta * (long) timeScale) / 1000L));

				System.arraycopy(audioData, audioDataOffset + p, d, 12, packetSize);

				//	Add padding to the end of the packet for byte aligment
				for (int pp = 0; pp < paddingLength; pp++)
				{
					//	The first padding byte is 0x7f, any further ones are 0xff
					if (pp == 0)
						d[12 + packetSize + pp] = 127;
					else
						d[12 + packetSize + pp] = -1;
				}

				p += packetSize;
			}
			while (p < audioDataSize);

			// All chunks queued above go out in this single call with the track's payload type.
			int sentPackets = writePendingBlocks(outputStream, rtpTrack, sdpTypeId);

			sentBytes += sentPackets;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(Base64.concat(14 - -24, ""), e);
		}

		return sentBytes;
	}

	@Override
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		int sentPackets = 0;
		return sentPackets;
	}

	protected int channels = -1;
	protected int timescale = -1;

	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket audioCodecPacket, AMFPacket videoCodecPacket, int audioCodecId, int timescale)
	{
		StringBuffer arStr = new StringBuffer();

		// Reset on each call, so mono is reported unless the codec packet says stereo.
		channels = 1;

		this.timescale = timescale;

		try
		{
			if (audioCodecPacket != null)
			{
				byte[] packetData = audioCodecPacket.getData();
				int start = 0;
				int end = audioCodecPacket.getSize() - 1;

				// The 16000 default is only applied when a codec packet is present.
				if (this.timescale <= 0)
					this.timescale = 16000;

				// Bit 0 of the FLV audio header is the sound type, where 1 means stereo.
				if ((packetData[start] & 0x01) == 0x01)
					channels = 2;
			}
			// The SDP text is built from the payload type, timescale and channel count chosen
			// above.
			arStr.append(JSON.insert("", -38 - 1) + sdpTypeId + JSON.insert("", 15 + 66) + this.timescale + "" + channels + Base64.concat(124 + 110, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(JSON.insert("", -59 - 21), e);
		}

		RTPDescribeInfo rtpDescribe = new RTPDescribeInfo();
		rtpDescribe.setSDPStr(arStr.toString());
		rtpDescribe.setTimescale(this.timescale);
		rtpDescribe.setChannels(channels);
		rtpDescribe.setSDPTypeId(sdpTypeId);

		return rtpDescribe;
	}

}
