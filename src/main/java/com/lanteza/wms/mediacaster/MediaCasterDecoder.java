/*
 * Turns each inbound buffer into a MediaCasterMessage holding its raw bytes, with no framing or
 * parsing. decodable always answers OK, so the demuxing codec picks this decoder for any data, and
 * decode then copies the bytes and passes the message on. Each of these calls logs at info level.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class MediaCasterDecoder extends MessageDecoderAdapter
{
	public MediaCasterDecoder()
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(JSON.insert("",-32-(-64)));
	}

	public MessageDecoderResult decodable(IoSession session, ByteBuffer in)
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(JSON.insert("",56-(-22)));

		return MessageDecoderResult.OK;
	}

	public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.concat(-54+85,""));

		MediaCasterMessage mediaCasterMessage = new MediaCasterMessage();

		// Sized to the buffer's limit; get(msg) reads that many bytes from the current position,
		// so the message covers the whole buffer when reading starts at position zero.
		byte[] msg = new byte[in.limit()];
		in.get(msg);
		mediaCasterMessage.setMessage(msg);
		
		out.write(mediaCasterMessage);
		
		return MessageDecoderResult.OK;
	}

}
