package com.lanteza.wms.httpstreamer.smoothstreaming.file;

// A video fragment of a file's Smooth Streaming index
public class SmoothStreamerIndexVideoFrag extends SmoothStreamerIndexBaseFrag
{
	/**
	 * Adds no fields. Only the type marks the fragment as video, and the timecode and sample keep
	 * the base class meaning.
	 */
	public SmoothStreamerIndexVideoFrag(long timecode, long sample)
	{
		super(timecode, sample);
	}
}
