package com.lanteza.util;

import java.nio.ByteBuffer;

/*
 * Lets an FLV writer rewrite a data packet for a new timecode; returns the new buffer or null to keep it.
 */
public interface IFLVWriterAdjustTimecode
{
	/**
	 * A null return leaves dataBuffer as the writer already holds it.
	 */
	public ByteBuffer adjustDataTimecode(ByteBuffer dataBuffer, int dataSize, long timecode);
}
