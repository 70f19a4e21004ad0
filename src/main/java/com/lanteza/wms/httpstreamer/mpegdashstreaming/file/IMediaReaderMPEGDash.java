package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;

/**
 * Reads a file for MPEG-DASH: indexFile splits it into segments and fillChunk builds one segment.
 */
public interface IMediaReaderMPEGDash
{
	public void fillChunk(HTTPStreamerMPEGDashIndexItem mpegDashIndexItem, IHTTPStreamerMPEGDashIndexItem indexItem, MPEGDashDashChunk chunk);
	public void indexFile(HTTPStreamerMPEGDashIndexItem item);
	public void close();
}
