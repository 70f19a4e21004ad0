package com.lanteza.wms.httpstreamer.directstreaming.httpstreamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

// Direct HTTP streaming: the adapter takes plain requests and answers 501 to the request forms it refuses
public class HTTPStreamerAdapterDirectStreamerTest
{
	/**
	 * The anonymous subclass's initializer writes headerMap directly. With null the request has no
	 * headers; otherwise the given header is set to "1". The body is empty and the type is
	 * REQTYPE_SEND.
	 */
	static HTTPStreamerRequest request(final String refusedHeader)
	{
		RtmpRequestMessage message = new RtmpRequestMessage();
		message.setBody(ByteBuffer.allocate(0));
		message.setType(RtmpRequestMessage.REQTYPE_SEND);
		return new HTTPStreamerRequest(message)
		{
			{
				if (refusedHeader != null)
					this.headerMap.put(refusedHeader, "1");
			}
		};
	}

	@Test
	public void refusedRequestFormsGet501() throws Exception
	{
		HTTPStreamerAdapterDirectStreamer adapter = new HTTPStreamerAdapterDirectStreamer();

		RtmpResponseMessage plain = new RtmpResponseMessage("_defaultVHost_");
		// Without the header the check passes and the response code is anything but 501.
		assertTrue(adapter.checkValidRequest(request(null), new HTTPStreamerResponse(plain)));
		assertFalse(plain.getResponseCode() == 501);

		RtmpResponseMessage refused = new RtmpResponseMessage("_defaultVHost_");
		// With the header the check fails and the response itself is set to 501.
		assertFalse(adapter.checkValidRequest(request(""), new HTTPStreamerResponse(refused)));
		assertEquals(501, refused.getResponseCode());
	}
}
