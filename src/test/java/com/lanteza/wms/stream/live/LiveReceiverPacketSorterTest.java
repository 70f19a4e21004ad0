package com.lanteza.wms.stream.live;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Packets that arrive out of order leave the sorter in timecode order, and only once a packet with the same or a
 * later timecode has waited the sort time.
 */
public class LiveReceiverPacketSorterTest
{
	private static AMFPacket packet(int type, long timecode)
	{
		AMFPacket packet = new AMFPacket(type, 1, 0);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	private static List<Long> timecodes(List<AMFPacket> packets)
	{
		List<Long> ret = new ArrayList<Long>();
		for (AMFPacket p : packets)
			ret.add(p.getAbsTimecode());
		return ret;
	}

	@Test
	public void releasesInTimecodeOrderAfterSortTime()
	{
		LiveReceiverPacketSorter sorter = new LiveReceiverPacketSorter();
		// The second argument is the arrival time in milliseconds.
		sorter.addVideo(packet(9, 40), 1000);
		sorter.addAudio(packet(8, 20), 1000);
		sorter.addVideo(packet(9, 0), 1010);
		sorter.addAudio(packet(8, 60), 1100);

		// At 1050 no packet has waited the 100 ms sort time.
		assertEquals(0, sorter.getPackets(1050, 100).size());
		// Packets that arrived at 1000 and 1010 have waited long enough and leave sorted; 60
		// arrived only 10 ms ago.
		assertEquals("[0, 20, 40]", timecodes(sorter.getPackets(1110, 100)).toString());
		// 60 is released after exactly 100 ms: 1200 - 1100 = 100.
		assertEquals("[60]", timecodes(sorter.getPackets(1200, 100)).toString());
		assertEquals(0, sorter.size());
	}
}
