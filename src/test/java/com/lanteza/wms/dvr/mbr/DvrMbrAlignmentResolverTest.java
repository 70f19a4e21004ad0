package com.lanteza.wms.dvr.mbr;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.impl.DvrLiveStreamManager;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class DvrMbrAlignmentResolverTest
{
	@Test
	public void bitrateWithoutStoreIsSkipped()
	{
		DvrMbrPlaylistAlignment alignment = alignmentWithAMissingStore();

		new DvrMbrAlignmentResolver(alignment).createAlignment();

		assertEquals(1, alignment.getAlignmentByBitrate(200L).getStoreItems().size());
	}

	@Test
	public void simpleResolverSkipsABitrateWithoutStore()
	{
		DvrMbrPlaylistAlignment alignment = alignmentWithAMissingStore();

		new DvrMbrSimpleAlignmentResolver(alignment).createAlignment();

		assertEquals(1, alignment.getAlignmentByBitrate(200L).getStoreItems().size());
	}

	private static DvrMbrPlaylistAlignment alignmentWithAMissingStore()
	{
		DvrLiveStreamManager manager = new DvrLiveStreamManager()
		{
			{
				isRecorder = true;
				hasStorage = true;
			}
		};
		for (int i = 0; i < 3; i++)
		{
			DvrPacketHolder chunk = new DvrPacketHolder();
			AMFPacket packet = new AMFPacket(9, 1, 2);
			packet.setDataBuffer(new byte[] {0x17, (byte)i});
			chunk.addHolder(new DvrPacketHolder(packet, 9, 7, false, i * 2000, i * 180000));
			manager.storeChunks(2000, chunk, 0, null, 0, null);
		}
		IDvrStreamStore store = manager.getRecordingStreamStore();
		DvrMbrPlaylistAlignment alignment = new DvrMbrPlaylistAlignment(Arrays.asList(200L), Collections.singletonList(store));
		alignment.orderedStores.put(100L, null);
		return alignment;
	}
}
