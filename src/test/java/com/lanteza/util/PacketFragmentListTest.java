package com.lanteza.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PacketFragmentListTest
{
	static final byte[] SPS = {0x67, 0x42, 0x00, 0x1e, (byte)0xab};
	static final byte[] PPS = {0x68, (byte)0xce, 0x3c, (byte)0x80};

	// length prefixed NAL units: SPS, PPS, IDR slice
	static final byte[] AU = {0, 0, 0, 5, 0x67, 0x42, 0x00, 0x1e, (byte)0xab, 0, 0, 0, 4, 0x68, (byte)0xce, 0x3c, (byte)0x80, 0, 0, 0, 3, 0x65, (byte)0x88, (byte)0x84};

	@Test
	public void listSizeBytesAndTrim()
	{
		PacketFragmentList list = new PacketFragmentList();
		list.addPacketFragment(new PacketFragment(AU, 0, 10));
		list.addPacketFragment(new PacketFragment(AU, 10, AU.length - 10));
		assertEquals(AU.length, list.size());
		assertArrayEquals(AU, list.toByteArray());

		PacketFragmentListReader reader = new PacketFragmentListReader(list.getFragments(), list.size());
		byte[] buf = new byte[6];
		// After skipping 8 bytes, the read starts at the SPS's last byte 0xab and takes 6 bytes,
		// so 14 bytes are counted.
		reader.skip(8);
		reader.get(buf);
		assertArrayEquals(new byte[]{(byte)0xab, 0, 0, 0, 4, 0x68}, buf);
		assertEquals(14, reader.count());
		assertEquals(AU.length - 14, reader.remaining());

		List<IPacketFragment> fragments = new ArrayList<IPacketFragment>(list.getFragments());
		// Trimming to 12 bytes keeps the whole 10 byte first fragment and 2 bytes of the second.
		PacketFragmentListReader.trim(fragments, 12);
		assertEquals(2, fragments.size());
		assertEquals(2, fragments.get(1).getLen());
	}
}
