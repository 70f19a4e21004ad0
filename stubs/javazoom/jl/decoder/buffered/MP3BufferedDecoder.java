// Stand-in for a header decoder of a patched JLayer build: finds and decodes MPEG audio frame headers in a
// byte buffer, using javazoom.jl.decoder.Header's version numbering and bitrate/frequency tables.
package javazoom.jl.decoder.buffered;

import javazoom.jl.decoder.Header;

public class MP3BufferedDecoder
{
	/*
	 * The 32 bit header in buf[0..3] if it is a valid frame header, else 0 (syncMode is not used).
	 */
	public static int syncHeader(byte syncMode, byte[] buf, MP3HeaderData data)
	{
		if (buf == null || buf.length < 4)
			return 0;
		int header = ((buf[0] & 0xff) << 24) | ((buf[1] & 0xff) << 16) | ((buf[2] & 0xff) << 8) | (buf[3] & 0xff);
		if ((header & 0xffe00000) != 0xffe00000)
			return 0;
		if (((header >>> 19) & 3) == 1)
			return 0;
		if (((header >>> 17) & 3) == 0)
			return 0;
		int bitrateIndex = (header >>> 12) & 0xf;
		if (bitrateIndex == 0 || bitrateIndex == 15)
			return 0;
		if (((header >>> 10) & 3) == 3)
			return 0;
		return header;
	}

	/*
	 * Fills data from a header returned by syncHeader.
	 */
	public static void decodeHeader(int header, int syncMode, MP3HeaderData data)
	{
		int version = (header >>> 19) & 1;
		if (((header >>> 20) & 1) == 0)
			version = Header.MPEG25_LSF;
		data.h_version = version;
		data.h_layer = 4 - ((header >>> 17) & 3);
		data.h_protection_bit = (header >>> 16) & 1;
		data.h_bitrate_index = (header >>> 12) & 0xf;
		data.h_sample_frequency = (header >>> 10) & 3;
		data.h_padding_bit = (header >>> 9) & 1;
		data.h_mode = (header >>> 6) & 3;
		data.h_mode_extension = (header >>> 4) & 3;
		data.h_copyright = ((header >>> 3) & 1) != 0;
		data.h_original = ((header >>> 2) & 1) != 0;
	}

	public static int frequency(MP3HeaderData data)
	{
		return Header.frequencies[data.h_version][data.h_sample_frequency];
	}

	public static int samples_per_frame(MP3HeaderData data)
	{
		switch (data.h_layer)
		{
			case 1:
				return 384;
			case 2:
				return 1152;
			case 3:
				return data.h_version == Header.MPEG1 ? 1152 : 576;
			default:
				return 0;
		}
	}

	/*
	 * Size of the frame after its 4 byte header.
	 */
	public static int calculateFrameSize(MP3HeaderData data)
	{
		int bitrate = data.bitrate_instant();
		int freq = frequency(data);
		if (bitrate <= 0 || freq <= 0)
			return 0;
		int size;
		if (data.h_layer == 1)
		{
			size = (12 * bitrate) / freq;
			if (data.h_padding_bit != 0)
				size++;
			size <<= 2;
		}
		else
		{
			int factor = (data.h_layer == 3 && data.h_version != Header.MPEG1) ? 72 : 144;
			size = (factor * bitrate) / freq;
			if (data.h_padding_bit != 0)
				size++;
		}
		return size - 4;
	}
}
