package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerTranscoderVODIndex;

// The transcoder VOD renditions of a Smooth Streaming session
public class HTTPStreamerSmoothStreamerTranscoderVODIndex implements IHTTPStreamerTranscoderVODIndex
{
	/**
	 * All three values default to 0 until a caller sets them.
	 */
	public int maxWidth = 0;
	public int maxHeight = 0;
	public int audioBitrate = 0;
}
