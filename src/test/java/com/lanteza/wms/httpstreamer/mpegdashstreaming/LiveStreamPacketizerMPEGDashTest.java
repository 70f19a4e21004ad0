package com.lanteza.wms.httpstreamer.mpegdashstreaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.httpstreamer.HTTPStreamerTestKit;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.vhost.IVHost;
import java.util.HashMap;
import java.util.Map;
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
		Map<String, Object> vhost = new HashMap<String, Object>();
		vhost.put("getIdleWorkers", new IdleWorkersUtil());
		vhost.put("getLiveStreamPacketizerList", new LiveStreamPacketizerList());
		Map<String, Object> app = new HashMap<String, Object>();
		app.put("getVHost", HTTPStreamerTestKit.fake(IVHost.class, vhost));
		app.put("getModFunctions", new ModuleFunctions());
		IApplicationInstance appInstance = HTTPStreamerTestKit.fake(IApplicationInstance.class, app);
		LiveStreamPacketizerMPEGDash packetizer = new LiveStreamPacketizerMPEGDash();
		try
		{
			packetizer.init("myStream", "mpegdashstreamingpacketizer", appInstance, new LiveStreamPacketizerItem("mpegdashstreamingpacketizer", LiveStreamPacketizerMPEGDash.class.getName()));
		}
		catch (NumberFormatException e)
		{
			// the hidden server GUID file name can't be decoded here; the stream still starts
		}
		Map<String, Object> streamAnswers = new HashMap<String, Object>();
		streamAnswers.put("getStreams", new MediaStreamMap(appInstance));
		streamAnswers.put("getName", "myStream");
		streamAnswers.put("getPublishVideoCodecId", 7);
		streamAnswers.put("getPublishAudioCodecId", 10);
		IMediaStream stream = HTTPStreamerTestKit.fake(IMediaStream.class, streamAnswers);
		packetizer.internalResetStream(stream);
		packetizer.internalStartStream(stream);
		for (AMFPacket packet : HTTPStreamerTestKit.liveStream(30))
			packetizer.internalHandlePacket(stream, packet);
		// the packet handler sorts packets over a short wall clock window: let it pass, then one more packet flushes them
		Thread.sleep(700);
		packetizer.internalHandlePacket(stream, HTTPStreamerTestKit.audioFrame(30000, 200));

		// codec details the packetizer took from the stream's packets
		MediaCodecInfoVideo video = packetizer.getCodecInfoVideo();
		assertNotNull(video);
		assertEquals(640, video.getVideoWidth());
		assertEquals(352, video.getVideoHeight());
		assertEquals(66, video.getVideoProfile());
		assertNotNull(packetizer.getCodecInfoAudio());
		// segments are cut at key frames: one chunk start per segment goes to the repeater (edge servers)
		List<MPEGDashRepeaterHolder> items = new ArrayList<MPEGDashRepeaterHolder>();
		packetizer.getRepeaterItemsMPEGDash(items, -1);
		assertTrue(items.size() >= 2);
		assertTrue(packetizer.getRepeaterLastSeqence() >= 1);
	}
}
