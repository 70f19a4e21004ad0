package com.lanteza.wms.httpstreamer.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Two overlapping byte ranges merge into one range that covers the bytes of both.
 */
public class HTTPStreamerByteRangeTest
{
	private static HTTPStreamerByteRange range(long start, long len)
	{
		HTTPStreamerByteRange range = new HTTPStreamerByteRange();
		range.setRangeStart(start);
		range.setRangeLen(len);
		return range;
	}

	@Test
	public void overlappingRangesMergeThroughTheLastByteOfTheLaterOne()
	{
		HTTPStreamerByteRange range = range(0, 100);
		assertTrue(range.testForOverlapAndExtend(range(50, 100)));
		assertEquals(0, range.getRangeStart());
		assertEquals(150, range.getRangeLen());
	}

	@Test
	public void aRangeInsideAnotherKeepsTheOuterEnd()
	{
		HTTPStreamerByteRange range = range(0, 100);
		assertTrue(range.testForOverlapAndExtend(range(10, 10)));
		assertEquals(100, range.getRangeLen());
	}
}
