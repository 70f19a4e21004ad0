package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * MPEG-2 video RTP payloads (RFC 2250) as a track hands them to its depacketizer, which also gives the RTCP event
 * handlers their timecode.
 */
public class RTPDePacketizerRFC2250MPEG2Test
{
	@Test
	public void adjustedTimecodeIsThatOfLastPacket()
	{
		// RTP time 180000: 2 seconds at 90 kHz; video-specific header, then a picture start code
		byte[] packet = {(byte)0x80, (byte)0xa0, 0, 1, 0, 2, (byte)0xbf, 0x20, 0, 0, 0, 1, 0, 0, 0x19, 0, 0, 0, 1, 0};
		assertEquals(2000, RTPDePacketizerRFC2190H263Test.adjustedTimecodeAfter(new RTPDePacketizerRFC2250MPEG2(), packet));
	}
}
