package com.lanteza.wms.media.mpeg2;

import static org.junit.Assert.assertEquals;

import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;
import java.util.List;
import org.junit.Test;

public class MPEG2UtilsTest
{
	@Test
	public void keyFrameBeforeBFramesIsPresentedAfterThem()
	{
		// sequence header, then an I picture and two B pictures (picture_coding_type 1 and 3), 25 fps
		byte[] data = {
			0, 0, 1, (byte)0xb3, 0x14, 0x00, (byte)0xf0, 0x13, 0x55, 0x55,
			0, 0, 1, 0, 0x00, 0x08, 0x55, 0x55, 0x55, 0x55,
			0, 0, 1, 0, 0x00, 0x18, 0x55, 0x55, 0x55, 0x55,
			0, 0, 1, 0, 0x00, 0x18, 0x55, 0x55, 0x55, 0x55 };
		RTPPacket videoPacket = new RTPPacket();
		videoPacket.addFragment(new PacketFragment(data, 0, data.length));
		videoPacket.setTimecodeMillis(1000);

		List<RTPPacket> frames = MPEG2Utils.formatPacket(videoPacket, 1000);
		assertEquals(3, frames.size());
		assertEquals(1, frames.get(0).getFrameType());
		assertEquals(1000, frames.get(0).getTimecodeMillis());
		// decoded first, shown after the two B frames: 3 frames of 40 ms later
		assertEquals(120, frames.get(0).getTimeoffset());
		assertEquals(1080, frames.get(2).getTimecodeMillis());
	}
}
