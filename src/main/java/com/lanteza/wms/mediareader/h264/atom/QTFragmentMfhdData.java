package com.lanteza.wms.mediareader.h264.atom;

// track fragment header values of one track in one movie fragment
public class QTFragmentMfhdData
{
	public int trakId = 0;
	/**
	 * Stays -1 when the track fragment header gives no base offset. Run offsets are then counted
	 * from the fragment box start.
	 */
	public long base_data_offset = -1;
	/**
	 * Sample descriptions are numbered from 1.
	 */
	public int sample_description_index = 1;
	public int default_sample_duration = 0;
	public int default_sample_size = 0;
	public int default_sample_flags = 0;
	// first sample (track wide) of this fragment, samples of this fragment's runs so far
	public int startSampleOffset = 0;
	public int trunSampleOffset = 0;
	// data offset unknown until the media data box position is known
	public boolean doFileoffset = false;

	public QTFragmentMfhdData(int trakId)
	{
		this.trakId = trakId;
	}
}
