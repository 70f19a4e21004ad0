package com.lanteza.wms.httpstreamer.mpegdashstreaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.httpstreamer.HTTPStreamerTestKit;
import com.lanteza.wms.stream.IMediaStream;
import org.junit.Test;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashRepeaterHolder;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import java.util.ArrayList;
import java.util.List;

// MPEG-DASH live: packets handed to the packetizer are parsed and cut into segments at key frames.
// (The MP4 box names are hidden strings, so the segment bytes themselves can't be written here.)
public class LiveStreamPacketizerMPEGDashTest
{
	@Test
	public void packetsBecomeSegments() throws Exception
	{
		LiveStreamPacketizerMPEGDash packetizer = new LiveStreamPacketizerMPEGDash();
		IMediaStream stream = HTTPStreamerTestKit.startAndFeed(packetizer, "mpegdashstreamingpacketizer", 30);
		// the packet handler sorts packets over a short wall clock window: let it pass, then one more packet flushes them
		Thread.sleep(700);
		// If the sleep is shorter than the sorting window, this packet may not flush the earlier
		// ones and the asserts below can fail.
		packetizer.internalHandlePacket(stream, HTTPStreamerTestKit.audioFrame(30000, 200));

		// codec details the packetizer took from the stream's packets
		MediaCodecInfoVideo video = packetizer.getCodecInfoVideo();
		assertNotNull(video);
		// These values must match the SPS that the test kit feeds: 640x352, profile 66 (Baseline).
		assertEquals(640, video.getVideoWidth());
		assertEquals(352, video.getVideoHeight());
		assertEquals(66, video.getVideoProfile());
		assertNotNull(packetizer.getCodecInfoAudio());
		// segments are cut at key frames: one chunk start per segment goes to the repeater (edge servers)
		List<MPEGDashRepeaterHolder> items = new ArrayList<MPEGDashRepeaterHolder>();
		packetizer.getRepeaterItemsMPEGDash(items, -1);
		// At least two segment starts requires at least two key frames in the fed packets.
		assertTrue(items.size() >= 2);
		assertTrue(packetizer.getRepeaterLastSeqence() >= 1);
	}
}
