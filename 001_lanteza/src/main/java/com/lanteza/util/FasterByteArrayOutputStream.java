package com.lanteza.util;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.IRTMPEncrypt;

/*
 * ByteArrayOutputStream with the response buffer extras (protocol, session, positioned write, in place encryption).
 */
public class FasterByteArrayOutputStream extends ByteArrayOutputStream implements IFasterByteArrayOutputStream, IFasterByteArrayWriteReference
{
	private int protocol = 0;
	private WOWZSession wowzSession = null;

	public FasterByteArrayOutputStream()
	{
		super();
	}

	public FasterByteArrayOutputStream(int size)
	{
		super(size);
	}

	public void write(byte[] buf)
	{
		write(buf, 0, buf.length);
	}

	public void write(byte[] buf, int off, int len, boolean isReference)
	{
		write(buf, off, len);
	}

	public synchronized int write(byte[] buf, int off, int len, int outOffset, int writeArg1, int writeArg2)
	{
		int end = outOffset + len;
		if (end > this.buf.length)
			this.buf = Arrays.copyOf(this.buf, Math.max(end, this.buf.length * 2));
		System.arraycopy(buf, off, this.buf, outOffset, len);
		if (end > count)
			count = end;
		return len;
	}

	public synchronized void encrypt(IRTMPEncrypt encrypt, boolean skipFirstByte)
	{
		int start = skipFirstByte ? 1 : 0;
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
}
