package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

/**
 * Fragment number and time span of one index entry.
 */
public interface IHTTPStreamerSanJoseIndexItem
{
	public int getIndex();
	public void setIndex(int index);
	public long getStartTimecode();
	public void setStartTimecode(long startTimecode);
	public long getStopTimecode();
	public void setStopTimecode(long stopTimecode);
}
