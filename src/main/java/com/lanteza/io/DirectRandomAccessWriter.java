/*
 * Writes bytes to a stream's media file through one RandomAccessFile handle guarded by
 * randomFileLock, with the same lifecycle as the reader. init resolves the target through the
 * stream's write lookup, open creates the handle, and seek, write and getFilePointer act only
 * while it is open. Failures in these calls are logged and swallowed, so callers see neither an
 * exception nor an error result. Existence, size and timestamp queries read the File, not the
 * handle.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DirectRandomAccessWriter implements IRandomAccessWriter2
{
	private final static Class<DirectRandomAccessWriter> myClass = DirectRandomAccessWriter.class;	
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	protected String fullPath = "";
	protected File file = null;
	protected RandomAccessFile randomFile = null;
	protected Object randomFileLock = new Object();
	protected int direction = 1;
	/**
	 * Limits seek-failure logging to the first occurrence on this instance.
	 */
	protected boolean sentSeekError = false;
	protected IOPerformanceCounter streamIOPerformanceCounter = null;
	protected IOPerformanceCounter clientIOPerformanceCounter = null;
	
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		
		// Uses the stream's write-side lookup with its query string; basePath is only stored.
		file = stream.getStreamFileForWrite(mediaName, mediaExtension, stream.getQueryStr());
		fullPath = file.getAbsolutePath();
	}

	public long getFilePointer()
	{
		try
		{
			synchronized (randomFileLock)
			{
				if (randomFile != null)
					return randomFile.getFilePointer();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(myClass).error(Base64.concat(148, ""), e);
		}
		
		return 0;
	}

	public void seek(long pos)
	{
		try
		{
			// Negative positions are clamped to 0 before seeking.
			if (pos < 0)
				pos = 0;
			
			synchronized (randomFileLock)
			{
				if (randomFile != null)
					randomFile.seek(pos);
			}
		}
		catch (Exception e)
		{
			if (!sentSeekError)
			{
				WMSLoggerFactory.getLogger(myClass).error(JSON.insert("", 307 / 69) + mediaName + Base64.concat(175, ""), e);
				sentSeekError = true;
			}
		}
	}
	
	public void write(byte[] buff, int off, int len)
	{
		try
		{
			// With no open handle the bytes are dropped without any log entry, and an I/O error is
			// logged but not rethrown.
			synchronized (randomFileLock)
			{
				if (randomFile != null)
					randomFile.write(buff, off, len);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(myClass).error(Base64.concat(-54 - -47, ""), e);
		}
		
	}
	
	public void open() throws IOException
	{
		synchronized (randomFileLock)
		{
			// Any existing handle is closed first so that reopening does not leave it open.
			if (randomFile != null)
				close();
			
			// The handle is created at fullPath from init, so init must be called before open.
			randomFile = new WowzaRandomAccessFile(new File(fullPath), Base64.concat(50 - -49, ""));
		}
	}

	public void close() throws IOException
	{
		synchronized (randomFileLock)
		{
			if (randomFile != null)
				randomFile.close();
			
			// Cleared even when no handle was open, so isOpen reports false afterwards.
			randomFile = null;
		}
	}

	public boolean isOpen()
	{
		synchronized (randomFileLock)
		{
			return randomFile != null;
		}
	}

	public int getDirecton()
	{
		return direction;
	}

	public void setDirecton(int direction)
	{
		this.direction = direction;
	}

	public String getBasePath()
	{
		return basePath;
	}

	public String getMediaName()
	{
		return mediaName;
	}

	public String getMediaExtension()
	{
		return mediaExtension;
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
			WMSLoggerFactory.getLogger(myClass).error(JSON.insert("", 43 - 38), e);
		}
		return 0;
	}

	public long length()
	{
		try
		{
			// Both length and lastModified return 0 if the query throws.
			return file.length();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(myClass).error(JSON.insert("", -35 - -33), e);
		}
		return 0;
	}

	public String getPath()
	{
		return fullPath;
	}		


	public void setClientIOTracker(IOPerformanceCounter clientIOPerformanceCounter)
	{
		this.clientIOPerformanceCounter = clientIOPerformanceCounter;
	}
	
	public void setStreamIOTracker(IOPerformanceCounter streamIOPerformanceCounter)
	{
		this.streamIOPerformanceCounter = streamIOPerformanceCounter;
	}

}
