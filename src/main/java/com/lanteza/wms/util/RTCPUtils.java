/*
 * Builds RTCP sender report packets by copying a template array and writing the SSRC, NTP
 * timestamp, RTP timestamp, packet count and octet count at fixed byte offsets. It also converts
 * Java millisecond time into the 64-bit NTP format of 32-bit seconds plus a 32-bit binary
 * fraction.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;

public class RTCPUtils
{
	/**
	 * Unix-millisecond instant at which the 32-bit NTP seconds counter wraps: 2^32 s × 1000 −
	 * 2208988800000 = 2085978496000.
	 */
	protected final static long msb0baseTime = 2085978496000L;	
	/**
	 * Offset in milliseconds from the NTP epoch of 1900 to the Unix epoch of 1970.
	 */
	protected final static long msb1baseTime = -2208988800000L;	

	public final static byte SR_PACKET[] = {};
	
	public static byte[] createSenderReport(RTPTrack track,long ntpTimestamp, long rtpTimestamp, long packetCount, long octetCount)
	{
		byte[] srPacket = null;
		try
		{
			srPacket = new byte[SR_PACKET.length];
			System.arraycopy(SR_PACKET,0,srPacket,0, srPacket.length);
			
			// The first 4 bytes of the template are left as they are. Writes go to offsets 4
			// (SSRC, 4 bytes), 8 (NTP, 8 bytes), 16 (RTP, 4 bytes), 20 (packet count) and 24
			// (octet count).
			int pos = 4;
			BufferUtils.longToByteArray(track.getSSRC(),srPacket,pos,4);
			pos += 4;
			BufferUtils.longToByteArray(ntpTimestamp, srPacket, pos, 8);
			pos += 8;
			BufferUtils.longToByteArray(rtpTimestamp, srPacket, pos, 4);
			pos += 4;
			BufferUtils.longToByteArray(packetCount, srPacket, pos, 4);
			pos += 4;
			BufferUtils.longToByteArray(octetCount, srPacket, pos, 4);
		}
		catch(Exception e)
		{
			// On failure the error is logged and the partly written array is still returned.
			WMSLoggerFactory.getLogger(RTCPUtils.class).error(Base64.concat(33 - -49,""),e);
		}
		return srPacket;
	}
	
	/**
	 * Times before the wrap instant are measured from 1900 and get the seconds MSB set, while
	 * later times are measured from the wrap instant with the MSB clear. Example: time 0 gives
	 * 2208988800000 ms, so seconds = 2208988800, which already has bit 31 set, fraction = 0, and
	 * the result is 2208988800 << 32. The fraction scales milliseconds to 2^32 units, so 500 ms
	 * gives 0x80000000.
	 */
	public static long toNtpTime(long time)
	{
		boolean isMSB0 = (time < msb0baseTime);
		if (isMSB0)
		{
			time -= msb1baseTime;
		}
		else
		{
			time -= msb0baseTime;
		}
		
		long seconds = time / 1000L;
		long fraction = ((time % 1000L) * 0x100000000L) / 1000L;
		
		if (isMSB0)
		{
			seconds |= 0x80000000L;
		}
		
		long ret = (seconds << 32) | fraction;
		return ret;
	}
}
