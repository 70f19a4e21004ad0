package com.lanteza.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BufferUtilsTest
{
	@Test
	public void byteOrderHelpers()
	{
		byte[] buf = new byte[8];
		// Only the low 3 bytes are written, big endian, from offset 1, so the 0x11 is dropped.
		BufferUtils.intToByteArray(0x11223344, buf, 1, 3);
		assertArrayEquals(new byte[]{0, 0x22, 0x33, 0x44, 0, 0, 0, 0}, buf);
		assertEquals(0x223344, BufferUtils.byteArrayToInt(buf, 1, 3));

		// reverse = little endian (RIFF/WAVE fields)
		BufferUtils.intToByteArray(44100, buf, 0, 4, true);
		// 44100 = 0xAC44, written low byte first.
		assertArrayEquals(new byte[]{0x44, (byte)0xac, 0, 0}, java.util.Arrays.copyOf(buf, 4));
		assertEquals(44100, BufferUtils.byteArrayToLong(buf, 0, 4, true));

		// The same bits read as a long stay unsigned, but read as an int they are -2.
		assertEquals(0xfffffffeL, BufferUtils.byteArrayToLong(BufferUtils.intToByteArray(-2), 0, 4));
		assertEquals(-2, BufferUtils.byteArrayToInt(BufferUtils.intToByteArray(-2)));
		assertArrayEquals(new byte[]{0, 0, 0, 1, 0, 0, 0, 2}, BufferUtils.longToByteArray(0x100000002L));
		assertEquals("00ff10", BufferUtils.encodeHexString(new byte[]{0, (byte)0xff, 0x10}));
		assertArrayEquals(new byte[]{0, (byte)0xff, 0x10}, BufferUtils.decodeHexString("00ff10"));
	}
}
