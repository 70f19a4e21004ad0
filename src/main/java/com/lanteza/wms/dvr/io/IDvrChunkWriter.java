package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * Writes the bytes of one chunk into a DVR file system.
 */
public interface IDvrChunkWriter
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fs, String filePath);
	public void open() throws IOException;
	public void close() throws IOException;
	public void write(byte[] buffer, int offset, int len) throws IOException;
}
