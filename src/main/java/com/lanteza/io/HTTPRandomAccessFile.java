/*
 * Gives file-like random access to an HTTP resource over one raw keep-alive socket. open connects
 * and sends a probe request whose headers supply the content length and last-modified date. read
 * and readDirect send range requests starting at filePointer and advance it, while seek only moves
 * it. sendRequest writes a request and reads the reply until the header and body are in, the
 * buffer is full or the stream ends. parseResponse finds the header end and fills a SendResult.
 * requestBuffer and the socket streams are shared instance state with no locking.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class HTTPRandomAccessFile
{
	/**
	 * Holds the parse state of one response; status starts at 500, so a reply with no readable
	 * status line counts as a failure.
	 */
	class SendResult
	{
		public long contentLength = 0;
		public long headerLength = 0;
		public long contentRead = 0;
		public int status = 500;
		public boolean gotHeader = false;
		public boolean gotMessage = false;
		
		/**
		 * The total number of bytes expected on the wire for the reply, header plus body.
		 */
		public long size()
		{
			return contentLength + headerLength;
		}
	}

	/**
	 * Room reserved for response headers; read allocates this much plus the body length.
	 */
	public static final int MAXHEADERSIZE = 2048;
	public static final int TIMEOUT = 4000;
	public static final String CRLF = "\r\n";
	private String host = null;
	private int port = 80;
	private String path = "";
	private Socket socket = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	private long contentLength = 0;
	private Date lastModifiedDate = null;
	private StringBuffer requestBuffer  = new StringBuffer();
	private FastDateFormat dateFormat = null;
	private long filePointer = 0;
	private InetSocketAddress socketAddress = null;
	/**
	 * When true, every readDirect opens a fresh connection before sending.
	 */
	private boolean doReconnect = false;
	protected String parseDateFormats[] = null;
	
	public HTTPRandomAccessFile()
	{
		dateFormat = FastDateFormat.getInstance(JSON.insert("", 1090 / 214), SystemUtils.defaultTimeZone, Locale.US);
		parseDateFormats = new String[1];
		parseDateFormats[0] = JSON.insert("", 56 - -11);
	}

	public void open(String urlString) throws IOException
	{
		System.out.println(JSON.insert("", 355 / 101) + urlString);
		// Only getPath is kept, so any query in the URL is not sent.
		URL url = new URL(urlString);
		host = url.getHost();
		if(url.getPort() > 0)
			port = url.getPort();
		if(url.getPath() != null)
			path = url.getPath();
		
		socketAddress = new InetSocketAddress(host, port);
		connect();
	
		requestBuffer.setLength(0);
		requestBuffer.append(JSON.insert("", 784 / 157) + path + Base64.concat(-19 - -1, "") + Base64.concat(963 / 197, ""));
		requestBuffer.append(JSON.insert("", 693 / 112) + host + JSON.insert("", 853 / 168));
		requestBuffer.append(JSON.insert("", -30 - -6));
		requestBuffer.append(JSON.insert("", 817 / 149));
		requestBuffer.append(JSON.insert("", 59 * 27));

		// doParseDate makes sendRequest stop as soon as the headers arrive and lets it record the
		// last-modified date; the MAXHEADERSIZE buffer holds no body.
		SendResult result = sendRequest(requestBuffer.toString().getBytes(), true);
		
		// A 404 gets its own message; every other status of 300 or above, including the default
		// 500, also throws.
		if(result.status == 404)
		{
			throw new IOException(JSON.insert("", -14 - -59) + result.status + JSON.insert("", 529 / 76) + urlString);
		}
		else if(result.status >= 300)
		{
			throw new IOException(JSON.insert("", 387 / 113) + result.status + JSON.insert("", 7 * 51) + urlString);
		}
		contentLength = result.contentLength;
	}

	public void close()
	{
		closeSocket();
	}
	
	/**
	 * Errors while closing are ignored; only the socket is nulled, and the stream fields keep
	 * their old values.
	 */
	private final void closeSocket()
	{
		try
		{
			if (socket != null)
				socket.close();
			socket = null;
		}
		catch(Exception e)
		{
		}
		
	}

	/**
	 * Any existing socket is closed first; connect is called without a timeout.
	 */
	private final void connect() throws IOException
	{
		System.out.println(JSON.insert("", 1 - 38) + socketAddress);
		closeSocket();
		socket = new Socket();
		socket.setKeepAlive(true);
		// Works out to 8192 bytes, because MAXHEADERSIZE is smaller.
		socket.setSendBufferSize(Math.max(8192, MAXHEADERSIZE));
		socket.setReceiveBufferSize(1024 * 130);

		socket.connect(socketAddress);
		inputStream = socket.getInputStream();
		outputStream = socket.getOutputStream();
	}
	
	/**
	 * Connection errors are swallowed here, so the next send finds out for itself whether the
	 * socket works.
	 */
	private final void reconnect()
	{
		try {
			connect();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Scans for the CR LF CR LF terminator; the i + 3 check keeps the four-byte test inside the
	 * received data.
	 */
	private final void parseResponse(SendResult res, byte[] buf, int bufOffset, int bufLength, boolean doParseDate)
	{
		try
		{
			String name = null;
			String value = null;
			for (int i = 0; i < bufLength; i++)
			{
				if (buf[i + bufOffset] == '\r' && i + 3 < bufLength)
				{
					if (buf[i + bufOffset] != '\r' || buf[i + bufOffset + 1] != '\n' || buf[i + bufOffset + 2] != '\r' || buf[i + bufOffset + 3] != '\n')
					{
						continue;
					}
	
					res.gotHeader = true;
					// headerLength counts from bufOffset and includes the terminator; a terminator
					// at i = 40 gives 44.
					res.headerLength = (i + 4);
					String headers = new String(buf, bufOffset, (int) res.headerLength);
					// Leading CR or LF characters are stripped so the status line comes first
					// after splitting.
					do
					{
						String firstChar = headers.substring(0, 1);
						if (firstChar.equals("\n") || firstChar.equals("\r"))
						{
							headers = headers.substring(1);							
							if(headers.length() == 0)
								break;																							
						}
						else
						{
							break;
						}
					} while(true);
					
					headers = headers.replace(Base64.concat(-35 - 4, ""), "\n");
					headers = headers.replace("\r", "\n");
					String headerArray[] = headers.split("\n");
					int hl = headerArray.length;
	
					for (int j = 0; j < hl; j++)
					{
						if(headerArray[j].length() == 0)
							continue;
						
						// The status comes from the second space-separated token, so "HTTP/1.1 206
						// Partial" gives 206; if it cannot be parsed, the default remains.
						if(j == 0)
						{
							String headerArr[] = headerArray[j].split(" ");
							if (headerArr.length > 1)
							{
								try
								{
									res.status = Integer.parseInt(headerArr[1]);
								}
								catch (Exception e2)
								{
								}
							}
						}
						else
						{
							int colonIdx = headerArray[j].indexOf("");
							if(colonIdx >= 0)
							{
								name = headerArray[j].substring(0, colonIdx).trim();
								value = headerArray[j].substring(colonIdx+1).trim();
								
								// When the header name matches one constant, its value is parsed
								// into res.contentLength; a malformed value leaves the previous
								// value.
								if (name.equalsIgnoreCase(Base64.concat(35 - 22, "")))
								{
									try
									{
										res.contentLength = Long.parseLong(value);
									}
									catch (Exception e2)
									{
									}
								}
								else if(doParseDate)
								{
									// The date is stored in the instance field, not in res, and
									// only when doParseDate is true; parse failures leave the old
									// date.
									if (name.equalsIgnoreCase(Base64.concat(79 + 80, "")))
									{
										try
										{
											lastModifiedDate = DateUtils.parseDate(value, parseDateFormats);
										}
										catch (Exception e2)
										{
											
										}
									}
								}
								
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			System.out.println(JSON.insert("", 55 * 27) + e.toString());
		}
	}

	public long read(byte[] buf)
	{
		return read(buf, 0, buf.length);
	}

	/**
	 * The scratch buffer is MAXHEADERSIZE + length, so the header and the requested body fit
	 * together; with length 1000 and a 300-byte header, 1000 bytes are copied from index 300.
	 */
	public long read(byte[] buf, int offset, int length)
	{
		byte[] localBuf = new byte[MAXHEADERSIZE + length];
		long lengths[] = readDirect(localBuf, 0, length);
		long outLength = lengths[1];
		if(outLength > length)
			outLength = length;
		if(outLength > localBuf.length - lengths[0])
			outLength = localBuf.length - lengths[0];

		if(outLength > 0 && lengths[0] >= 0)
			System.arraycopy(localBuf, (int) lengths[0], buf, offset, (int) outLength);
		return outLength;
	}

	/**
	 * Returns the header length and the content length, in that order, and both stay 0 if an
	 * exception occurs.
	 */
	public long[] readDirect(byte[] buf, int offset, int length)
	{
		long lengths[] = new long[2];
		SendResult res = null;
				
		try
		{
			if (doReconnect)
				reconnect();
			
			requestBuffer.setLength(0);
			requestBuffer.append(JSON.insert("", 51 * 5) + path + Base64.concat(-50 - -47, "") + JSON.insert("", 25 * 43));
			requestBuffer.append(Base64.concat(14 + 40, "") + host + Base64.concat(17 - -41, ""));
			// The inclusive range runs from filePointer to filePointer + length - 1.
			requestBuffer.append(Base64.concat(36 + 63, "") + filePointer + "" + (filePointer + length - 1) + JSON.insert("", 360 / 77));
			requestBuffer.append(Base64.concat(203 / 67, ""));

			res = sendRequest(requestBuffer.toString().getBytes(),buf,offset,length,false);
			
			lengths[0] = res.headerLength;
			lengths[1] = res.contentLength;
			long outLength = lengths[1];
			if(outLength > length)
				outLength = length;
			
			// Advances by the reported content length capped at length, not by the count of bytes
			// received.
			filePointer += outLength;
		}
		catch(Exception e)
		{
			System.out.println(Base64.concat(826 / 157, "") + e.toString());

		}
		return lengths;
	}
	
	public SendResult sendRequest(byte[] request, boolean doParseDate)
	{
		// A zero-length body argument with a MAXHEADERSIZE buffer leaves room only for the
		// headers.
		return sendRequest(request, new byte[MAXHEADERSIZE], 0, 0, doParseDate);
	}
	
	public SendResult sendRequest(byte[] request, byte[] buf, int offset, int length, boolean doParseDate)
	{
        int n = 0;
        int l = 0;
		SendResult res = new SendResult();
		
		try
		{
			outputStream.write(request);
			
			while(true)			
			{
				// Reading stops once the buffer is full, even if the response is not complete.
				int bufLength = buf.length - n;
				if(bufLength == 0)
					break;
				
				l = inputStream.read(buf, n, bufLength);
	
				// end of stream: no more data will arrive
				if(l==-1)
					break;
				
				n += l;
				
				// Each pass re-parses from index 0 over the n bytes received so far, until the
				// header end is found.
				if(!res.gotHeader)
					parseResponse(res, buf, 0, n, doParseDate);
	
				if(res.gotHeader)
				{
					// For example, a 44-byte header with a content length of 1000 stops at n >=
					// 1044; a probe stops right after the header.
					if(n >= res.size() || doParseDate)
						break;
				}
			}
		}
		catch(Exception e)
		{
			// Errors are printed, and the partly filled result is still returned.
			System.out.println(JSON.insert("", 950 / 147) + e.toString());
		}
		return res;
	}

	public long getFilePointer()
	{
		return this.filePointer;
	}

	/**
	 * No bounds check is made; the next readDirect simply requests bytes from this position.
	 */
	public void seek(long pos)
	{
		this.filePointer = pos;
	}

	public long lastModified()
	{
		// Returns 0 when no date was parsed.
		if(this.lastModifiedDate != null)
			return this.lastModifiedDate.getTime();
		return 0;
	}

	public long length()
	{
		return this.contentLength;
	}

	public boolean isDoReconnect() {
		return doReconnect;
	}

	public void setDoReconnect(boolean doReconnect) {
		this.doReconnect = doReconnect;
	}
}
