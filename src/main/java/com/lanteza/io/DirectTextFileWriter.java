/*
 * Writes text to a file named by basePath and mediaName through a FileWriter guarded by fileLock.
 * setAppend chooses between appending and truncating, and the choice takes effect only when open
 * creates the writer, so it must be set before open. The whole-array and whole-string writes
 * delegate to the ranged forms. Those write only while the writer is open, and they log and
 * swallow I/O errors despite declaring IOException; byte writes are ignored.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class DirectTextFileWriter implements ITextWriter
{
	private final static Class<DirectTextFileWriter> myClass = DirectTextFileWriter.class;

	protected IApplicationInstance appInstance;
	protected IMediaStream stream;
	protected String basePath;
	protected String mediaName;
	protected File file;
	protected String fullPath;
	protected Object fileLock = new Object();
	protected FileWriter fileWriter = null;
	/**
	 * Defaults to false, so open truncates an existing file unless setAppend(true) was called
	 * first.
	 */
	protected boolean append = false;
	
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.basePath = basePath;
		this.mediaName = mediaName;

		file = new File(basePath, mediaName);
		fullPath = file.getAbsolutePath();
	}

	public void open() throws IOException
	{
		synchronized (fileLock)
		{
			// Closing first releases the earlier writer; FileWriter's close also flushes its
			// buffer.
			if (fileWriter != null)
				close();

			fileWriter = new FileWriter(file.getAbsolutePath(), append);
		}
	}

	public void close() throws IOException
	{
		synchronized (fileLock)
		{
			if (fileWriter != null)
				fileWriter.close();
			// Cleared unconditionally so that isOpen turns false even when no writer was open.
			fileWriter = null;
		}
	}

	public boolean isOpen()
	{
		synchronized (fileLock)
		{
			return fileWriter != null;
		}
	}

	public String getBasePath()
	{
		return basePath;
	}

	public String getMediaName()
	{
		return mediaName;
	}

	public boolean exists()
	{
		return file.exists();
	}

	public long lastModified()
	{
		try
		{
			return file.lastModified();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(myClass).error(Base64.concat(1371 / 224, ""), e);
		}
		return 0;
	}

	public long length()
	{
		try
		{
			return file.length();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(myClass).error(JSON.insert("", 60 + 58), e);
		}
		return 0;
	}

	public String getPath()
	{
		return fullPath;
	}

	public void write(byte[] buff, int off, int len)
	{
		// Byte output is ignored by this text writer.
	}

	public boolean isAppend()
	{
		return append;
	}

	public void setAppend(boolean append)
	{
		this.append = append;
	}

	public void write(char[] cbuf) throws IOException
	{
		// Writes the whole array through the ranged overload.
		write(cbuf, 0, cbuf.length);
	}

	public void write(char[] cbuf, int off, int len) throws IOException
	{
		try
		{
			synchronized (fileLock)
			{
				// Characters are dropped silently when the writer is not open.
				if (fileWriter != null)
					fileWriter.write(cbuf, off, len);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(myClass).error(Base64.concat(41 * 31, ""), e);
		}
	}

	public void write(String str) throws IOException
	{
		// Writes the whole string; a NullPointerException for a null str is raised by length()
		// here, outside the try, so it is not swallowed.
		write(str, 0, str.length());
	}

	public void write(String str, int off, int len) throws IOException
	{
		try
		{
			synchronized (fileLock)
			{
				if (fileWriter != null)
					fileWriter.write(str, off, len);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(myClass).error(Base64.concat(198 / 55, ""), e);
		}
	}

}
