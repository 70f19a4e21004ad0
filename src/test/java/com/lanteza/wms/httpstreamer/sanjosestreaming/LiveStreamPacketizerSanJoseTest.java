package com.lanteza.wms.httpstreamer.sanjosestreaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.httpstreamer.HTTPStreamerTestKit;
import com.lanteza.wms.stream.IMediaStream;
import org.junit.Test;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.LiveStreamPacketizerSanJoseUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import java.util.ArrayList;
import java.util.List;

// HDS live: packets handed to the packetizer are cut into fragments at key frames.
// (A box name written at each fragment start is a hidden string, so fragment bytes can't be finished here.)
public class LiveStreamPacketizerSanJoseTest
{
	@Test
	public void packetsBecomeFragments() throws Exception
	{
		LiveStreamPacketizerSanJose packetizer = new LiveStreamPacketizerSanJose();
		IMediaStream stream = HTTPStreamerTestKit.startAndFeed(packetizer, "sanjosestreamingpacketizer", 30);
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

	// the cipher's names are hidden strings, so encryption fails here: the chunk must not keep its plaintext
	@Test
	public void failedEncryptionKeepsNoPlaintext()
	{
		LiveStreamPacketizerSanJoseChunk chunk = new LiveStreamPacketizerSanJoseChunk(1);
		chunk.addBlock(new byte[32], 0, 32);
		LiveStreamPacketizerSanJoseUtils.encryptChunk(chunk, new SanJoseEncInfo("00", new byte[16], "key"));
		assertEquals(0, chunk.getBlockCount());
	}
}
