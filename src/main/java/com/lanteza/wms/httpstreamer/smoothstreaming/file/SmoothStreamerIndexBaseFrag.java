package com.lanteza.wms.httpstreamer.smoothstreaming.file;

// One fragment of a file's Smooth Streaming index: start time (100ns units), end time (-1: open) and first sample
public class SmoothStreamerIndexBaseFrag
{
	public long timecode = 0;
	/**
	 * Stays -1 until the end is known, so code reading it must treat -1 as open-ended rather than
	 * as a time.
	 */
	public long endTimecode = -1;
	/**
	 * Index of the first sample in the fragment, set once by the constructor.
	 */
	public long sample = 0;

	/**
	 * The end time is not given here and remains -1 until it is set separately.
	 */
	public SmoothStreamerIndexBaseFrag(long timecode, long sample)
	{
		this.timecode = timecode;
		this.sample = sample;
	}
}
