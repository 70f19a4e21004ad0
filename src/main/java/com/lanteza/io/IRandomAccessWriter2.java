package com.lanteza.io;

import java.io.IOException;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

/*
 * Random access writing of a media file.
 */
public interface IRandomAccessWriter2
{
	/**
	 * This is the same setup as IRandomAccessReader.init.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension);

	public void open() throws IOException;

	public void close() throws IOException;

	public boolean isOpen();

	public long getFilePointer();

	public void seek(long pos);

	/**
	 * Returns nothing and throws no checked exception, so a write cannot report a failure through
	 * this call.
	 */
	public void write(byte[] buf, int off, int len);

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
