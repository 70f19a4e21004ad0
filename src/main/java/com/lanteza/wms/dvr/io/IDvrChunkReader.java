package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * Reads the bytes of one stored chunk from a DVR file system.
 */
public interface IDvrChunkReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fs, String filePath);
	public String getMediaName();
	public void open() throws IOException;
	public void close() throws IOException;
	public long length();
	public int read(byte[] buffer, int offset, int len) throws IOException;
}
