package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The packet sorter that the depacketizer configuration wraps around a track's depacketizer.
 */
public class RTPDePacketizerWrapperPacketSorterTest
{
	static final List<Integer> handled = new ArrayList<Integer>();

	// a depacketizer that fails on the packet with sequence number 1
	public static class FailingDePacketizer extends RTPDePacketizerBase
	{
		public boolean canHandle(RTPTrack track)
		{
			return true;
		}

		public void startup(RTPTrack track)
		{
		}

		public void shutdown(RTPTrack track)
		{
		}

		public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] buffer, int offset, int len)
		{
			int seq = buffer[offset + 3];
			synchronized (handled)
			{
				handled.add(seq);
			}
			if (seq == 1)
				throw new IllegalStateException("bad packet");
		}
	}

	@Test
	public void failingPacketIsHandledOnceAndTheRestStillFollow() throws Exception
	{
		RTPDePacketizerItem item = new RTPDePacketizerItem("failing", FailingDePacketizer.class.getName());
		WMSProperties properties = new WMSProperties();
		properties.put("", RTPDePacketizerWrapperPacketSorter.class.getName()); // the wrapper setting, as the factory reads it
		item.setProperties(properties);
		IRTPDePacketizer sorter = RTPDePacketizerFactory.createInstance(new RTPContext(null), item);
		RTPTrack track = new RTPTrack("video");
		for (int seq = 1; seq <= 3; seq++)
			sorter.handleRTPPacket(null, track, new byte[] { (byte)0x80, 96, 0, (byte)seq, 0, 0, 0, 0, 0, 0, 0, 0, 1 }, 0, 13);
		for (int i = 0; i < 60 && handled.size() < 3; i++)
			Thread.sleep(50);
		sorter.shutdown(track);
		synchronized (handled)
		{
			assertEquals(Arrays.asList(1, 2, 3), handled);
		}
	}
}
