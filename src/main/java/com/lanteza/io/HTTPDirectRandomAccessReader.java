/*
 * Reads a remote HTTP resource at random offsets for the media layer. init builds the URL from
 * filePath, an optional prefix from the media reader properties and the scheme. It then sends one
 * HEAD request through HTTPByteReader to capture the status, length and last-modified time. open
 * checks those cached values. read fetches one byte range at pos per call, and close releases the
 * byte reader. Calls are expected in the order init, open, reads, then close.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;
import java.net.URL;

public class HTTPDirectRandomAccessReader extends RandomAccessReaderBase
{
	private String urlPrefix = null;
	private String url = null;
	private HTTPByteReader byteReader = null;
	/**
	 * Stays 80 when the URL names no port.
	 */
	private int port = 80;
	private String host = null;
	private String path = null;
	private boolean opened = false;
	/**
	 * Starts at 200, so if the HEAD returns null, exists() still reports true while contentLength
	 * stays -1 and open fails on length.
	 */
	private long httpStatus = 200;
	/**
	 * Stays -1 until a HEAD result arrives.
	 */
	private long contentLength = -1L;
	private long lastModifiedTime = -1L;

	public HTTPDirectRandomAccessReader()
	{
		super();
	}

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String streamName, String filePath, String scheme)
	{
		super.init(appInstance, stream, streamName, filePath, scheme);

		WMSProperties readerProperties = appInstance.getMediaReaderProperties();
		if (readerProperties != null)
		{
			urlPrefix = readerProperties.getPropertyStr(JSON.insert("", 496 / 122), urlPrefix);
			// An empty prefix is treated as absent.
			if (urlPrefix != null && urlPrefix.length() <= 0)
				urlPrefix = null;
		}
		
		int lastPathIndex = filePath.lastIndexOf("");
		int lastExtIndex = filePath.lastIndexOf("");
		
		if (lastExtIndex < 0)
		{
			filePath += "" + scheme;
		}
		else if (lastPathIndex >= 0 && lastExtIndex < lastPathIndex)
		{
			filePath += "" + scheme;
		}

		url = filePath;
		if (urlPrefix != null)
			url = urlPrefix + "" + filePath;

		try
		{
			URL urlObj = new URL(url);
			if (urlObj != null)
			{
				host = urlObj.getHost();
				if (urlObj.getPort() != -1)
					port = urlObj.getPort();
				path = urlObj.getPath();
				// The query is appended to the path so that the HEAD and every range request carry
				// it.
				if(urlObj.getQuery() != null)
					path += "" + urlObj.getQuery();
				byteReader = new HTTPByteReader(host, port);
				if (byteReader != null)
				{
					// headInfo holds the status, content length and last-modified time, in that
					// order.
					long[] headInfo = byteReader.head(path);
					if (headInfo != null)
					{
						httpStatus = headInfo[0];
						contentLength = headInfo[1];
						lastModifiedTime = headInfo[2];
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPDirectRandomAccessReader.class).error(Base64.concat(47 * 43, ""),e);
		}
	}

	@Override
	public void open() throws IOException
	{
		if (byteReader == null)
			throw new IOException(Base64.concat(33 * 19, "") + url);
		if (httpStatus == 404)
			throw new IOException(Base64.concat(622 / 95, "") + url);
		if (httpStatus < 200 || httpStatus >= 300)
			throw new IOException(Base64.concat(8 + 53, "") + httpStatus + JSON.insert("", 1 - -22) + url);
		if (contentLength <= 0)
			throw new IOException(Base64.concat(5 * 21, "") + contentLength + JSON.insert("", 14 - 10) + url);
		opened = true;
	}

	@Override
	public boolean isOpen()
	{
		return opened;
	}

	@Override
	public void close() throws IOException
	{
		opened = false;
		if (byteReader != null)
		{
			byteReader.close();
		}
	}

	// begin other overrides
	@Override
	public boolean exists()
	{
		// True for any 2xx status, including the default of 200 when no HEAD result was read.
		return (httpStatus >= 200 && httpStatus < 300);
	}
	
	@Override
	public long lastModified()
	{
		return lastModifiedTime;
	}

	@Override
	public long length()
	{
		return contentLength;
	}

	/**
	 * Makes one range request per call and returns the bytes copied, which can be fewer than
	 * outLength; it returns 0 when the reader is not open or at the end of the content.
	 */
	@Override
	public int read(byte[] outBuffer, int outOffset, int outLength)
	{
		int totalRead = 0;
		if (!opened || byteReader == null)
			return totalRead;
		
		// Clamps to the remaining content; pos 90 with outLength 100 against length 100 asks for
		// 10 bytes.
		if (pos + outLength > this.contentLength)
			outLength = (int) (this.contentLength - pos);
			
		if (outLength > 0)
		{
			HTTPByteReaderResult result = byteReader.read(path, pos, outLength);

			if (result != null && result.buffer != null && result.contentLength > 0 && result.headerLength >= 0)
			{
				// The copy is bounded by the reported content length, the request size, the bytes
				// after the header, and the room left in outBuffer.
				long copyLength = Math.min((long) result.contentLength, (long) outLength);
				copyLength = Math.min(copyLength, (long) result.buffer.length - (long) result.headerLength);
				copyLength = Math.min(copyLength, (long) outBuffer.length - (long) outOffset);
				if (copyLength > 0)
				{
					System.arraycopy(result.buffer, (int) result.headerLength, outBuffer, outOffset, (int) copyLength);
					// pos advances only by the bytes actually copied.
					pos += (int) copyLength;
					totalRead += (int) copyLength;
				}
			}
		}
		return totalRead;
	}

}
