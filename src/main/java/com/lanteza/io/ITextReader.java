package com.lanteza.io;

import java.io.IOException;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

/*
 * Reading a text file as characters.
 */
public interface ITextReader
{
	/**
	 * Unlike IRandomAccessReader.init, this takes no media extension.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName);

	public void open() throws IOException;

	public int read(char[] cbuf, int offset, int length) throws IOException;

	public boolean ready() throws IOException;

	public void close() throws IOException;

	public boolean isOpen();

	public String getBasePath();

	public String getMediaName();

	public String getPath();

	public boolean exists();

	public long lastModified();

	public long length();
}
