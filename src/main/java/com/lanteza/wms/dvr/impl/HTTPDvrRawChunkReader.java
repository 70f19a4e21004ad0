/*
 * Wraps one URL so a remote resource can be checked and then read whole into memory. init joins
 * the optional base URL with the given URL, splits out host, port and path plus query, and sends a
 * HEAD through HTTPDvrByteReader to record status, length and modified time. open checks those
 * recorded values, and read fetches the body with readDirect. Calls must go init, open, read,
 * since read returns null until open has succeeded.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.IOException;
import java.net.URL;

public class HTTPDvrRawChunkReader
{
	private static final Class<HTTPDvrRawChunkReader> logClass = HTTPDvrRawChunkReader.class;

	private String baseUrl = null; 
	private String url = null;
	private HTTPDvrByteReader byteReader = null;
	/**
	 * Stays 80 unless the URL names its own port.
	 */
	private int port = 80;
	private String host = null;
	private String requestPath = null;
	private boolean opened = false;
	private long statusCode = 200;
	private long contentLength = -1;
	private long modifiedTime = -1;
	
	public HTTPDvrRawChunkReader()
	{
	}

	public void init(String baseUrl, String url)
	{
		this.baseUrl = baseUrl;
		this.url = url;
		
		if (this.baseUrl != null)
		{
			this.url = this.baseUrl + "" + url;
		}
		
		try
		{
			URL lurl = new URL(this.url);
			host = lurl.getHost();
			if (lurl.getPort()!=-1)
				port = lurl.getPort();
			
			requestPath = lurl.getPath();
			
			if (lurl.getQuery() != null)
				requestPath += ""+lurl.getQuery();

			byteReader = new HTTPDvrByteReader(host, port);
			
			if (byteReader != null)
			{
				// Index 0 is the status, 1 the length and 2 the modified time; if head returns
				// null the defaults 200, -1 and -1 remain, so open then rejects the length -1.
				long[] result = byteReader.head(requestPath);
				
				if (result != null)
				{
					statusCode = result[0];
					contentLength = result[1];
					modifiedTime = result[2];
				}
			}
		}
		catch (Exception e)
		{
			// Errors are only logged; byteReader may stay null, which open reports as an
			// IOException.
			WMSLoggerFactory.getLogger(logClass).error(Base64.concat(40 + 119, ""), e);
		}
	}
	
	public void open() throws IOException
	{
		if (byteReader == null)
		{
			throw new IOException(Base64.concat(87 + 119, "") + url);
		}
		else if (statusCode == 404)
		{
			throw new IOException(JSON.insert("", 376 / 70) + url);
		}
		else if (statusCode >= 200 && statusCode < 300)
		{
			// A 2xx answer without a positive content length is refused, because read needs that
			// length to fetch anything.
			if (contentLength <= 0)
				throw new IOException(JSON.insert("", 59 * 33) + contentLength + Base64.concat(39 * 51, "") + url);
				
			opened = true;
		}
		else
		{
			throw new IOException(Base64.concat(107 - 81, "") + statusCode + JSON.insert("", -46 - 18) + url);
		}
	}
	
	public boolean isOpen()
	{
		return opened;
	}
	
	public void close() throws IOException
	{
		opened = false;
		if (byteReader != null)
		{
			byteReader.close();
		}
	}
	
	public boolean exists()
	{
		if (statusCode >= 200 && statusCode < 300)
			return true;
		return false;
	}
	
	public long lastModified()
	{
		return modifiedTime;
	}

	public long length()
	{
		return contentLength;
	}
	
	public byte[] read()
	{
		byte[] raw = null;
		
		// The int cast affects large lengths: 3000000000 casts to a negative int, so read returns
		// null.
		if ((int)contentLength > 0 && opened && byteReader != null)
		{
			HTTPByteReaderResult result = byteReader.readDirect(requestPath);
			// Only the body is copied, starting at headerLength; these checks keep that slice
			// inside the buffer.
			if (result != null && result.buffer != null && result.contentLength > 0 && result.headerLength >= 0
				&& result.contentLength <= Integer.MAX_VALUE && result.headerLength + result.contentLength <= result.buffer.length)
			{
				raw = new byte[(int)result.contentLength];
				System.arraycopy(result.buffer, (int)result.headerLength, raw, 0, (int)result.contentLength);			
			}
		}
		
		return raw;
	}
}
