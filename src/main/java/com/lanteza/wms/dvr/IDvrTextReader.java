package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * Reads a text file, such as a chunk group's container manifest, from a DVR file system.
 */
public interface IDvrTextReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fs, String streamTextName);
	public boolean exists();
	public void open() throws IOException;
	public void close() throws IOException;
	public long length();
	/**
	 * The container parser treats any count other than length() as a failed read.
	 */
	public int read(char[] buffer, int offset, int len) throws IOException;
}
