package com.lanteza.wms.timedtext.amf;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The caption samples of one language, numbered in time order.
 */
public class TimedTextLanguageRenditionAMFTest
{
	@Test
	public void captionAddedAfterALookupIsNumberedInTimeOrder()
	{
		TimedTextLanguageRenditionAMF rendition = new TimedTextLanguageRenditionAMF("eng");
		rendition.addTimedText(new TimedTextAMF(2000, 3000, "second", "caption", "eng"));
		assertEquals(2000, rendition.sampleToTimecode(0));

		rendition.addTimedText(new TimedTextAMF(1000, 1500, "first", "caption", "eng"));
		assertEquals(1000, rendition.sampleToTimecode(0));
		assertEquals(2000, rendition.sampleToTimecode(1));
	}

	@Test
	public void timeBeforeTheFirstCaptionFindsTheFirstCaption()
	{
		TimedTextLanguageRenditionAMF rendition = new TimedTextLanguageRenditionAMF("eng");
		rendition.addTimedText(new TimedTextAMF(1000, 1500, "first", "caption", "eng"));
		rendition.addTimedText(new TimedTextAMF(2000, 3000, "second", "caption", "eng"));
		assertEquals(0, rendition.timecodeToSample(500));
	}
}
