package com.lanteza.util;

import java.io.IOException;
import java.io.OutputStream;

import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.IRTMPEncrypt;

/*
 * An in-memory output buffer for responses, which also carries the connection's protocol and session.
 */
public interface IFasterByteArrayOutputStream
{
	public void write(int b) throws IOException;

	public void write(byte[] buf) throws IOException;

	public void write(byte[] buf, int off, int len) throws IOException;

	/*
	 * Writes len bytes of buf (from off) at position outOffset of this buffer; returns the bytes written.
	 */
	public int write(byte[] buf, int off, int len, int outOffset, int writeArg1, int writeArg2);

	public int size();

	public byte[] toByteArray();

	public void reset();

	public void writeTo(OutputStream out) throws IOException;

	/*
	 * Encrypts the buffered bytes in place (all but the first when skipFirstByte is true).
	 */
	public void encrypt(IRTMPEncrypt encrypt, boolean skipFirstByte);

	public int getProtocol();

	public void setProtocol(int protocol);

	public WOWZSession getWOWZSession();

	public void setWOWZSession(WOWZSession session);

	/*
	 * The protocol that out carries, 0 when out is not such a buffer.
	 */
	public static int getProtocol(Object out)
	{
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
