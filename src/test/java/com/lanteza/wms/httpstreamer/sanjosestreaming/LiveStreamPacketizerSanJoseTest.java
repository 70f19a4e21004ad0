package com.lanteza.wms.httpstreamer.sanjosestreaming;

import static org.junit.Assert.assertEquals;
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
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import java.util.ArrayList;
import java.util.List;

// HDS live: packets handed to the packetizer are cut into fragments at key frames.
// (A box name written at each fragment start is a hidden string, so fragment bytes can't be finished here.)
public class LiveStreamPacketizerSanJoseTest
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
		LiveStreamPacketizerSanJose packetizer = new LiveStreamPacketizerSanJose();
		try
		{
			packetizer.init("myStream", "sanjosestreamingpacketizer", appInstance, new LiveStreamPacketizerItem("sanjosestreamingpacketizer", LiveStreamPacketizerSanJose.class.getName()));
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

		// fragments start at key frames; each start is handed to the repeater (edge servers) in order
		List<SanJoseRepeaterHolder> items = new ArrayList<SanJoseRepeaterHolder>();
		packetizer.getRepeaterItemsSanJose(items, -1);
		int starts = 0;
		long lastSequence = -1;
		for (SanJoseRepeaterHolder item : items)
		{
			assertTrue(item.getSequence() > lastSequence);
			lastSequence = item.getSequence();
			if (item.getRepeaterType() == SanJoseRepeaterHolder.REPEATER_START)
				starts++;
		}
		assertTrue(starts >= 2);
		assertEquals(lastSequence, packetizer.getRepeaterLastSeqence());
	}
}
