package com.lanteza.wms.transcoder.model;

// A log line handed up from the transcoding engine.
public class TranscoderLogStatement
{
	/**
	 * Public fields set directly by the engine; defaults are zero and null.
	 */
	public int level = 0;
	public int contextType = 0;
	public int contextIndex = 0;
	public String statement = null;
}
