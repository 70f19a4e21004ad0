package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * H.264 RTP payloads (RFC 3984) as a track hands them to its depacketizer: frames come out
 * as length-prefixed NAL units once the next media time starts.
 */
public class RTPDePacketizerRFC3984H264Test
{
	static class CapturingDePacketizer extends RTPDePacketizerRFC3984H264
	{
		List<byte[]> frames = new ArrayList<byte[]>();

		@Override
		protected void sendPacket(RTPTrack track, RTPPacket packet, boolean dataOnly)
		{
			frames.add(packet.toArray());
		}
	}

	private CapturingDePacketizer dePacketizer;
	private RTPTrack track;

	@Before
	public void setUp()
	{
		dePacketizer = new CapturingDePacketizer();
		dePacketizer.setProperties(new WMSProperties());
		dePacketizer.init(null, null);
		track = new RTPTrack("video");
		track.setStream(new RTPStream(null, "test"));
	}

	private static byte[] rtp(int seq, long timestamp, boolean marker, int... payload)
	{
		byte[] buf = new byte[12 + payload.length];
		buf[0] = (byte)0x80;
		buf[1] = (byte)((marker ? 0x80 : 0) | 96);
		buf[2] = (byte)(seq >> 8);
		buf[3] = (byte)seq;
		buf[4] = (byte)(timestamp >> 24);
		buf[5] = (byte)(timestamp >> 16);
		buf[6] = (byte)(timestamp >> 8);
		buf[7] = (byte)timestamp;
		buf[11] = 1;
		for (int i = 0; i < payload.length; i++)
			buf[12 + i] = (byte)payload[i];
		return buf;
	}

	private void feed(byte[] packet)
	{
		dePacketizer.handleRTPPacket(null, track, packet, 0, packet.length);
	}

	@Test
	public void singleNalUnitAndFragmentationUnit()
	{
		feed(rtp(1, 1000, true, 0x65, 1, 2, 3));
		// FU-A: indicator NRI 3 type 28, start then end fragment of an IDR slice
		feed(rtp(2, 4000, false, 0x7c, 0x85, 4, 5));
		feed(rtp(3, 4000, true, 0x7c, 0x45, 6));
		feed(rtp(4, 7000, true, 0x41, 9));

		assertEquals(2, dePacketizer.frames.size());
		assertArrayEquals(new byte[] {0, 0, 0, 4, 0x65, 1, 2, 3}, dePacketizer.frames.get(0));
		assertArrayEquals(new byte[] {0, 0, 0, 4, 0x65, 4, 5, 6}, dePacketizer.frames.get(1));
	}

	@Test
	public void lostPacketDropsFrameUntilNextMediaTime()
	{
		feed(rtp(1, 1000, true, 0x65, 1));
		feed(rtp(2, 4000, false, 0x7c, 0x85, 4, 5));
		// sequence 3 lost
		feed(rtp(4, 4000, true, 0x7c, 0x45, 6));
		feed(rtp(5, 7000, true, 0x41, 9));
		feed(rtp(6, 10000, true, 0x41, 8));

		// the broken frame at 4000 is not sent; the frame at 7000 is
		assertEquals(2, dePacketizer.frames.size());
		assertArrayEquals(new byte[] {0, 0, 0, 2, 0x65, 1}, dePacketizer.frames.get(0));
		assertArrayEquals(new byte[] {0, 0, 0, 2, 0x41, 9}, dePacketizer.frames.get(1));
	}

	@Test
	public void frameOverMaxPacketSizeIsDroppedWhole()
	{
		WMSProperties properties = new WMSProperties();
		properties.put("", "8"); // the maximum packet size setting; its name is a hidden string ("" at run time)
		dePacketizer = new CapturingDePacketizer();
		dePacketizer.setProperties(properties);
		dePacketizer.init(null, null);

		feed(rtp(1, 1000, true, 0x65, 1));
		// FU-A start, middle and end fragments: the frame outgrows 8 bytes after its start
		feed(rtp(2, 4000, false, 0x7c, 0x85, 1, 2, 3, 4, 5));
		feed(rtp(3, 4000, false, 0x7c, 0x05, 6));
		feed(rtp(4, 4000, true, 0x7c, 0x45, 7));
		feed(rtp(5, 7000, true, 0x41, 9));
		feed(rtp(6, 10000, true, 0x41, 8));

		// none of the frame at 4000 is sent
		assertEquals(2, dePacketizer.frames.size());
		assertArrayEquals(new byte[] {0, 0, 0, 2, 0x65, 1}, dePacketizer.frames.get(0));
		assertArrayEquals(new byte[] {0, 0, 0, 2, 0x41, 9}, dePacketizer.frames.get(1));
	}

	@Test
	public void receiverReportCountsLossAcrossSequenceRollover()
	{
		feed(rtp(65534, 1000, true, 0x41, 1));
		feed(rtp(65535, 4000, true, 0x41, 2));
		// sequence 0 lost after the wrap
		feed(rtp(1, 7000, true, 0x41, 3));

		byte[] report = new byte[32];
		assertTrue(dePacketizer.getReceiverReportHandler().fillInRTCP(report, 8, -1));
		assertEquals(1, report[11]);							// source SSRC
		assertEquals(64, report[12] & 0xff);					// fraction lost: 1 of 4
		assertEquals(1, report[15]);							// cumulative lost
		assertEquals(1, report[17]);							// extended highest sequence 0x00010001
		assertEquals(1, report[19]);
	}
}
