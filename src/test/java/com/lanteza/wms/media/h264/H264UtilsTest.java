package com.lanteza.wms.media.h264;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class H264UtilsTest
{
	// writes bits and exp-Golomb codes
	private static class Bits
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int cur = 0, n = 0;

		/**
		 * Appends the low bits of v, most significant first, and flushes a byte after every 8
		 * bits. A width of 0 writes nothing.
		 */
		Bits u(int bits, long v)
		{
			for (int i = bits - 1; i >= 0; i--)
			{
				cur = (cur << 1) | (int)((v >> i) & 1);
				if (++n == 8)
				{
					out.write(cur);
					cur = 0;
					n = 0;
				}
			}
			return this;
		}

		Bits ue(int v)
		{
			// This is an Exp-Golomb code: len - 1 zeros, then v + 1 in len bits. For example, 2
			// becomes 011 and 0 becomes 1.
			int len = 32 - Integer.numberOfLeadingZeros(v + 1);
			return u(len - 1, 0).u(len, v + 1);
		}

		byte[] done()
		{
			// Writes the RBSP stop bit, then pads with zeros to a byte boundary.
			u(1, 1);
			while (n != 0)
				u(1, 0);
			return out.toByteArray();
		}
	}

	// baseline SPS, level 3.1, 1280x720 (16 lines cropped off 736), 60000/1001 time scale, 4:3 sample aspect
	private static byte[] sps()
	{
		Bits b = new Bits();
		// The fields are profile 66, constraint flags 0xc0, level 31, SPS id 0, log2_max_frame_num
		// - 4 = 0, POC type 2, one reference frame, and no gaps.
		b.u(8, 66).u(8, 0xc0).u(8, 31).ue(0).ue(0).ue(2).ue(1).u(1, 0);
		// Width is (79 + 1) * 16 = 1280 and height is (45 + 1) * 16 = 736 in frame macroblocks,
		// since frame_mbs_only is 1.
		b.ue(79).ue(45).u(1, 1).u(1, 1);
		b.u(1, 1).ue(0).ue(0).ue(0).ue(8); // crop bottom 8 units of 2 lines
		b.u(1, 1).u(1, 1).u(8, 14); // vui: aspect_ratio_idc 14 (4:3)
		// No overscan, video signal type or chroma location information follows.
		b.u(1, 0).u(1, 0).u(1, 0);
		// Frame rate is time_scale / (2 * num_units_in_tick) = 60000 / 2002 ≈ 29.97.
		b.u(1, 1).u(32, 1001).u(32, 60000).u(1, 1);
		byte[] rbsp = b.done();
		// Only the RBSP is escaped. The 0x67 header byte is added in front afterwards.
		byte[] escaped = H264Utils.nalEscape(rbsp, 0, rbsp.length);
		byte[] nal = new byte[escaped.length + 1];
		nal[0] = 0x67;
		System.arraycopy(escaped, 0, nal, 1, escaped.length);
		return nal;
	}

	private static byte[] avcc(byte[] sps, byte[] pps)
	{
		// The avcC record has version 1 and then the profile, compatibility and level bytes copied
		// from SPS bytes 1 to 3. 0xff sets lengthSizeMinusOne to 3 (4-byte lengths), and 0xe1 says
		// one SPS follows. Each length is 16 bits; write(int) keeps only the low byte.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(1);
		out.write(sps, 1, 3);
		out.write(0xff);
		out.write(0xe1);
		out.write(sps.length >> 8);
		out.write(sps.length);
		out.write(sps, 0, sps.length);
		out.write(1);
		out.write(pps.length >> 8);
		out.write(pps.length);
		out.write(pps, 0, pps.length);
		return out.toByteArray();
	}

	@Test
	public void decodesDecoderConfigurationRecordAndSPS()
	{
		byte[] sps = sps();
		byte[] pps = { 0x68, (byte)0xce, 0x38, (byte)0x80 };
		byte[] record = avcc(sps, pps);

		// as an FLV video codec config packet: 5 header bytes first
		byte[] packet = new byte[5 + record.length];
		System.arraycopy(record, 0, packet, 5, record.length);
		H264CodecConfigInfo info = H264Utils.decodeAVCC(packet, 5);
		assertNotNull(info);
		assertEquals(66, info.profileIDC);
		assertEquals(31, info.levelIDC);
		assertEquals(4, info.getNALUnitLen());
		assertEquals(1280, info.width);
		assertEquals(720, info.height);
		// The display width is 1280 * 4 / 3 = 1706.67, truncated.
		assertEquals(1706, info.displayWidth);
		assertEquals(29.97, info.frameRate, 0.001);

		H264CodecConfigParts parts = H264Utils.breakApartAVCC(record, 0, record.length);
		assertArrayEquals(sps, parts.sps);
		assertEquals(1, parts.ppss.size());
		assertArrayEquals(pps, parts.ppss.get(0));
		// The profile-level-id is SPS bytes 1 to 3 in hex.
		assertEquals("42c01f", parts.getProfileLevelIdStr());
	}

	@Test
	public void escapesAndFindsKeyFrames()
	{
		byte[] raw = { 0, 0, 1, 5, 0, 0, 0 };
		byte[] escaped = H264Utils.nalEscape(raw, 0, raw.length);
		// 03 goes after any two zero bytes followed by a byte of 3 or less. The two trailing zeros
		// at the very end need none.
		assertArrayEquals(new byte[] { 0, 0, 3, 1, 5, 0, 0, 3, 0 }, escaped);
		assertArrayEquals(raw, H264Utils.nalUnescape(escaped, 0, escaped.length));

		// length prefixed frame: an SEI unit, then an IDR slice
		byte[] frame = { 0, 0, 0, 2, 6, 1, 0, 0, 0, 2, 0x65, 1 };
		assertEquals(1, H264Utils.extractFrameType(frame, 0, frame.length, 4));
		frame[10] = 0x41;
		assertEquals(2, H264Utils.extractFrameType(frame, 0, frame.length, 4));
		// Rewriting 4-byte length prefixes as 2-byte ones shrinks the 12 bytes to 8.
		assertArrayEquals(new byte[] { 0, 2, 6, 1, 0, 2, 0x41, 1 }, H264Utils.fixNALUnitSizeLen(frame, 0, frame.length, 4, 2));
	}
}
