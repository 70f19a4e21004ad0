package com.lanteza.wms.transcoder.model;

// An encoded frame handed back by the transcoding engine.
public class TranscoderPacket
{
	public byte[] buffer = null;
	/**
	 * This is a long, like the other native values, so cast it before indexing buffer.
	 */
	public long len = 0;
	public long timecode = 0;
	public long timecodeOffset = 0;
	public int frameType = 0;
}
