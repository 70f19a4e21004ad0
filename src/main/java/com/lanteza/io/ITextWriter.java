package com.lanteza.io;

import java.io.IOException;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

/*
 * Writing a text file.
 */
public interface ITextWriter
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName);

	public void open() throws IOException;

	public void close() throws IOException;

	public boolean isOpen();

	public String getBasePath();

	public String getMediaName();

	public String getPath();

	public boolean exists();

	public long lastModified();

	public long length();

	/**
	 * Writes raw bytes. Unlike the char and String writes, it declares no IOException.
	 */
	public void write(byte[] buff, int off, int len);

	public boolean isAppend();

	/**
	 * The append flag is kept by the writer. Callers read it back with isAppend.
	 */
	public void setAppend(boolean append);

	public void write(char[] cbuf) throws IOException;

	public void write(char[] cbuf, int off, int len) throws IOException;

	public void write(String str) throws IOException;

	public void write(String str, int off, int len) throws IOException;
}
