package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import org.junit.Test;

/**
 * The RTP context picks a track's depacketizer from its list: the configured ones come ahead of the built-in ones.
 */
public class RTPDePacketizerListTest
{
	@Test
	public void configuredDePacketizerComesBeforeBuiltIn()
	{
		RTPContext context = new RTPContext(null);
		// as the VHost's RTP configuration adds it
		RTPDePacketizerItem item = new RTPDePacketizerItem("mp3", RTPDePacketizerRFC2250MP3.class.getName());
		item.setInstance(new RTPDePacketizerRFC2250MP3());
		context.getDePacketizerList().putDePacketizerItem(item);

		RTPTrack track = new RTPTrack("audio");
		track.setStream(new RTPStream(context, "test"));
		track.setTrackType(8);
		track.setSampleType("mpa");
		// Static RTP payload type 14 is MPEG audio.
		track.setRTPMapType(14);
		// The configured item's name wins for this MPEG audio track.
		assertEquals("mp3", context.getDePacketizerName(track));
	}
}
