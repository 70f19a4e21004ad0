package com.lanteza.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.lanteza.wms.rtp.depacketizer.RTPPacket;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;

public class PacketFragmentListRtpTest
{
	@Test
	public void codecConfigIsReadAcrossFragmentBoundaries()
	{
		RTPPacket packet = new RTPPacket(1, 0);
		packet.setFixH264WrappingProblems(false);
		// splits inside the SPS and inside the PPS length field
		packet.addFragment(new PacketFragment(PacketFragmentListTest.AU, 0, 7));
		packet.addFragment(new PacketFragment(PacketFragmentListTest.AU, 7, 4));
		packet.addFragment(new PacketFragment(PacketFragmentListTest.AU, 11, PacketFragmentListTest.AU.length - 11));
		RTPPacketCodecConfigInfo info = packet.getH264CodecConfigInfo(null);
		assertArrayEquals(PacketFragmentListTest.SPS, info.sps);
		assertEquals(1, info.ppss.size());
		assertArrayEquals(PacketFragmentListTest.PPS, info.ppss.get(0));
	}
}
