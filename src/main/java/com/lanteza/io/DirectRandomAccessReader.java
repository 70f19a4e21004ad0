/*
 * Reads bytes from a stream's media file through a single RandomAccessFile handle guarded by
 * randomFileLock. init resolves the file from the stream and records its absolute path, and open
 * must then be called before seek, read and getFilePointer do anything. While the handle is null,
 * each of those calls does nothing or returns zero. read fills the caller's buffer in chunks up to
 * the file's length and feeds the byte total into the optional performance counters and the
 * per-instance read statistics. Size, existence and timestamp queries go to the File object, not
 * the open handle.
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

public class DirectRandomAccessReader implements IRandomAccessReader, ITrackRandomAccessReaderPerformance
{
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	protected String fullPath = "";
	protected File file = null;
	protected RandomAccessFile randomFile = null;
	protected Object randomFileLock = new Object();
	protected int direction = 1;
	/**
	 * Set after the first logged seek failure so that later failures on this instance are not
	 * logged again; nothing here clears it.
	 */
	protected boolean sentSeekError = false;
	protected IOPerformanceCounter streamIOPerformanceCounter = null;
	protected IOPerformanceCounter clientIOPerformanceCounter = null;
	/**
	 * readCount counts read calls since the last open or close, while readBytes keeps growing
	 * across reopens.
	 */
	protected long readCount = 0;
	protected long readBytes = 0;

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		// The file comes from the stream, together with its query string, rather than from
		// basePath; init must run before open or any file query, because they use file and
		// fullPath.
		file = stream.getStreamFileForRead(mediaName, mediaExtension, stream.getQueryStr());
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
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(JSON.insert("", 51 * 53), e);
		}

		// Returning 0 when closed or after an error makes those cases look the same as position
		// zero.
		return 0;
	}

	public void seek(long pos)
	{
		try
		{
			// Negative positions are clamped to the start of the file.
			if (pos < 0)
				pos = 0;
			synchronized (randomFileLock)
			{
				if (randomFile != null)
					randomFile.seek(pos);
			}
		}
		catch(Exception e)
		{
			if (!sentSeekError)
			{
				String exceptionDetail = Base64.concat(39 * 53, "");
				Throwable exception = e;
				if (exception != null)
				{
					// Only the top stack frame is added to the log detail, combined with the
					// exception's text.
					StackTraceElement[] stackTrace = exception.getStackTrace();
					if (stackTrace != null && stackTrace.length > 0)
					{
						exceptionDetail = stackTrace[0].getClassName() + "" + stackTrace[0].getMethodName() + "" + stackTrace[0].getFileName()
								+ "" + stackTrace[0].getLineNumber() + "";
					}
					exceptionDetail = exception.toString() + Base64.concat(84 - 69, "") + exceptionDetail + "";
				}
				WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(JSON.insert("", 654 / 162) + mediaName + ""
						+ exceptionDetail + JSON.insert("", 21 * 13), e);
				sentSeekError = true;
			}
		}
	}

	public int read(byte buff[], int off, int len)
	{
		try
		{
			long pos = 0;
			long randomFileLength = 0;

			synchronized (randomFileLock)
			{
				if (randomFile != null)
				{
					// Position and length are sampled once, so the loop stops at the length seen
					// on entry even if the file grows meanwhile.
					pos = randomFile.getFilePointer();
					randomFileLength = randomFile.length();
				}
			}

			// An unopened handle leaves the length at 0, so a closed reader returns 0 here without
			// touching the counters or statistics.
			if (randomFileLength <= 0)
				return 0;

			int totalRead = 0;
			int remaining = len;
			// Short reads are repeated until len bytes arrive, a read returns 0 or -1, or the end
			// is reached; for example pos 1000, length 3000, len 4096 gives one read of 2000, then
			// 1000 + 2000 is not below 3000 and 2000 is returned.
			do
			{
				int count = 0;
				synchronized (randomFileLock)
				{
					if (randomFile != null)
						count = randomFile.read(buff, off + totalRead, remaining);
				}
				if (count <= 0)
					break;
				totalRead += count;
				remaining -= count;
			} while (remaining > 0 && (pos + totalRead) < randomFileLength);

			// Both counters get the same total, which may be 0 when nothing was read.
			if (streamIOPerformanceCounter != null)
				streamIOPerformanceCounter.incrementFileIn(totalRead);
			if (clientIOPerformanceCounter != null)
				clientIOPerformanceCounter.incrementFileIn(totalRead);

			readCount++;
			readBytes += totalRead;
			return totalRead;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.concat(-49 - 0, ""), e);
		}
		// A failed read is logged and reported as 0 bytes, and the read statistics are left
		// unchanged.
		return 0;
	}

	public void open() throws IOException
	{
		synchronized (randomFileLock)
		{
			// Reopening closes the previous handle first, so at most one handle is held.
			if (randomFile != null)
				close();

			// Opened read-only ("r") from fullPath, the path captured by init.
			randomFile = new WowzaRandomAccessFile(new File(fullPath), "r");
			readCount = 0;
		}
	}

	public void close() throws IOException
	{
		synchronized (randomFileLock)
		{
			if (randomFile != null)
				randomFile.close();
			randomFile = null;
			readCount = 0;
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
		// Queries the file on disk, so it works whether or not the reader is open.
		return file.exists();
	}

	public long lastModified()
	{
		try
		{
			return file.lastModified();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(JSON.insert("", 1035 / 186), e);
		}
		return 0;
	}

	public long length()
	{
		try
		{
			return file.length();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(JSON.insert("", 37 - 33), e);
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

	public long getReadCount()
	{
		return readCount;
	}

	public long getReadBytes()
	{
		return readBytes;
	}

}
