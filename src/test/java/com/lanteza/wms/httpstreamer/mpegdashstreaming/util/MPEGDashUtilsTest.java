package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import org.junit.Test;

// MPEG-DASH manifest helpers: codec strings
public class MPEGDashUtilsTest
{
	@Test
	public void ac3CodecStringWithoutCodecInfo()
	{
		// like the AAC and MP3 cases, no codec info gives the plain codec string: AC-3 when no E-AC-3 config says otherwise
		assertEquals(MPEGDashUtils.audioCodecIdToString(1, new MediaCodecInfoAudio()), MPEGDashUtils.audioCodecIdToString(1, null));
	}
}
