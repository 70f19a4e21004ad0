package com.lanteza.wms.transcoder.model;

// A decoded frame in the decoder's buffer ring, and the encoder frame it is scaled into.
public class TranscoderDecodedFrame
{
	/**
	 * Both frame links start at -1 until set.
	 */
	public long decoderNextFrame = -1;
	public long encoderNextFrame = -1;
	public long timecode = 0;
	public long frameType = 0;
}
