package com.lanteza.wms.mediareader.mp3;

// an MPEG audio (layer I/II/III) frame header (ISO/IEC 11172-3, 13818-3)
public class MediaReaderMP3Header
{
	/**
	 * Rows are MPEG-1 layers I, II and III, then MPEG-2/2.5 layer I, then MPEG-2/2.5 layers II and
	 * III, in kbit/s. Indexes 0 and 15 are rejected by parse.
	 */
	private static final int[][] BITRATES = {
		{ 0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448, 0 },
		{ 0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384, 0 },
		{ 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0 },
		{ 0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256, 0 },
		{ 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0 } };
	private static final int[] RATES = { 44100, 48000, 32000 };

	private byte[] header = new byte[4];
	private int version = 0; // 3 MPEG-1, 2 MPEG-2, 0 MPEG-2.5
	private int layer = 0;
	private int bitrate = 0;
	private int frequency = 0;
	private int padding = 0;
	private int mode = 0;
	private int frameLength = 0;

	// parses 4 header bytes; null if they are not a valid frame header
	public static MediaReaderMP3Header parse(byte[] buf, int offset)
	{
		int b1 = buf[offset + 1] & 0xff, b2 = buf[offset + 2] & 0xff, b3 = buf[offset + 3] & 0xff;
		// The 11 sync bits: all of the first byte and the top three bits of the second.
		if ((buf[offset] & 0xff) != 0xff || (b1 & 0xe0) != 0xe0)
			return null;
		MediaReaderMP3Header h = new MediaReaderMP3Header();
		h.version = (b1 >> 3) & 3;
		int layerBits = (b1 >> 1) & 3;
		int bitrateIndex = b2 >> 4;
		int rateIndex = (b2 >> 2) & 3;
		// Rejects reserved version 1, layer bits 0, free-format bitrate index 0, index 15 and
		// reserved rate index 3.
		if (h.version == 1 || layerBits == 0 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3)
			return null;
		h.layer = 4 - layerBits;
		int table = h.version == 3 ? h.layer - 1 : (h.layer == 1 ? 3 : 4);
		h.bitrate = BITRATES[table][bitrateIndex] * 1000;
		// Example: rate index 0 gives 44100 for MPEG-1, 22050 for MPEG-2 and 11025 for MPEG-2.5.
		h.frequency = RATES[rateIndex] >> (h.version == 3 ? 0 : (h.version == 2 ? 1 : 2));
		h.padding = (b2 >> 1) & 1;
		h.mode = b3 >> 6;
		if (h.layer == 1)
			h.frameLength = (12 * h.bitrate / h.frequency + h.padding) * 4;
		else if (h.layer == 3 && h.version != 3)
			h.frameLength = 72 * h.bitrate / h.frequency + h.padding;
		else
			h.frameLength = 144 * h.bitrate / h.frequency + h.padding;
		System.arraycopy(buf, offset, h.header, 0, 4);
		return h;
	}

	public int layer()
	{
		return layer;
	}

	public int frequency()
	{
		return frequency;
	}

	public int bitrate()
	{
		return bitrate;
	}

	public int channels()
	{
		// Mode 3 is single channel. Every other mode reports 2.
		return mode == 3 ? 1 : 2;
	}

	public int samplesPerFrame()
	{
		if (layer == 1)
			return 384;
		// Layer III in MPEG-2/2.5 carries 576 samples per frame. Layer II and MPEG-1 layer III
		// carry 1152.
		return (layer == 3 && version != 3) ? 576 : 1152;
	}

	// whole frame length, header included
	public int frameLength()
	{
		return frameLength;
	}

	// copies the 4 header bytes
	public void getSyncHeader(byte[] syncHeader)
	{
		System.arraycopy(header, 0, syncHeader, 0, 4);
	}
}
