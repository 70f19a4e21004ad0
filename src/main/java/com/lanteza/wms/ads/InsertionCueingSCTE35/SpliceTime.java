package com.lanteza.wms.ads.InsertionCueingSCTE35;

import java.nio.ByteBuffer;

/*
 * splice_time(): time_specified_flag, then a 33 bit PTS when set.
 */
public class SpliceTime
{
	public boolean timeSpecified = false;
	public long ptsTime = -1;

	public SpliceTime(ByteBuffer data)
	{
		// Bit 7 is time_specified_flag and bit 0 is the top bit of the 33-bit PTS.
		int b = data.get() & 0xFF;
		timeSpecified = (b & 0x80) != 0;
		// Without a time only this byte is consumed, and ptsTime stays -1. For example, 0x81
		// followed by 0x00000000 gives 4294967296.
		if (timeSpecified)
			ptsTime = ((long)(b & 0x01) << 32) | (data.getInt() & 0xFFFFFFFFL);
	}

	public String toString()
	{
		return timeSpecified ? "pts:" + ptsTime : "pts:immediate";
	}
}
