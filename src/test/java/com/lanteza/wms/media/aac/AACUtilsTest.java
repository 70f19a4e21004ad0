package com.lanteza.wms.media.aac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AACUtilsTest
{
	@Test
	public void decodesAudioSpecificConfig()
	{
		// 0x12 0x10 is 5 bits of object type 2 (LC), 4 bits of sampling index 4 (44100 Hz) and 4
		// bits of channel configuration 2.
		AACFrame lc = AACUtils.decodeAACCodecConfig(new byte[] { 0x12, 0x10 }, 0);
		assertEquals(2, lc.getProfileObjectType());
		assertEquals(44100, lc.getSampleRate());
		assertEquals(2, lc.getChannels());
		assertEquals(1024, lc.getSampleCount());

		// explicit SBR: 22050 core, 44100 output, two times the samples a frame
		AACFrame he = AACUtils.decodeAACCodecConfig(new byte[] { 0x2b, (byte)0x92, 0x08, 0x00 }, 0);
		assertEquals(5, he.getProfileObjectType());
		assertEquals(44100, he.getSampleRate());
		assertEquals(2048, he.getSampleCount());

		byte[] out = new byte[2];
		AACUtils.encodeAACCodecConfig(lc, out, 0);
		assertEquals(0x12, out[0]);
		assertEquals(0x10, out[1]);

		// A single byte is too short for a config, so the result is null.
		assertNull(AACUtils.decodeAACCodecConfig(new byte[] { 0x12 }, 0));
	}

	@Test
	public void writesAndReadsADTSHeaders()
	{
		AACFrame config = AACUtils.decodeAACCodecConfig(new byte[] { 0x11, (byte)0x88 }, 0); // LC, 48000, mono
		// The ADTS frame length includes the 7-byte header without CRC: 7 + 300 = 307.
		config.setSize(7 + 300);
		byte[] buf = new byte[7];
		AACUtils.frameToDTSBuffer(config, buf, 0);

		AACFrame frame = AACUtils.decodeFrame(buf, 0);
		assertEquals(2, frame.getProfileObjectType());
		assertEquals(48000, frame.getSampleRate());
		assertEquals(1, frame.getChannels());
		assertEquals(307, frame.getSize());
		assertTrue(frame.isErrorBitsAbsent());
		assertTrue(AACUtils.compareFrameParams(buf, 0, 3, 1));
		assertFalse(AACUtils.compareFrameParams(buf, 0, 4, 1));
		// A buffer that does not start with the 0xFFF ADTS sync gives null.
		assertNull(AACUtils.decodeFrame(new byte[] { 0x47, 0, 0, 0, 0, 0, 0 }, 0));
	}
}
