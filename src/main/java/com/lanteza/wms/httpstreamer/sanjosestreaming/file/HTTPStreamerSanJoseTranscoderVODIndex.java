package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerTranscoderVODIndex;

// The transcoder VOD renditions of an HDS session
public class HTTPStreamerSanJoseTranscoderVODIndex implements IHTTPStreamerTranscoderVODIndex
{
	/**
	 * Largest rendition dimensions, 0 until set.
	 */
	public int maxWidth = 0;
	public int maxHeight = 0;
}
