package com.lanteza.wms.dvr;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IndexRangeTest
{
	@Test
	public void intersectionOfDisjointRangesIsEmpty()
	{
		assertTrue(IndexRange.intersection(new IndexRange(1, 3), new IndexRange(5, 8)).isEmpty());
	}
}
