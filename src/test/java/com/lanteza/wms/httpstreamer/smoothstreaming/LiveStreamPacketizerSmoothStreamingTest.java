package com.lanteza.wms.httpstreamer.smoothstreaming;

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
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;

// Smooth Streaming live: packets handed to the packetizer come out as moof/mdat fragments and a manifest
public class LiveStreamPacketizerSmoothStreamingTest
{
	@Test
	public void packetsBecomeFragments() throws Exception
	{
		Map<String, Object> vhost = new HashMap<String, Object>();
		vhost.put("getIdleWorkers", new IdleWorkersUtil());
		vhost.put("getLiveStreamPacketizerList", new LiveStreamPacketizerList());
		Map<String, Object> app = new HashMap<String, Object>();
		app.put("getVHost", HTTPStreamerTestKit.fake(IVHost.class, vhost));
		app.put("getModFunctions", new ModuleFunctions());
		IApplicationInstance appInstance = HTTPStreamerTestKit.fake(IApplicationInstance.class, app);
		LiveStreamPacketizerSmoothStreaming packetizer = new LiveStreamPacketizerSmoothStreaming();
		try
		{
			packetizer.init("myStream", "smoothstreamingpacketizer", appInstance, new LiveStreamPacketizerItem("smoothstreamingpacketizer", LiveStreamPacketizerSmoothStreaming.class.getName()));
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

		PacketFragmentList video = packetizer.getVideoPacket(0, true);
		assertNotNull(video);
		String text = new String(video.toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1);
		assertTrue(text.contains("moof") && text.contains("mdat"));
		assertNotNull(packetizer.getXMLISMC());
	}
}
