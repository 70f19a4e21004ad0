/*
 * Reads characters from a text file named by basePath and mediaName, using a FileReader guarded by
 * fileLock. init only computes the path, and open creates the reader, closing any earlier one.
 * read returns 0 and ready returns false until the reader is open. Unlike the random access
 * classes, I/O errors from open, read and ready propagate to the caller.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class DirectTextFileReader implements ITextReader
{
	private final static Class<DirectTextFileReader> myClass = DirectTextFileReader.class;

	protected IApplicationInstance appInstance;
	protected IMediaStream stream;
	protected String basePath;
	protected String mediaName;
	protected File file;
	protected String fullPath;
	protected Object fileLock = new Object();
	protected FileReader fileReader = null;
	
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.basePath = basePath;
		this.mediaName = mediaName;

		// The path is joined directly from basePath and mediaName without consulting the stream.
		file = new File(basePath, mediaName);
		fullPath = file.getAbsolutePath();
	}

	public void open() throws IOException
	{
		synchronized (fileLock)
		{
			if (fileReader != null)
				close();

			// FileReader decodes with the platform default charset.
			fileReader = new FileReader(file);
		}
	}

	public int read(char[] cbuf, int offset, int length) throws IOException
	{
		synchronized (fileLock)
		{
			// A closed reader returns 0, not the -1 that FileReader gives at end of input, so a
			// closed reader and a zero-length read look alike.
			if (fileReader == null)
				return 0;
			return fileReader.read(cbuf, offset, length);
		}
	}

	public boolean ready() throws IOException
	{
		synchronized (fileLock)
		{
			if (fileReader == null)
				return false;
			return fileReader.ready();
		}
	}
	
	public void close() throws IOException
	{
		synchronized (fileLock)
		{
			if (fileReader != null)
				fileReader.close();
			fileReader = null;
		}
	}

	public boolean isOpen()
	{
		synchronized (fileLock)
		{
			return fileReader != null;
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
			WMSLoggerFactory.getLogger(myClass).error(Base64.concat(82 - 5, ""), e);
		}
		// Returns 0 if the query throws; File itself also yields 0 for a missing file.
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
			WMSLoggerFactory.getLogger(myClass).error(Base64.concat(10 - -59, ""), e);
		}
		return 0;
	}

	public String getPath()
	{
		return fullPath;
	}

}
