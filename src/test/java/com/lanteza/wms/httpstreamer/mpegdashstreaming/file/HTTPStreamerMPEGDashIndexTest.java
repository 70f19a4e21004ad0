package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.HTTPStreamerTestKit;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import java.util.Collections;
import java.util.HashMap;
import org.junit.Test;

// MPEG-DASH file and live indexes: manifests built from their renditions' segments
public class HTTPStreamerMPEGDashIndexTest
{
	// a rendition of the given bitrate with segments numbered 1..chunks
	private static HTTPStreamerMPEGDashIndexItem rendition(HTTPStreamerMPEGDashIndex index, int chunks)
	{
		HTTPStreamerMPEGDashIndexItem item = new HTTPStreamerMPEGDashIndexItem(index);
		for (int i = 1; i <= chunks; i++)
		{
			HTTPStreamerMPEGDashIndexItemBase chunk = new HTTPStreamerMPEGDashIndexItemBase();
			chunk.setIndex(i);
			chunk.setStartTimecode((i - 1) * 10000L);
			chunk.setStopTimecode(i * 10000L);
			item.addIndexItem(chunk);
		}
		return item;
	}

	@Test
	public void segmentListOfEachRenditionEndsAtItsOwnLastSegment()
	{
		HTTPStreamerMPEGDashIndex index = new HTTPStreamerMPEGDashIndex();
		index.appContext = HTTPStreamerTestKit.fake(IHTTPStreamerApplicationContext.class, new HashMap<String, Object>());
		index.appInstance = HTTPStreamerTestKit.fake(IApplicationInstance.class, new HashMap<String, Object>());
		// two audio renditions: the first (also the first combined item) has 2 segments, the second 4
		HTTPStreamerMPEGDashIndexItem low = rendition(index, 2);
		HTTPStreamerMPEGDashIndexItem high = rendition(index, 4);
		index.items.put(Collections.singletonMap("", "64000"), low);
		index.itemsAudio.put(Collections.singletonMap("", "64000"), low);
		index.itemsAudio.put(Collections.singletonMap("", "128000"), high);

		String manifest = index.getManifest(2, 2).getManifest();

		// the second rendition (id 001) lists all of its segments 1 to 4
		assertTrue(manifest, manifest.contains("\n0011\n0012\n0013\n0014\n"));
	}

	@Test
	public void renditionLookupWaitsWhileIndexingHoldsTheItems() throws Exception
	{
		final HTTPStreamerMPEGDashLiveIndex index = new HTTPStreamerMPEGDashLiveIndex();
		Thread request = new Thread(() -> index.getItemForRepresentationId(0, 1));
		// indexFile puts into the video and audio maps while it holds the items lock
		synchronized (index.items)
		{
			request.start();
			request.join(500);
			assertTrue(request.isAlive());
		}
		request.join(5000);
		assertFalse(request.isAlive());
	}
}
