package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.HashMap;

import org.junit.Test;

/**
 * The start/duration delegate turns a playlist request's query parameters into a DVR playlist request.
 */
public class DvrStartDurationPlaylistRequestDelegateTest
{
	@Test
	public void missingDefaultRequestGivesEmptyRequest()
	{
		DvrStartDurationPlaylistRequestDelegate delegate = new DvrStartDurationPlaylistRequestDelegate()
		{
			@Override
			protected DvrPlaylistRequest getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore store)
			{
				return null;
			}
		};

		DvrPlaylistRequest request = delegate.getDvrPlaylistRequest(null, (IDvrStreamStore)null, new HashMap<String, String>());
		assertEquals(0, request.getPlaylistStart());
		assertEquals(0, request.getPlaylistEnd());
	}
}
