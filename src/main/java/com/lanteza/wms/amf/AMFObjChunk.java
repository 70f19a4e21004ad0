package com.lanteza.wms.amf;

/*
 * One received chunk of a message body.
 */
public class AMFObjChunk
{
	/**
	 * The chunk's bytes are buffer[offset, offset + len). The constructor keeps the caller's array
	 * itself, so later writes to it show through here.
	 */
	public byte[] buffer = null;
	public int offset = 0;
	public int len = 0;

	public AMFObjChunk(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}
}
