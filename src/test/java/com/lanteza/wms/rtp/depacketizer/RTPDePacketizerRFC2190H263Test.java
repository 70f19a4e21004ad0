package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import org.junit.Test;

/**
 * H.263 RTP payloads as a track hands them to its depacketizer, which also gives the RTCP event handlers their timecode.
 */
public class RTPDePacketizerRFC2190H263Test
{
	@Test
	public void adjustedTimecodeIsThatOfLastPacket()
	{
		// RTP time 180000: 2 seconds at 90 kHz
		byte[] packet = {(byte)0x80, (byte)0xa2, 0, 1, 0, 2, (byte)0xbf, 0x20, 0, 0, 0, 1, 0, 0, 0, 0, (byte)0x80, 2, 0x1c};
		assertEquals(2000, adjustedTimecodeAfter(new RTPDePacketizerRFC2190H263(), packet));
	}

	// a video depacketizer started on a 90 kHz track, as the track starts it, is handed one packet
	static <T extends IRTPDePacketizer & IRTPTimecodeProvider> long adjustedTimecodeAfter(T dePacketizer, byte[] packet)
	{
		dePacketizer.setProperties(new WMSProperties());
		dePacketizer.init(null, null);
		RTPStream stream = new RTPStream(null, "test");
		stream.setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
		RTPTrack track = new RTPTrack("video");
		track.setStream(stream);
		track.setTimescale(90000);
		dePacketizer.startup(track);
		dePacketizer.handleRTPPacket(null, track, packet, 0, packet.length);
		return dePacketizer.getAdjTimecode(track);
	}
}
