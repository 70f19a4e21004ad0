package com.lanteza.wms.server;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;

/**
 * Writes an RtmpResponseMessage as an HTTP style response: status line, headers, content length, then the body.
 */
public class RtmpResponseEncoder implements MessageEncoder
{
	/**
	 * MINA's demux codec chooses this encoder for RtmpResponseMessage.
	 */
	private static final Set<Class> TYPES = new HashSet<Class>();

	static
	{
		TYPES.add(RtmpResponseMessage.class);
	}

	public Set getMessageTypes()
	{
		return TYPES;
	}

	/**
	 * Codes not listed get the reason "Unknown".
	 */
	public static String getReason(int code)
	{
		switch (code)
		{
			case 100: return "Continue";
			case 200: return "OK";
			case 204: return "No Content";
			case 206: return "Partial Content";
			case 301: return "Moved Permanently";
			case 302: return "Found";
			case 304: return "Not Modified";
			case 400: return "Bad Request";
			case 401: return "Unauthorized";
			case 403: return "Forbidden";
			case 404: return "Not Found";
			case 405: return "Method Not Allowed";
			case 416: return "Requested Range Not Satisfiable";
			case 500: return "Internal Server Error";
			case 501: return "Not Implemented";
			case 503: return "Service Unavailable";
			default: return "Unknown";
		}
	}

	// header bytes of the response; written to out if it is not null
	public static int outputHeader(RtmpResponseMessage message, ByteBuffer out)
	{
		// A response without a header writes nothing and counts zero header bytes.
		if (!message.isSendHeader())
			return 0;
		String protocolStr = message.getProtocolStr();
		// Any other protocol token, or none, is replaced by HTTP/1.1.
		if (protocolStr == null || !protocolStr.startsWith("HTTP") && !protocolStr.startsWith("RTSP"))
			protocolStr = "HTTP/1.1";
		StringBuilder sb = new StringBuilder();
		sb.append(protocolStr).append(' ').append(message.getResponseCode()).append(' ').append(getReason(message.getResponseCode())).append("\r\n");
		boolean hasLength = false;
		for (Map.Entry<String, String> header : message.getHeaders().entrySet())
		{
			// Headers with an empty name or a null value are not written.
			if (header.getKey() == null || header.getKey().length() == 0 || header.getValue() == null)
				continue;
			if (header.getKey().equalsIgnoreCase("Content-Length"))
				hasLength = true;
			sb.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
		}
		// Added only when no header set it; a forced length takes precedence over the body size.
		if (!hasLength)
			sb.append("Content-Length: ").append(message.getContentLength()).append("\r\n");
		sb.append("\r\n");
		// Uses the platform default charset; encode() sizes its buffer from this count, so the two
		// calls must produce the same bytes.
		byte[] bytes = sb.toString().getBytes();
		if (out != null)
			out.put(bytes);
		return bytes.length;
	}

	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
	{
		RtmpResponseMessage response = (RtmpResponseMessage)message;
		// First pass only measures; e.g. 120 header bytes and a 500-byte body need a 620-byte
		// buffer.
		int headerSize = outputHeader(response, null);
		int bodySize = response.isSendBody() ? response.getBodyLength() : 0;
		// false asks for a heap buffer rather than a direct one.
		ByteBuffer buf = ByteBuffer.allocate(headerSize + bodySize, false);
		outputHeader(response, buf);
		if (response.isSendBody())
			buf.put(response.getOutputStream().toByteArray());
		// Flipped so the bytes just written are read from position 0.
		buf.flip();
		out.write(buf);
	}
}
