package com.lanteza.wms.media.mp3.model.idtags;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ID3V2FrameTest
{
	@Test
	public void synchronizedTextKeepsTheEntryEndingAtTheLimit()
	{
		// encoding, language, time stamp format, content type, then "a" at 1000 ms and "b" at 2000 ms
		byte[] body = { 0, 'e', 'n', 'g', 2, 1, 'a', 0, 0, 0, 0x03, (byte)0xe8, 'b', 0, 0, 0, 0x07, (byte)0xd0 };
		ID3V2FrameSynchronizedText frame = new ID3V2FrameSynchronizedText();
		frame.deserializeBody(body, 0, body.length);
		assertEquals(2, frame.getContentDescriptors().size());
		assertEquals("b", frame.getContentDescriptors().get(1).getValue());
	}

	@Test
	public void textInformationDecodesByItsEncodingByte()
	{
		// UTF-16 with a little-endian byte order mark, ended by a zero character
		byte[] body = { 1, (byte)0xff, (byte)0xfe, 'H', 0, (byte)0xe9, 0, 0, 0 };
		ID3V2FrameTextInformation frame = new ID3V2FrameTextInformation("TIT2");
		frame.deserializeBody(body, 0, body.length);
		assertEquals("H\u00e9", frame.getValue());
	}
}
