package com.lanteza.wms.media.mp3.model.idtags;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ID3V2FrameTest
{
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
