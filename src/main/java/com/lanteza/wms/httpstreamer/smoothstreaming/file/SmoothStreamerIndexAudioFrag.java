package com.lanteza.wms.httpstreamer.smoothstreaming.file;

// A audio fragment of a file's Smooth Streaming index
public class SmoothStreamerIndexAudioFrag extends SmoothStreamerIndexBaseFrag
{
	/**
	 * Adds no fields. Only the type marks the fragment as audio, and the timecode and sample keep
	 * the base class meaning.
	 */
	public SmoothStreamerIndexAudioFrag(long timecode, long sample)
	{
		super(timecode, sample);
	}
}
