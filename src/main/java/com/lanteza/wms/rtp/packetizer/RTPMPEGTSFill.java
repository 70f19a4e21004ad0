package com.lanteza.wms.rtp.packetizer;

import java.util.Arrays;

/**
 * MPEG-TS stuffing bytes (0xFF) for padding adaptation fields, one transport packet long.
 */
public class RTPMPEGTSFill
{
	/**
	 * A shared array: writing into it changes the padding for every user.
	 */
	public static final byte[] FILL = new byte[188];

	static
	{
		Arrays.fill(FILL, (byte)0xff);
	}
}
