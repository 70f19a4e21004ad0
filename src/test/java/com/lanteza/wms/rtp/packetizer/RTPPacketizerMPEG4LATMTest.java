package com.lanteza.wms.rtp.packetizer;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * An AAC frame sent as one RTP LATM packet.
 */
public class RTPPacketizerMPEG4LATMTest
{
	@Test
	public void largeFrameIsSentWithItsLengthPrefix()
	{
		List<byte[]> sent = new ArrayList<byte[]>();
		RTPTrack track = audioTrackSendingTo(sent);
		RTPPacketizerMPEG4LATM packetizer = new RTPPacketizerMPEG4LATM();
		packetizer.init(null, null);
		packetizer.getDescribeInfo(track, null, null, null, 0, 48000);

		AMFPacket frame = new AMFPacket(8, 1, 2 + 1530);
		frame.getData()[0] = (byte)0xaf; // AAC
		frame.getData()[1] = 1; // raw frame
		packetizer.handleAMFPacket(null, null, track, frame, 0);

		assertEquals(1, sent.size());
		byte[] rtp = sent.get(0);
		assertEquals(12 + 7 + 1530, rtp.length);
		for (int i = 0; i < 6; i++)
			assertEquals((byte)0xff, rtp[12 + i]);
		assertEquals(0, rtp[18]);
	}

	// an audio track of a stream that keeps each RTP packet it is given to send
	static RTPTrack audioTrackSendingTo(final List<byte[]> sent)
	{
		RTPTrack track = new RTPTrack("audio")
		{
			public void sendRTPMessage(OutputStream sw, byte[] buffer, int offset, int length)
			{
				sent.add(Arrays.copyOfRange(buffer, offset, offset + length));
			}

			public int sendRCTPMessage(OutputStream sw, byte[] buffer, int offset, int length)
			{
				return 0;
			}
		};
		track.setStream(new RTPStream(null, "stream"));
		return track;
	}
}
