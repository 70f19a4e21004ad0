package com.lanteza.wms.rtp.packetizer;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * An MP3 frame too large for one RTP packet, sent as RFC 2250 fragments.
 */
public class RTPPacketizerRFC2250MP3Test
{
	@Test
	public void fragmentsCarryTheirOffsetInThePayloadHeader()
	{
		List<byte[]> sent = new ArrayList<byte[]>();
		RTPTrack track = RTPPacketizerMPEG4LATMTest.audioTrackSendingTo(sent);
		track.setTimescale(44100);
		RTPPacketizerRFC2250MP3 packetizer = new RTPPacketizerRFC2250MP3();
		packetizer.init(null, null);

		AMFPacket frame = new AMFPacket(8, 1, 1 + 2000);
		frame.getData()[0] = (byte)0x2f; // MP3
		packetizer.handleAMFPacket(null, null, track, frame, 0);

		assertEquals(2, sent.size());
		assertEquals(0, ((sent.get(0)[14] & 0xff) << 8) | (sent.get(0)[15] & 0xff));
		assertEquals(1356, ((sent.get(1)[14] & 0xff) << 8) | (sent.get(1)[15] & 0xff));
	}
}
