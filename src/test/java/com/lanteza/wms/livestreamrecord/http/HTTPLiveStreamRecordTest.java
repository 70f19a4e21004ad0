package com.lanteza.wms.livestreamrecord.http;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The recording page writes stream names, query values and action messages through HTMLEncode.
 */
public class HTTPLiveStreamRecordTest
{
	@Test
	public void markupCharactersOfAStreamNameAreEscaped()
	{
		assertEquals("news &#38; &#60;live&#62; &#34;1&#34; &#39;2&#39;", HTTPLiveStreamRecord.HTMLEncode("news & <live> \"1\" '2'"));
		assertEquals("cam1", HTTPLiveStreamRecord.HTMLEncode("cam1"));
	}
}
