package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertArrayEquals;

import com.lanteza.util.BitWriter;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import org.junit.Test;

/**
 * MPEG-4 AAC RTP payloads (AU headers, then the access units) as a track hands them to its depacketizer.
 */
public class RTPDePacketizerMPEG4AACTest
{
	@Test
	public void longAUHeaderSectionIsReadWhole()
	{
		RTPDePacketizerMPEG4AAC dePacketizer = new RTPDePacketizerMPEG4AAC();
		dePacketizer.setProperties(new WMSProperties());
		dePacketizer.init(null, null);
		RTPTrack track = new RTPTrack("audio");
		track.setStream(new RTPStream(null, "test"));
		// the SDP format parameters' names are hidden strings ("" at run time), so each length is 16 bits
		track.addTrackInfo("", "16");

		byte[] packet = new byte[70];
		packet[0] = (byte)0x80;
		packet[1] = (byte)0xe1;
		packet[3] = 1;
		// six AU headers of 51 bits: 306 bits in all
		BitWriter headers = new BitWriter(packet, 12);
		headers.putInt(16, 306);
		for (int i = 0; i < 6; i++)
		{
			headers.putInt(16, i == 0 ? 8 : 1);	// AU size
			headers.putInt(16 + 3 + 16, 0);		// index (delta), CTS, DTS and random access flags, auxiliary size
		}
		// the AUs start 4 bytes after the headers (2 + 16 bits, for the configured AU headers length);
		// the first: a 7-byte ADTS header (AAC LC, 48 kHz, stereo, 8 bytes) and one byte
		System.arraycopy(new byte[] {(byte)0xff, (byte)0xf1, 0x4c, (byte)0x80, 0x01, 0x1f, (byte)0xfc}, 0, packet, 57, 7);

		dePacketizer.handleRTPPacket(null, track, packet, 0, packet.length);

		// the track takes its codec config from that ADTS header
		assertArrayEquals(new byte[] {0x11, (byte)0x90}, track.getCodecConfig());
	}
}
