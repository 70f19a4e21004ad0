package com.lanteza.wms.protocol.wowz;

import java.io.IOException;
import java.io.OutputStream;

/*
 * Compact message framing used instead of RTMP chunks once both ends offered it in the handshake.
 * Header: flags(1) cid(2) type(1) src(4) size(4) timecode(4, or 8 when absolute).
 */
public class WOWZSession
{
	private int version;
	private int mode;
	private boolean started = false;

	public WOWZSession(int version, int mode)
	{
		this.version = version;
		this.mode = mode;
	}

	public int getVersion()
	{
		return version;
	}

	public int getHeaderSize(byte flags)
	{
		// Fixed 12 bytes (flags, cid, type, src, size) plus a 4 or 8 byte timecode, so 16 or 20
		// bytes.
		return 12 + ((flags & WOWZHeader.FLAG_TIMECODEABS) != 0 ? 8 : 4);
	}

	// null until the whole header is there
	public WOWZHeader parseHeader(byte[] buf, int offset, int len)
	{
		// The first byte is needed to know how long the header is.
		if (len < 1)
			return null;
		byte flags = buf[offset];
		int headerSize = getHeaderSize(flags);
		if (len < headerSize)
			return null;
		WOWZHeader h = new WOWZHeader();
		h.flags = flags;
		h.isProtocol = (flags & WOWZHeader.FLAG_PROTOCOL) != 0;
		h.isTimecodeAbs = (flags & WOWZHeader.FLAG_TIMECODEABS) != 0;
		// cid is an unsigned 16 bit value, 0 to 65535.
		h.cid = ((buf[offset + 1] & 0xFF) << 8) | (buf[offset + 2] & 0xFF);
		h.type = buf[offset + 3] & 0xFF;
		h.src = readInt(buf, offset + 4);
		h.size = readInt(buf, offset + 8);
		if (h.isTimecodeAbs)
			h.timecode = ((long)readInt(buf, offset + 12) << 32) | (readInt(buf, offset + 16) & 0xFFFFFFFFL);
		else
			h.timecode = readInt(buf, offset + 12) & 0xFFFFFFFFL;
		return h;
	}

	private static int readInt(byte[] b, int o)
	{
		return ((b[o] & 0xFF) << 24) | ((b[o + 1] & 0xFF) << 16) | ((b[o + 2] & 0xFF) << 8) | (b[o + 3] & 0xFF);
	}

	private static void writeInt(OutputStream out, int v) throws IOException
	{
		// OutputStream.write keeps only the low 8 bits, so each shift emits one byte, high byte
		// first.
		out.write(v >> 24);
		out.write(v >> 16);
		out.write(v >> 8);
		out.write(v);
	}

	public int writeHeader(OutputStream out, WOWZHeader h) throws IOException
	{
		// Flags come from the booleans, so the header size returned matches the timecode written.
		h.updateFlags();
		out.write(h.flags);
		out.write(h.cid >> 8);
		out.write(h.cid);
		out.write(h.type);
		writeInt(out, h.src);
		writeInt(out, h.size);
		if (h.isTimecodeAbs)
		{
			writeInt(out, (int)(h.timecode >> 32));
			writeInt(out, (int)h.timecode);
		}
		else
			writeInt(out, (int)h.timecode);
		return getHeaderSize(h.flags);
	}

	/**
	 * Only a negative size closes the connection; the body is not looked at here.
	 */
	public WOWZProtocolMsgResponse handleMessage(WOWZHeader header, byte[] buf, int offset, int len)
	{
		WOWZProtocolMsgResponse resp = new WOWZProtocolMsgResponse();
		if (header.size < 0)
		{
			resp.action = WOWZProtocolMsgResponse.ACTION_CLOSE;
			resp.description = "bad message size: " + header.size;
		}
		return resp;
	}

	// protocol messages: type 1 start, 2 stop
	public WOWZProtocolMsgResponse handleProtocolMessage(WOWZHeader header, byte[] buf, int offset, int len)
	{
		WOWZProtocolMsgResponse resp = new WOWZProtocolMsgResponse();
		// Any other protocol type closes the connection.
		if (header.type == 1)
			started = true;
		else if (header.type == 2)
			started = false;
		else
		{
			resp.action = WOWZProtocolMsgResponse.ACTION_CLOSE;
			resp.description = "unknown protocol message: " + header.type;
		}
		return resp;
	}

	public boolean isStarted()
	{
		return started;
	}

	// raw bytes as one framed message
	public int wrapWrite(OutputStream out, byte[] buf, int offset, int len) throws IOException
	{
		// Plain data message: flags, cid, type, src and timecode all 0, so a 16 byte header.
		WOWZHeader h = new WOWZHeader();
		h.size = len;
		int written = writeHeader(out, h);
		out.write(buf, offset, len);
		return written + len;
	}

	private int sendProtocol(OutputStream out, int type) throws IOException
	{
		WOWZHeader h = new WOWZHeader();
		h.isProtocol = true;
		h.type = type;
		// Protocol messages carry no body; size stays 0.
		return writeHeader(out, h);
	}

	public int sendStart(OutputStream out) throws IOException
	{
		return sendProtocol(out, 1);
	}

	public int sendStop(OutputStream out) throws IOException
	{
		return sendProtocol(out, 2);
	}
}
