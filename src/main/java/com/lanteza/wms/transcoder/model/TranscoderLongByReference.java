package com.lanteza.wms.transcoder.model;

// A long that the transcoding engine fills in.
public class TranscoderLongByReference
{
	/**
	 * Read after the engine call; stays 0 if the engine never writes it.
	 */
	public long value = 0;
}
