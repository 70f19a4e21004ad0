package com.lanteza.wms.dvr.mbr;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.dvr.DvrPlayerAdapterBaseTest;
import com.lanteza.wms.dvr.IDvrStreamStore;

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

	@Test
	public void playlistIndexOfAStreamNotYetAlignedIsNotFound()
	{
		IDvrStreamStore store = DvrPlayerAdapterBaseTest.recordedStore(3);
		DvrMbrPlaylistAlignment alignment = new DvrMbrPlaylistAlignment(Arrays.asList(200L), Collections.singletonList(store));

		assertEquals(-1, alignment.getPlaylistIndexByStoreIndex(store, 1));
	}

	private static DvrMbrPlaylistAlignment alignmentWithAMissingStore()
	{
		IDvrStreamStore store = DvrPlayerAdapterBaseTest.recordedStore(3);
		DvrMbrPlaylistAlignment alignment = new DvrMbrPlaylistAlignment(Arrays.asList(200L), Collections.singletonList(store));
		alignment.orderedStores.put(100L, null);
		return alignment;
	}
}
