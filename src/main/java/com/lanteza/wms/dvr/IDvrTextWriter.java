package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * Writes a text file into a DVR file system.
 */
public interface IDvrTextWriter
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fs, String fileName);
	public void setAppend(boolean append);
	public void open() throws IOException;
	public void close() throws IOException;
	public void write(String text) throws IOException;
}
