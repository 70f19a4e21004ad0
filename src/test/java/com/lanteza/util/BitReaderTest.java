package com.lanteza.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.lanteza.wms.media.h263.H263Frame;
import com.lanteza.wms.media.h263.H263Utils;

public class BitReaderTest
{
	/**
	 * Bits fill each byte from the top bit down, and spaces are ignored. Four zero bytes follow
	 * the last byte, so 10 bits give 2 + 4 = 6 bytes.
	 */
	static byte[] bits(String s)
	{
		s = s.replace(" ", "");
		byte[] ret = new byte[(s.length() + 7) / 8 + 4];
		for (int i = 0; i < s.length(); i++)
		{
			if (s.charAt(i) == '1')
				ret[i / 8] |= 0x80 >> (i % 8);
		}
		return ret;
	}

	@Test
	public void sorensonHeaderWrittenAndReadBack()
	{
		H263Frame frame = new H263Frame();
		frame.timeStamp = 200;
		frame.width = 400;
		frame.height = 300;
		frame.frameType = 1;
		frame.qscale = 5;
		byte[] buf = new byte[16];
		H263Utils.encodeSorensonSparkHeader(new BitWriter(buf), frame);
		// 17 bit start code 0000 0000 0000 0000 1, version 0, first timestamp bits
		assertEquals(0x00, buf[0] & 0xff);
		assertEquals(0x00, buf[1] & 0xff);
		// The third byte holds the start code's final 1 in its top bit, then the five version bits
		// (0), then the top two of the eight timestamp bits: 200 >> 6 = 3.
		assertEquals(0x80 | (200 >> 6), buf[2] & 0xff);

		H263Frame read = H263Utils.decodeSorensonSparkHeader(new BitReader(buf));
		assertEquals(200, read.timeStamp);
		assertEquals(1, read.format);
		assertEquals(400, read.width);
		assertEquals(300, read.height);
		assertEquals(1, read.frameType);
		assertEquals(5, read.qscale);
	}

	@Test
	public void expGolombCodes()
	{
		BitReader br = new BitReader(bits("1 010 011 00100 00111 0001000"));
		assertEquals(0, br.readExpGolomb());
		assertEquals(1, br.readExpGolomb());
		assertEquals(2, br.readExpGolomb());
		assertEquals(3, br.readExpGolomb());
		assertEquals(6, br.readExpGolomb());
		assertEquals(7, br.readExpGolomb());
		// Signed codes map code number k to (k+1)/2, and odd k is positive: 1 → 1, 2 → -1, 3 → 2,
		// 4 → -2, 0 → 0.
		br = new BitReader(bits("010 011 00100 00101 1"));
		assertEquals(1, br.readExpGolombSigned());
		assertEquals(-1, br.readExpGolombSigned());
		assertEquals(2, br.readExpGolombSigned());
		assertEquals(-2, br.readExpGolombSigned());
		assertEquals(0, br.readExpGolombSigned());
		// This reader covers one byte, 0xc0 = 11000000. Its first three bits, 110, are 6, which as
		// a 3-bit two's complement value is -2. That leaves 8 - 3 = 5 bits.
		br = new BitReader(new byte[]{(byte)0xc0}, 1);
		assertEquals(-2, br.getIntSigned(3));
		assertEquals(5, br.remaining());
	}
}
