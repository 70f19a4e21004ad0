package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertEquals;

import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import org.junit.Test;

/**
 * An H.264 frame as a depacketizer writes it out: its frame type comes from the NAL units it carries.
 */
public class RTPPacketTest
{
	@Test
	public void sliceInsideAccessUnitDelimiterSetsFrameType()
	{
		RTPTrack track = new RTPTrack("video");
		track.setStream(new RTPStream(null, "test"));
		RTPPacket packet = new RTPPacket();
		packet.addFragment(new PacketFragment(new byte[] {
			// access unit delimiter carrying, after a start code, a non-IDR slice whose header says I slice (type 7)
			0, 0, 0, 9, 0x09, (byte)0xf0, 0, 0, 0, 1, 0x21, (byte)0x88, (byte)0x80,
			// filler data
			0, 0, 0, 2, 0x0c, (byte)0xff}));

		packet.write(track, 0);

		assertEquals(1, packet.getFrameType());		// key frame
	}
}
