package com.lanteza.wms.media.ac3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AC3UtilsTest
{
	@Test
	public void eac3CodecConfigKeepsTheChannelMode()
	{
		// an E-AC-3 5.1 frame: the dec3 box carries bsmod, acmod and lfeon back as they were
		AC3Frame frame = new AC3Frame();
		// bsid 16 marks E-AC-3. acmod 7 is 3/2 channels, which with lfeon gives 5.1.
		frame.bsid = 16;
		frame.bsmod = 2;
		frame.acmod = 7;
		frame.lfeon = 1;
		frame.sampleRate = 48000;
		frame.frameSize = 768;
		AC3Frame read = AC3Utils.codecConfigToAC3Frame(AC3Utils.getCodecConfig(frame));
		assertTrue(read.isEAC3());
		assertEquals(2, read.bsmod);
		assertEquals(7, read.acmod);
		assertEquals(1, read.lfeon);
	}
}
