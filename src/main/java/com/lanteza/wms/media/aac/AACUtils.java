package com.lanteza.wms.media.aac;

// AAC (ISO/IEC 14496-3) AudioSpecificConfig and ADTS header helpers
public class AACUtils
{
	/**
	 * Indexed by the 4-bit sampling frequency index. 13 and 14 give 0, and 15 means an explicit
	 * 24-bit rate follows (see rateFromIndex).
	 */
	public static final int[] AAC_SAMPLERATES = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350, 0, 0, 0 };
	/**
	 * Indexed by channel configuration: 0 gives 0 channels and 7 gives 8.
	 */
	public static final int[] AAC_CHANNELS = { 0, 1, 2, 3, 4, 5, 6, 8 };

	public static final int ADTS_HEADER_SIZE = 7;

	/**
	 * Reads MSB first and only within offset..offset+len. Reading past that throws
	 * IllegalArgumentException, which the decoders turn into null.
	 */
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

		boolean more(int n)
		{
			return pos + n <= end;
		}
	}

	private static int rateFromIndex(Bits bits, int index)
	{
		return index == 15 ? bits.get(24) : AAC_SAMPLERATES[index];
	}

	public static AACFrame decodeAACCodecConfig(byte[] buf, int offset)
	{
		if (buf == null)
			return null;
		return decodeAACCodecConfig(buf, offset, buf.length - offset);
	}

	// parses an AudioSpecificConfig (1.6.2.1); explicit SBR/PS gives the extension rate and 2048 samples a frame
	public static AACFrame decodeAACCodecConfig(byte[] buf, int offset, int len)
	{
		if (buf == null || len < 2)
			return null;
		try
		{
			Bits bits = new Bits(buf, offset, len);
			AACFrame frame = new AACFrame();
			int objectType = bits.get(5);
			// Escape value: the real object type is 32 plus the next 6 bits.
			if (objectType == 31)
				objectType = 32 + bits.get(6);
			int rateIndex = bits.get(4);
			int sampleRate = rateFromIndex(bits, rateIndex);
			int channelIndex = bits.get(4);
			frame.setProfileObjectType(objectType);
			frame.setRateIndex(rateIndex);
			frame.setSampleRate(sampleRate);
			frame.setChannelIndex(channelIndex);
			frame.setChannels(channelIndex < AAC_CHANNELS.length ? AAC_CHANNELS[channelIndex] : 0);
			frame.setSampleCount(1024);
			// SBR (5) or PS (29): the extension rate replaces the core rate and the core object
			// type follows. Type 22 also carries an extension channel configuration, which is read
			// and dropped.
			if (objectType == 5 || objectType == 29)
			{
				int extIndex = bits.get(4);
				frame.setSampleRate(rateFromIndex(bits, extIndex));
				frame.setSampleCount(2048);
				objectType = bits.get(5);
				if (objectType == 31)
					objectType = 32 + bits.get(6);
				if (objectType == 22)
					bits.get(4);
			}
			// GASpecificConfig: frameLengthFlag
			if ((objectType >= 1 && objectType <= 4) || objectType == 6 || objectType == 7 || (objectType >= 17 && objectType <= 23))
			{
				// A set flag means 960 samples, or 1920 when SBR doubled the count. more(1) keeps
				// a config that ends right after the channel field from failing.
				if (bits.more(1) && bits.get(1) == 1)
					frame.setSampleCount(frame.getSampleCount() == 2048 ? 1920 : 960);
			}
			return frame;
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}

	// writes a two byte AudioSpecificConfig
	public static void encodeAACCodecConfig(AACFrame frame, byte[] buf, int offset)
	{
		// Values are masked to fit, so object types above 31 and rate index 15 cannot be written.
		// For example, LC at 44100 (index 4) in stereo gives 0x12 0x10.
		int objectType = frame.getProfileObjectType() & 0x1f;
		int rateIndex = frame.getRateIndex() & 0x0f;
		int channelIndex = frame.getChannelIndex() & 0x0f;
		int v = (objectType << 11) | (rateIndex << 7) | (channelIndex << 3);
		buf[offset] = (byte)((v >> 8) & 0xff);
		buf[offset + 1] = (byte)(v & 0xff);
	}

	public static boolean isADTSHeader(byte[] buf, int offset)
	{
		// Checks for 12 set sync bits and layer 00; the ID and protection bits may take either
		// value.
		return offset >= 0 && offset + 1 < buf.length && (buf[offset] & 0xff) == 0xff && (buf[offset + 1] & 0xf6) == 0xf0;
	}

	public static AACFrame decodeFrame(byte[] buf, long offset)
	{
		return decodeFrame(buf, (int)offset);
	}

	// parses an ADTS header; null if none is there
	public static AACFrame decodeFrame(byte[] buf, int offset)
	{
		if (buf == null || offset + ADTS_HEADER_SIZE > buf.length || !isADTSHeader(buf, offset))
			return null;
		int b2 = buf[offset + 2] & 0xff;
		int b3 = buf[offset + 3] & 0xff;
		int rateIndex = (b2 >> 2) & 0x0f;
		// Indices 13 to 15 have no fixed rate in ADTS, so the header is rejected.
		if (rateIndex > 12)
			return null;
		AACFrame frame = new AACFrame();
		// A set protection_absent bit means no CRC follows the 7 header bytes.
		frame.setErrorBitsAbsent((buf[offset + 1] & 0x01) == 1);
		// The ADTS profile field holds the object type minus one.
		frame.setProfileObjectType(((b2 >> 6) & 0x03) + 1);
		frame.setRateIndex(rateIndex);
		frame.setSampleRate(AAC_SAMPLERATES[rateIndex]);
		int channelIndex = ((b2 & 0x01) << 2) | ((b3 >> 6) & 0x03);
		frame.setChannelIndex(channelIndex);
		frame.setChannels(AAC_CHANNELS[channelIndex]);
		// 13-bit frame length spread over bytes 3 to 5, header included.
		int size = ((b3 & 0x03) << 11) | ((buf[offset + 4] & 0xff) << 3) | ((buf[offset + 5] & 0xff) >> 5);
		frame.setSize(size);
		int rdb = buf[offset + 6] & 0x03;
		frame.setRdb(rdb);
		// Each raw data block holds 1024 samples.
		frame.setSampleCount(1024 * (rdb + 1));
		return frame;
	}

	// writes a 7 byte ADTS header for the frame (size: whole frame, header included)
	public static void frameToDTSBuffer(AACFrame frame, byte[] buf, int offset)
	{
		// Only object types 1 to 4 fit in the 2-bit profile field; higher types wrap.
		int profile = Math.max(frame.getProfileObjectType() - 1, 0) & 0x03;
		int rateIndex = frame.getRateIndex() & 0x0f;
		int channelIndex = frame.getChannelIndex() & 0x07;
		// Size counts the header, e.g. a 200-byte payload gives 207.
		int size = frame.getSize() & 0x1fff;
		buf[offset] = (byte)0xff;
		// 0xf1 means MPEG-4 ID, layer 00 and no CRC, so the header is always 7 bytes.
		buf[offset + 1] = (byte)0xf1;
		buf[offset + 2] = (byte)((profile << 6) | (rateIndex << 2) | (channelIndex >> 2));
		buf[offset + 3] = (byte)(((channelIndex & 0x03) << 6) | (size >> 11));
		buf[offset + 4] = (byte)((size >> 3) & 0xff);
		// Buffer fullness 0x7ff spans bytes 5 and 6, followed by a single raw data block.
		buf[offset + 5] = (byte)(((size & 0x07) << 5) | 0x1f);
		buf[offset + 6] = (byte)0xfc;
	}

	// true if the ADTS header at offset has this rate and channel index
	public static boolean compareFrameParams(byte[] buf, int offset, int rateIndex, int channelIndex)
	{
		AACFrame frame = decodeFrame(buf, offset);
		return frame != null && frame.getRateIndex() == rateIndex && frame.getChannelIndex() == channelIndex;
	}

	// position of the first ADTS header followed by another one (or ending the data), offset+len if none
	public static long decodeFirstChunkAACP(byte[] buf, int offset, long len)
	{
		long end = offset + len;
		for (int i = offset; i + ADTS_HEADER_SIZE <= end; i++)
		{
			AACFrame frame = decodeFrame(buf, i);
			// Sizes under 7 cannot be real frames and would not move next past i.
			if (frame == null || frame.getSize() < ADTS_HEADER_SIZE)
				continue;
			long next = i + frame.getSize();
			// A header counts only if its frame ends exactly at the data end, another header
			// follows it, or the frame runs past the end.
			if (next == end || (next + 1 < end && isADTSHeader(buf, (int)next)))
				return i;
			if (next > end)
				return i;
		}
		return end;
	}

	// WAVEFORMATEX (little endian, raw AAC format tag) followed by the AudioSpecificConfig
	public static byte[] codecConfigToWaveFormatEX(byte[] buf, int offset, int len)
	{
		AACFrame frame = decodeAACCodecConfig(buf, offset, len);
		if (frame == null)
			return null;
		// An 18-byte WAVEFORMATEX, then the config. Byte rate and block align are figured for
		// 16-bit PCM; for example, 44100 Hz stereo gives 176400 bytes/s and align 4.
		byte[] result = new byte[18 + len];
		int channels = frame.getChannels();
		int rate = frame.getSampleRate();
		putLE(result, 0, 0x00ff, 2);
		putLE(result, 2, channels, 2);
		putLE(result, 4, rate, 4);
		putLE(result, 8, rate * channels * 2, 4);
		putLE(result, 12, channels * 2, 2);
		putLE(result, 14, 16, 2);
		putLE(result, 16, len, 2);
		System.arraycopy(buf, offset, result, 18, len);
		return result;
	}

	private static void putLE(byte[] buf, int offset, int value, int len)
	{
		for (int i = 0; i < len; i++)
			buf[offset + i] = (byte)((value >> (8 * i)) & 0xff);
	}

	public static String profileObjectTypeToString(int profileObjectType)
	{
		switch (profileObjectType)
		{
		case 1:
			return "Main";
		case 2:
			return "LC";
		case 3:
			return "SSR";
		case 4:
			return "LTP";
		case 5:
			return "HE";
		case 29:
			return "HEv2";
		default:
			return Integer.toString(profileObjectType);
		}
	}
}
