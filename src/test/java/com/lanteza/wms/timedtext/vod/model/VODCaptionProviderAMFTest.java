package com.lanteza.wms.timedtext.vod.model;

import static org.junit.Assert.assertTrue;

import com.lanteza.wms.timedtext.amf.TimedTextAMF;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.amf.TimedTextToAMFConverter;

import org.junit.Test;

/**
 * AMF captions asked of a caption provider whose AMF cache holds English only, as indexing leaves it when
 * the file has no other language with captions: a language outside the cache gets an empty data set.
 */
public class VODCaptionProviderAMFTest
{
	private static TimedTextLanguageRenditionAMF english()
	{
		TimedTextLanguageRenditionAMF rendition = new TimedTextLanguageRenditionAMF("eng");
		rendition.addTimedText(new TimedTextAMF(1000, 3000, "Hello", "", "eng"));
		return rendition;
	}

	@Test
	public void sccSrtAndMp4GiveEmptyAMFForLanguageNotCached()
	{
		VODCaptionProviderSCC scc = new VODCaptionProviderSCC();
		scc.converterAmf = new TimedTextToAMFConverter();
		scc.convertedAMF.put("eng", english());
		assertTrue(scc.getTimedTextAMF("fra", 0, 10000).isEmpty());

		VODCaptionProviderSRT srt = new VODCaptionProviderSRT();
		srt.converterAmf = new TimedTextToAMFConverter();
		srt.convertedAMF.put("eng", english());
		assertTrue(srt.getTimedTextAMF("fra", 0, 10000).isEmpty());

		VODCaptionProviderMP4_3GPP mp4 = new VODCaptionProviderMP4_3GPP();
		mp4.converterAmf = new TimedTextToAMFConverter();
		mp4.convertedAMF.put("eng", english());
		assertTrue(mp4.getTimedTextAMF("fra", 0, 10000).isEmpty());
	}

	@Test
	public void ttmlGivesEmptyAMFForLanguageNotCached()
	{
		VODCaptionProviderTTML ttml = new VODCaptionProviderTTML();
		ttml.converterAmf = new TimedTextToAMFConverter();
		ttml.convertedAMF.put("eng", english());
		assertTrue(ttml.getTimedTextAMF("fra", 0, 10000).isEmpty());
	}

	@Test
	public void webVTTGivesEmptyAMFForLanguageNotCached()
	{
		VODCaptionProviderWebVTT webVTT = new VODCaptionProviderWebVTT();
		webVTT.converterAmf = new TimedTextToAMFConverter();
		webVTT.convertedAMF.put("eng", english());
		assertTrue(webVTT.getTimedTextAMF("fra", 0, 10000).isEmpty());
	}
}
