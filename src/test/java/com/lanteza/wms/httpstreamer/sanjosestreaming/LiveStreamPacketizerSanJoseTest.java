package com.lanteza.wms.httpstreamer.sanjosestreaming;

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
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import java.io.ByteArrayOutputStream;

// HDS live: packets handed to the packetizer come out as fragments of FLV tags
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

		long[] range = packetizer.getChunkRange();
		assertNotNull(range);
		LiveStreamPacketizerSanJoseChunk chunk = packetizer.getChunkByIndex(range[0]);
		assertNotNull(chunk);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingSanJoseBlock block : chunk.getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		byte[] data = out.toByteArray();
		String text = new String(data, java.nio.charset.StandardCharsets.ISO_8859_1);
		assertTrue(text.contains("mdat"));
		// an AVC key frame FLV video tag body
		assertTrue(text.contains(new String(new char[] {0x17, 0x01})));
		assertEquals(chunk.getSize(), data.length);
	}
}
