package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

/**
 * Receiver statistics of one RTP source (RFC 3550 section 6.4.1 and appendix A.3, A.8): packets received,
 * extended highest sequence, loss and interarrival jitter; fills in the report block of an RTCP receiver report.
 */
public class RTPReceiverReportHandler
{
	private long ssrc = -1;
	private int baseSeq = -1;
	private int maxSeq = 0;
	private long cycles = 0;
	private long received = 0;
	private long expectedPrior = 0;
	private long receivedPrior = 0;
	private double jitter = 0;
	/**
	 * Long.MIN_VALUE means no transit has been measured yet.
	 */
	private long lastTransit = Long.MIN_VALUE;

	public synchronized void handleRTPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] buffer, int offset, int len)
	{
		// Anything shorter than the 12 byte fixed RTP header is ignored.
		if (len < 12)
			return;
		int seq = ((buffer[offset + 2] & 0xff) << 8) | (buffer[offset + 3] & 0xff);
		long rtpTimestamp = readUInt32(buffer, offset + 4);
		// The SSRC follows the most recent packet.
		ssrc = readUInt32(buffer, offset + 8);

		if (baseSeq < 0)
		{
			baseSeq = seq;
			maxSeq = seq;
		}
		else
		{
			// Delta is taken modulo 65536, and under 32768 counts as forward. For example, maxSeq
			// 65535 and seq 2 give delta 3 and add one cycle. Older packets count as received but
			// do not move maxSeq.
			int delta = (seq - maxSeq) & 0xffff;
			if (delta < 32768)
			{
				if (seq < maxSeq)
					cycles += 65536;
				maxSeq = seq;
			}
		}
		received++;

		int timescale = track == null ? 0 : track.getTimescale();
		if (timescale > 0)
		{
			// Arrival is in RTP clock units from the monotonic clock, for example 90 units per ms
			// at 90000 Hz. Jitter follows J += (|D| - J) / 16.
			long arrival = (System.nanoTime() / 1000000L) * timescale / 1000L;
			long transit = arrival - rtpTimestamp;
			if (lastTransit != Long.MIN_VALUE)
			{
				long d = Math.abs(transit - lastTransit);
				jitter += (d - jitter) / 16.0;
			}
			lastTransit = transit;
		}
	}

	public synchronized long getExtendedHighestSequence()
	{
		return cycles + maxSeq;
	}

	public synchronized long getPacketsLost()
	{
		if (baseSeq < 0)
			return 0;
		// Can be negative when duplicates make received exceed the expected range.
		long expected = getExtendedHighestSequence() - baseSeq + 1;
		return expected - received;
	}

	public synchronized long getJitter()
	{
		return (long)jitter;
	}

	/**
	 * Writes the 24 byte report block at offset; returns false when no packet was received yet.
	 */
	public synchronized boolean fillInRTCP(byte[] buffer, int offset, long ssrcFromRTCP)
	{
		if (baseSeq < 0 || buffer.length < offset + 24)
			return false;
		long sourceSSRC = ssrcFromRTCP >= 0 ? ssrcFromRTCP : ssrc;

		long extMax = getExtendedHighestSequence();
		long expected = extMax - baseSeq + 1;
		long lost = expected - received;
		// Clamped to the 24 bit signed cumulative loss field.
		if (lost > 0x7fffff)
			lost = 0x7fffff;
		else if (lost < -0x800000)
			lost = -0x800000;

		long expectedInterval = expected - expectedPrior;
		long receivedInterval = received - receivedPrior;
		expectedPrior = expected;
		receivedPrior = received;
		long lostInterval = expectedInterval - receivedInterval;
		// The 8 bit fixed point loss fraction covers the interval since the previous call, for
		// example 5 lost of 20 gives 64; each call starts a new interval.
		int fraction = (expectedInterval == 0 || lostInterval <= 0) ? 0 : (int)((lostInterval << 8) / expectedInterval);

		writeUInt32(buffer, offset, sourceSSRC);
		buffer[offset + 4] = (byte)(fraction & 0xff);
		buffer[offset + 5] = (byte)((lost >> 16) & 0xff);
		buffer[offset + 6] = (byte)((lost >> 8) & 0xff);
		buffer[offset + 7] = (byte)(lost & 0xff);
		writeUInt32(buffer, offset + 8, extMax);
		writeUInt32(buffer, offset + 12, (long)jitter);
		// Last SR and delay since last SR are written as zero.
		writeUInt32(buffer, offset + 16, 0);
		writeUInt32(buffer, offset + 20, 0);
		return true;
	}

	private static long readUInt32(byte[] buf, int off)
	{
		// The first byte is cast to long so values above 0x7fffffff stay positive.
		return ((long)(buf[off] & 0xff) << 24) | ((buf[off + 1] & 0xff) << 16) | ((buf[off + 2] & 0xff) << 8) | (buf[off + 3] & 0xff);
	}

	private static void writeUInt32(byte[] buf, int off, long value)
	{
		buf[off] = (byte)((value >> 24) & 0xff);
		buf[off + 1] = (byte)((value >> 16) & 0xff);
		buf[off + 2] = (byte)((value >> 8) & 0xff);
		buf[off + 3] = (byte)(value & 0xff);
	}
}
