package com.lanteza.util;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.IRTMPEncrypt;

/*
 * The in-memory response buffer: a ByteArrayOutputStream that also carries the connection's protocol and
 * session, writes at a position, and encrypts its content in place.
 */
public class IFasterByteArrayOutputStream extends ByteArrayOutputStream implements IFasterByteArrayWriteReference
{
	private int protocol = 0;
	private WOWZSession wowzSession = null;

	public IFasterByteArrayOutputStream()
	{
		super();
	}

	public IFasterByteArrayOutputStream(int size)
	{
		super(size);
	}

	public void write(byte[] buf)
	{
		write(buf, 0, buf.length);
	}

	/**
	 * ByteArrayOutputStream.write copies, so the caller may reuse buf whatever isReference says.
	 */
	public void write(byte[] buf, int off, int len, boolean isReference)
	{
		write(buf, off, len);
	}

	/*
	 * Writes len bytes of buf (from off) at position outOffset of this buffer; returns the bytes written.
	 */
	public synchronized int write(byte[] buf, int off, int len, int outOffset, int writeArg1, int writeArg2)
	{
		// Grows to at least end, or double the old capacity when that is larger, so repeated
		// writes near the end stay cheap.
		int end = outOffset + len;
		if (end > this.buf.length)
			this.buf = Arrays.copyOf(this.buf, Math.max(end, this.buf.length * 2));
		System.arraycopy(buf, off, this.buf, outOffset, len);
		// count only moves forward. With count 10, writing 3 bytes at 4 keeps count 10, and
		// writing 3 bytes at 12 makes it 15 with bytes 10 and 11 left as they were.
		if (end > count)
			count = end;
		return len;
	}

	/*
	 * Encrypts the buffered bytes in place (all but the first when skipFirstByte is true).
	 */
	public synchronized void encrypt(IRTMPEncrypt encrypt, boolean skipFirstByte)
	{
		// Changes the buffered bytes themselves, so a second call encrypts them again.
		int start = skipFirstByte ? 1 : 0;
		// An empty buffer, or one holding only the skipped first byte, is left alone.
		if (count > start)
			encrypt.encrypt(buf, start, count - start);
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public WOWZSession getWOWZSession()
	{
		return wowzSession;
	}

	public void setWOWZSession(WOWZSession wowzSession)
	{
		this.wowzSession = wowzSession;
	}

	/*
	 * The protocol that out carries, 0 when out is not such a buffer.
	 */
	public static int getProtocol(Object out)
	{
		// These helpers take any stream, so other streams read as protocol 0 or a null session,
		// and setting on them does nothing.
		return out instanceof IFasterByteArrayOutputStream ? ((IFasterByteArrayOutputStream)out).getProtocol() : 0;
	}

	public static void setProtocol(Object out, int protocol)
	{
		if (out instanceof IFasterByteArrayOutputStream)
			((IFasterByteArrayOutputStream)out).setProtocol(protocol);
	}

	public static WOWZSession getWOWZSession(Object out)
	{
		return out instanceof IFasterByteArrayOutputStream ? ((IFasterByteArrayOutputStream)out).getWOWZSession() : null;
	}

	public static void setWOWZSession(Object out, WOWZSession session)
	{
		if (out instanceof IFasterByteArrayOutputStream)
			((IFasterByteArrayOutputStream)out).setWOWZSession(session);
	}
}
