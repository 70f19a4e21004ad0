package com.lanteza.util;

/*
 * An output buffer that can keep a reference to the caller's bytes instead of copying them.
 */
public interface IFasterByteArrayWriteReference
{
	/*
	 * Appends buf[off..off+len); with isReference the buffer may be kept (the caller must not change it later).
	 */
	public void write(byte[] buf, int off, int len, boolean isReference);
}
