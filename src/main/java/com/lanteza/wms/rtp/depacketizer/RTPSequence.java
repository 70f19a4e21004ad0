package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

/**
 * Extends the 16 bit RTP sequence numbers of a track into a running 64 bit sequence (counting rollovers).
 * longValue() is the extended sequence of the last packet handled, -1 before the first.
 */
public class RTPSequence
{
	private long value = -1;
	private long cycles = 0;
	private int highestSeq = -1;

	public synchronized void handleRTPPacket(RTPTrack track, byte[] buffer, int offset, int len)
	{
		if (len < 4)
			return;
		int seq = ((buffer[offset + 2] & 0xff) << 8) | (buffer[offset + 3] & 0xff);
		if (highestSeq < 0)
		{
			highestSeq = seq;
			value = seq;
			return;
		}
		// A jump of more than half the range means a wrap. For example, highestSeq 65530 then seq
		// 3 gives delta -65527 and starts a new cycle.
		int delta = seq - highestSeq;
		if (delta < -32768)
		{
			// wrapped past 65535
			cycles += 65536;
			highestSeq = seq;
			value = cycles + seq;
		}
		else if (delta > 32768)
		{
			// late packet from before the last wrap
			value = cycles - 65536 + seq;
		}
		else
		{
			// Only forward packets move highestSeq; duplicates and slightly old packets still set
			// value.
			if (delta > 0)
				highestSeq = seq;
			value = cycles + seq;
		}
	}

	public synchronized long longValue()
	{
		return value;
	}

	public synchronized void reset()
	{
		value = -1;
		cycles = 0;
		highestSeq = -1;
	}
}
