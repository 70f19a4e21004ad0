package com.lanteza.io;

import java.io.IOException;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

/*
 * Random access reading of a media file (local, HTTP, cache ...).
 */
public interface IRandomAccessReader
{
	/**
	 * These are the values used with setDirecton and getDirecton.
	 */
	public static final int DIRECTION_FORWARD = 1;
	public static final int DIRECTION_BACKWARD = -1;

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension);

	public void open() throws IOException;

	public void close() throws IOException;

	public boolean isOpen();

	public long getFilePointer();

	public void seek(long pos);

	/**
	 * Returns the count of bytes read. DirectRandomAccessReader returns 0, never -1, at end of
	 * file and on error.
	 */
	public int read(byte[] buf, int off, int len);

	public int getDirecton();

	public void setDirecton(int direction);

	public String getBasePath();

	public String getMediaName();

	public String getMediaExtension();

	public String getPath();

	public boolean exists();

	public long lastModified();

	public long length();
}
