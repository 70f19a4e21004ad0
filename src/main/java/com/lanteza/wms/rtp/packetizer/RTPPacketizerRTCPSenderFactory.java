package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

/**
 * Creates the RTCP sender of a packetizer: it sends an RTCP sender report (RFC 3550 section 6.4.1)
 * before the first packet and then every few seconds.
 */
public class RTPPacketizerRTCPSenderFactory
{
	/**
	 * Milliseconds between reports, measured against System.currentTimeMillis.
	 */
	public static final long REPORT_INTERVAL = 5000;
	/**
	 * Seconds from 1900 to 1970, added to Unix seconds to get NTP seconds.
	 */
	public static final long NTP_EPOCH_OFFSET = 2208988800L;

	/**
	 * Each call returns a new sender with its own report timer.
	 */
	public static IRTPPacketizerRTCPSender getInstance(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer packetizer)
	{
		return new SenderReportSender();
	}

	public static class SenderReportSender implements IRTPPacketizerRTCPSender
	{
		private long lastReport = -1;

		public int sendRTCP(OutputStream os, IRTPPacketizer packetizer, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode)
		{
			long now = System.currentTimeMillis();
			// The first call always reports, since lastReport starts at -1.
			if (rtpTrack == null || (lastReport >= 0 && now - lastReport < REPORT_INTERVAL))
				return 0;
			lastReport = now;
			// For example, 2000 ms at 90000 Hz gives 180000.
			long rtpTimestamp = timecode * rtpTrack.getTimescale() / 1000L;
			byte[] report = buildSenderReport(rtpTrack.getSSRC(), now, rtpTimestamp, packetizer.getPacketCount(), packetizer.getRTCPOctetCount());
			return rtpTrack.sendRCTPMessage(os, report, 0, report.length);
		}
	}

	/**
	 * A 28 byte RTCP sender report without report blocks.
	 */
	public static byte[] buildSenderReport(long ssrc, long wallClockMillis, long rtpTimestamp, long packetCount, long octetCount)
	{
		byte[] buf = new byte[28];
		// Version 2 with no padding and no report blocks, packet type 200 (sender report). The
		// length is 28 / 4 - 1 = 6 words.
		buf[0] = (byte)0x80;
		buf[1] = (byte)200;
		buf[2] = 0;
		buf[3] = 6;
		long ntpSeconds = wallClockMillis / 1000L + NTP_EPOCH_OFFSET;
		// For example, 500 ms gives 2^31, half a second in NTP fraction units.
		long ntpFraction = ((wallClockMillis % 1000L) << 32) / 1000L;
		writeUInt32(buf, 4, ssrc);
		writeUInt32(buf, 8, ntpSeconds);
		writeUInt32(buf, 12, ntpFraction);
		writeUInt32(buf, 16, rtpTimestamp);
		writeUInt32(buf, 20, packetCount);
		writeUInt32(buf, 24, octetCount);
		return buf;
	}

	/**
	 * Big-endian; only the low 32 bits of value are written.
	 */
	private static void writeUInt32(byte[] buf, int off, long value)
	{
		buf[off] = (byte)((value >> 24) & 0xff);
		buf[off + 1] = (byte)((value >> 16) & 0xff);
		buf[off + 2] = (byte)((value >> 8) & 0xff);
		buf[off + 3] = (byte)(value & 0xff);
	}
}
