package com.lanteza.wms.media.mp3.model.idtags;

// one entry of a synchronized text frame: time stamp and text
public class ID3V2FrameSynchronizedTextDescriptor
{
	/**
	 * Immutable after construction. The timecode is kept exactly as passed, with no unit
	 * conversion.
	 */
	private long timecode = 0;
	private String value = null;

	public ID3V2FrameSynchronizedTextDescriptor(long timecode, String value)
	{
		this.timecode = timecode;
		this.value = value;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public String getValue()
	{
		return value;
	}
}
