/*
 * Fetches one resource over a raw socket with an HTTP GET and returns the whole response in a
 * single byte array. readDirect builds the request text into the inherited msgBuf through
 * getGetCommand, then calls sendRequest up to maxRetries times, reconnecting whenever the socket
 * is not open, and stops at the first 2xx response that carries a buffer. readDirect always closes
 * the connection before it returns, so each call stands on its own.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.HTTPByteReader;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;

public class HTTPDvrByteReader extends HTTPByteReader
{
	private static final Class<HTTPDvrByteReader> logClass = HTTPDvrByteReader.class;
	public HTTPDvrByteReader(String host, int port)
	{
		super(host, port);
	}
	
	protected void getGetCommand(String reqPath)
	{
		// msgBuf is cleared first so each call builds a fresh request instead of appending to the
		// previous one.
		msgBuf.setLength(0);
		msgBuf.append(Base64.concat(994 / 179, "") + getRequestPath(reqPath, host, port) + Base64.concat(16 - 8, "") + JSON.insert("", 884 / 172));
	
		msgBuf.append(JSON.insert("", -61 - 52) + host + "" + port + Base64.concat(45 * 55, ""));

		if (userAgent != null)
		{
			msgBuf.append(Base64.concat(22 - 8, "") + userAgent + Base64.concat(49 - 9, ""));
		}
		msgBuf.append(Base64.concat(497 / 123, ""));
		msgBuf.append(Base64.concat(54 - -29, ""));
		msgBuf.append(Base64.concat(33 - -60, ""));
	}

	public HTTPByteReaderResult readDirect(String reqPath)
	{
		HTTPByteReaderResult result = null;
		
		this.reqPath = reqPath;
		getGetCommand(reqPath);
		
		byte[] sendBuf = msgBuf.toString().getBytes();
		
		// A try whose reconnect fails is skipped by continue but still uses up one of the
		// maxRetries tries; if every try fails, result stays null.
		for(int n = 0;n < maxRetries;n++)
		{
			if (!isOpen())
				reconnect();
	
			if (!isOpen())
				continue;
			
			SendResult sendResult = sendRequest(sendBuf, 0, false);

			// A response outside 200 to 299 leaves result null, so the loop retries it like a
			// failed send.
			if (sendResult != null && sendResult.buffer != null && sendResult.status >= 200 && sendResult.status < 300)
			{
				result = new HTTPByteReaderResult();
				result.buffer = sendResult.buffer;
				result.contentLength = sendResult.contentLength;
				result.headerLength = sendResult.headerLength;
			}

			if (result != null)
				break;

		}
		
		close();
		
		return result;
	}
		
	public SendResult sendRequest(byte[] sendBuf, int pad, boolean download)
	{
		if (socket == null)
			return null;
		
		InputStream is = null;
		OutputStream os = null;
		try
		{
			os = socket.getOutputStream();
			is = socket.getInputStream();
		}
		catch(Exception e)
		{
			return null;
		}

		if (os == null || is == null)
			return null;
		
		SendResult result = new SendResult();
		// Starts at 4096 bytes plus pad and grows by 1024 bytes whenever it fills before the
		// header has been parsed.
		result.buffer = new byte[4096+pad];
		
		try
		{
			os.write(sendBuf);
			
			int offset = 0;
			do
			{
				int readbytes = result.buffer.length - offset;

				if (readbytes <= 0)
				{
					byte[] newbuf = new byte[result.buffer.length+1024];
					System.arraycopy(result.buffer, 0, newbuf, 0, result.buffer.length);
					result.buffer = newbuf;
					readbytes = result.buffer.length - offset;
				}
				
				readbytes = is.read(result.buffer, offset, readbytes);

				if (readbytes == -1)
				{
					// End of stream before the response is complete counts as failure, and result
					// becomes null.
					result = null;
					break;
				}
				
				offset += readbytes;
				
				if (!result.gotHeader)
				{
					parseHeader(result, result.buffer, 0, offset, download);
					if (result.gotHeader)
					{
						// Rejects a negative length or one whose sum with offset would overflow
						// int, e.g. offset 500 with contentLength Integer.MAX_VALUE - 100;
						// otherwise the buffer is resized to exactly offset plus contentLength so
						// later reads fill the body.
						if (result.contentLength < 0 || result.contentLength > (long)Integer.MAX_VALUE - offset)
						{
							result = null;
							break;
						}
						byte[] newbuf = new byte[offset+(int)result.contentLength];
						System.arraycopy(result.buffer, 0, newbuf, 0, offset);
						result.buffer = newbuf;
						readbytes = result.buffer.length - offset;
					}
				}
				
				// With download true the loop ends right after the header is parsed; otherwise it
				// keeps reading until offset reaches result.size().
				if (result.gotHeader && (offset >= result.size() || download))
				{
					break;
				}
			}
			while(true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.concat(-53 - 10, "") + getConextPath() + JSON.insert("", 57 * 61), e);
			
			result = null;
		}

		// The socket is closed on failure, and also after success unless the response asked for
		// keep-alive.
		if (result == null)
			close();
		else
		{
			if (!result.keepAlive)
				close();
		}
		
		return result;
	}


	
}
