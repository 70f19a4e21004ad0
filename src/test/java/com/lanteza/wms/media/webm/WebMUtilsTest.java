package com.lanteza.wms.media.webm;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import org.junit.Test;

public class WebMUtilsTest
{
	@Test
	public void videoTrackGivesFrameSize()
	{
		// 5-byte packet header, then a TrackEntry holding a Video element: PixelWidth 640, PixelHeight 360
		byte[] packet = { 0x18, 0, 0, 0, 0,
			(byte)0xae, (byte)0x8a, (byte)0xe0, (byte)0x88,
			(byte)0xb0, (byte)0x82, 0x02, (byte)0x80, (byte)0xba, (byte)0x82, 0x01, 0x68 };
		MediaCodecInfoVideo video = WebMUtils.webmTrackToVideoCodecConfig(packet, 5, packet.length - 5);
		assertEquals(640, video.getVideoWidth());
		assertEquals(360, video.getVideoHeight());
		assertEquals(640, video.getDisplayWidth());
	}
}
