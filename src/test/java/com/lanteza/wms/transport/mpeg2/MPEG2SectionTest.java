package com.lanteza.wms.transport.mpeg2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MPEG2SectionTest
{
	// a program association table section: table 0, length 13, stream id 1, version 0, current
	private static final byte[] PAT = {0x00, (byte)0xB0, 0x0D, 0x00, 0x01, (byte)0xC1, 0x00, 0x00,
		0x00, 0x01, (byte)0xE1, 0x00, 0x11, 0x22, 0x33, 0x44};

	@Test
	public void assemblesSectionSplitAcrossPackets() throws Exception
	{
		MPEG2Section section = new MPEG2Section();
		byte[] first = {PAT[0], PAT[1]};
		byte[] rest = new byte[PAT.length - 2];
		System.arraycopy(PAT, 2, rest, 0, rest.length);

		assertEquals(2, section.write(first));
		assertEquals(rest.length, section.write(rest));

		assertEquals(0, section.getTableID());
		assertEquals(13, section.getSectionLength());
		assertEquals(1, section.getTableIDExtension());
		assertEquals(0, section.getVersion());
		assertTrue(section.isCurrent());
		assertEquals(PAT.length, section.bytesWritten());
		for (byte b : PAT)
			assertEquals(b & 0xFF, section.read());
	}
}
