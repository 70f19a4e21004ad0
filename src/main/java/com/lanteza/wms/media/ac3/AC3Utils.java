package com.lanteza.wms.media.ac3;

// AC-3 / E-AC-3 (ATSC A/52, ETSI TS 102 366) sync frame and dac3/dec3 box helpers
public class AC3Utils
{
	private static final int[] SAMPLE_RATES = { 48000, 44100, 32000 };
	private static final int[] SAMPLE_RATES_REDUCED = { 24000, 22050, 16000 };
	private static final int[] ACMOD_CHANNELS = { 2, 1, 2, 3, 3, 4, 4, 5 };
	/**
	 * Channel bits per acmod; finish() ORs in bit 0 for LFE.
	 */
	private static final int[] ACMOD_LAYOUT = { 0xa000, 0x4000, 0xa000, 0xe000, 0xa100, 0xe100, 0xb800, 0xf800 };
	/**
	 * Audio blocks per frame, indexed by numblkscod.
	 */
	private static final int[] BLOCKS = { 1, 2, 3, 6 };
	// words per sync frame by frmsizecod/2 for 48, 44.1 and 32 kHz (Table 5.18)
	private static final int[][] FRAME_WORDS = {
		{ 64, 69, 96 }, { 80, 87, 120 }, { 96, 104, 144 }, { 112, 121, 168 }, { 128, 139, 192 }, { 160, 174, 240 }, { 192, 208, 288 },
		{ 224, 243, 336 }, { 256, 278, 384 }, { 320, 348, 480 }, { 384, 417, 576 }, { 448, 487, 672 }, { 512, 557, 768 }, { 640, 696, 960 },
		{ 768, 835, 1152 }, { 896, 975, 1344 }, { 1024, 1114, 1536 }, { 1152, 1253, 1728 }, { 1280, 1393, 1920 } };

	private static class Bits
	{
		byte[] buf;
		long pos;
		long end;

		Bits(byte[] buf, int offset, int len)
		{
			this.buf = buf;
			this.pos = offset * 8L;
			this.end = (offset + (long)len) * 8L;
		}

		int get(int n)
		{
			int v = 0;
			for (int i = 0; i < n; i++)
			{
				if (pos >= end)
					throw new IllegalArgumentException();
				v = (v << 1) | ((buf[(int)(pos >> 3)] >> (7 - (int)(pos & 7))) & 1);
				pos++;
			}
			return v;
		}
	}

	/**
	 * The channel count includes LFE, e.g. acmod 7 with lfeon gives 6.
	 */
	private static void finish(AC3Frame frame)
	{
		frame.channels = ACMOD_CHANNELS[frame.acmod] + frame.lfeon;
		frame.channelLayout = ACMOD_LAYOUT[frame.acmod] | frame.lfeon;
	}

	// parses the sync frame header at offset; null if there is none
	public static AC3Frame decodeAC3Frame(byte[] buf, int offset, int len)
	{
		// Needs the 0x0b77 sync word and at least 8 bytes within buf.
		if (buf == null || len < 8 || offset + len > buf.length || (buf[offset] & 0xff) != 0x0b || (buf[offset + 1] & 0xff) != 0x77)
			return null;
		try
		{
			// bsid sits in the top 5 bits of byte 5 in both AC-3 and E-AC-3 headers, so it picks
			// the layout before parsing.
			int bsid = (buf[offset + 5] >> 3) & 0x1f;
			Bits bits = new Bits(buf, offset + 2, len - 2);
			AC3Frame frame = new AC3Frame();
			if (bsid <= 10)
			{
				bits.get(16); // crc1
				frame.fscod = bits.get(2);
				frame.frmsizecod = bits.get(6);
				// fscod 3 is reserved, and frmsizecod above 37 falls outside FRAME_WORDS.
				if (frame.fscod == 3 || frame.frmsizecod > 37)
					return null;
				frame.bsid = bits.get(5);
				frame.bsmod = bits.get(3);
				frame.acmod = bits.get(3);
				// Skips cmixlev, surmixlev and dsurmod, which are present only for these channel
				// modes.
				if ((frame.acmod & 1) != 0 && frame.acmod != 1)
					bits.get(2);
				if ((frame.acmod & 4) != 0)
					bits.get(2);
				if (frame.acmod == 2)
					bits.get(2);
				frame.lfeon = bits.get(1);
				frame.sampleRate = SAMPLE_RATES[frame.fscod];
				int words = FRAME_WORDS[frame.frmsizecod >> 1][frame.fscod];
				// At 44.1 kHz odd codes add one word, e.g. frmsizecod 1 gives 70 words, which is
				// 140 bytes.
				if (frame.fscod == 1)
					words += frame.frmsizecod & 1;
				frame.frameSize = words * 2;
				frame.bitRateCode = frame.frmsizecod >> 1;
				frame.samplesPerFrame = 1536;
			}
			else
			{
				bits.get(2); // strmtyp
				bits.get(3); // substreamid
				// frmsiz counts 16-bit words minus one.
				frame.frameSize = (bits.get(11) + 1) * 2;
				frame.fscod = bits.get(2);
				int blocks = 6;
				// fscod 3 means a reduced rate taken from fscod2, with a fixed 6 blocks.
				if (frame.fscod == 3)
				{
					int fscod2 = bits.get(2);
					if (fscod2 == 3)
						return null;
					frame.sampleRate = SAMPLE_RATES_REDUCED[fscod2];
				}
				else
				{
					blocks = BLOCKS[bits.get(2)];
					frame.sampleRate = SAMPLE_RATES[frame.fscod];
				}
				frame.acmod = bits.get(3);
				frame.lfeon = bits.get(1);
				frame.bsid = bits.get(5);
				frame.samplesPerFrame = 256 * blocks;
			}
			finish(frame);
			return frame;
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}

	// the codec config kept for AC-3: a flag byte (1 for E-AC-3) and the dac3/dec3 box body
	public static byte[] getCodecConfig(AC3Frame frame)
	{
		byte[] box = ac3FrameToBox(frame);
		byte[] result = new byte[box.length + 1];
		result[0] = (byte)(frame.isEAC3() ? 1 : 0);
		System.arraycopy(box, 0, result, 1, box.length);
		return result;
	}

	public static AC3Frame codecConfigToAC3Frame(byte[] codecConfig)
	{
		// The flag byte decides whether the rest is read as dec3 or dac3.
		if (codecConfig == null || codecConfig.length < 2)
			return null;
		return boxToAC3Frame(codecConfig, 1, codecConfig.length - 1, codecConfig[0] == 1);
	}

	public static boolean isCodecConfigEAC3(byte[] codecConfig)
	{
		return codecConfig != null && codecConfig.length > 0 && codecConfig[0] == 1;
	}

	// body of a dac3 box (AC-3) or dec3 box (E-AC-3, one independent substream)
	public static byte[] ac3FrameToBox(AC3Frame frame)
	{
		if (frame.isEAC3())
		{
			// data_rate is in kbit/s; for example, 768-byte frames of 1536 samples at 48 kHz give
			// 192.
			int dataRate = frame.samplesPerFrame > 0 ? (int)((long)frame.frameSize * 8 * frame.sampleRate / frame.samplesPerFrame / 1000) : 0;
			byte[] b = new byte[5];
			b[0] = (byte)((dataRate >> 5) & 0xff);
			b[1] = (byte)((dataRate & 0x1f) << 3); // num_ind_sub = 0 (one substream)
			b[2] = (byte)((frame.fscod << 6) | (frame.bsid << 1));
			b[3] = (byte)((frame.bsmod << 4) | (frame.acmod << 1) | frame.lfeon);
			b[4] = 0; // num_dep_sub = 0
			return b;
		}
		// dac3 layout: fscod, bsid, bsmod, acmod, lfeon, bit_rate_code, then 5 zero bits.
		int v = (frame.fscod << 22) | (frame.bsid << 17) | (frame.bsmod << 14) | (frame.acmod << 11) | (frame.lfeon << 10) | (frame.bitRateCode << 5);
		return new byte[] { (byte)(v >> 16), (byte)(v >> 8), (byte)v };
	}

	/**
	 * Reads only the first independent substream of a dec3 box. Neither box stores the frame size,
	 * so frameSize stays 0.
	 */
	public static AC3Frame boxToAC3Frame(byte[] buf, int offset, int len, boolean dec3)
	{
		try
		{
			Bits bits = new Bits(buf, offset, len);
			AC3Frame frame = new AC3Frame();
			if (dec3)
			{
				bits.get(13); // data_rate
				bits.get(3); // num_ind_sub
				frame.fscod = bits.get(2);
				frame.bsid = bits.get(5);
				bits.get(2); // reserved, asvc
				frame.bsmod = bits.get(3);
				frame.acmod = bits.get(3);
				frame.lfeon = bits.get(1);
				frame.samplesPerFrame = 1536;
			}
			else
			{
				frame.fscod = bits.get(2);
				frame.bsid = bits.get(5);
				frame.bsmod = bits.get(3);
				frame.acmod = bits.get(3);
				frame.lfeon = bits.get(1);
				frame.bitRateCode = bits.get(5);
			}
			// fscod 3 gives a rate of 0.
			frame.sampleRate = frame.fscod < 3 ? SAMPLE_RATES[frame.fscod] : 0;
			finish(frame);
			return frame;
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}

	// WAVEFORMATEX (little endian) followed by the box body
	public static byte[] ac3FrameToSmoothPrivateData(AC3Frame frame, byte[] box)
	{
		if (frame == null || box == null)
			return null;
		byte[] result = new byte[18 + box.length];
		// Format tag is 0xfffe for E-AC-3 and 0x2000 for AC-3. Average bytes/s is
		// frameSize*rate/samples, e.g. 768*48000/1536 = 24000, and block align is one frame.
		putLE(result, 0, frame.isEAC3() ? 0xfffe : 0x2000, 2);
		putLE(result, 2, frame.channels, 2);
		putLE(result, 4, frame.sampleRate, 4);
		putLE(result, 8, frame.samplesPerFrame > 0 ? frame.frameSize * frame.sampleRate / frame.samplesPerFrame : 0, 4);
		putLE(result, 12, frame.frameSize, 2);
		putLE(result, 14, 16, 2);
		putLE(result, 16, box.length, 2);
		System.arraycopy(box, 0, result, 18, box.length);
		return result;
	}

	private static void putLE(byte[] buf, int offset, int value, int len)
	{
		for (int i = 0; i < len; i++)
			buf[offset + i] = (byte)((value >> (8 * i)) & 0xff);
	}

	// audio purpose term (1 visually impaired, 2 hearing impaired, 3 commentary, 6 main) from bsmod
	public static int getAudioPurposeCSTermID(AC3Frame frame)
	{
		switch (frame.bsmod)
		{
		case 2:
			return 1;
		case 3:
			return 2;
		case 5:
			return 3;
		default:
			return 6;
		}
	}
}
