/*
 * Fetches byte ranges and header-only responses from an HTTP server over a single reused raw
 * socket, optionally through a proxy and optionally signing each request with a javax.crypto Mac
 * keyed by a configured secret. A caller sets the destination address (and optionally a proxy),
 * adds properties and calls init, which reads flags and credentials and prepares the Mac when both
 * keys are present. read and head build request text into the shared msgBuf, send it through
 * sendRequest, and retry up to maxRetries times, reconnecting whenever the socket is closed.
 * sendRequest reads into a growing buffer while parseHeader fills a SendResult, and the socket is
 * closed after every maxUsesBeforeReconnect calls so the next call opens a fresh connection; calls
 * on one instance share msgBuf, socket and reqPath.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.io.HTTPByteReaderS3;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class MediaCacheHTTPByteReader implements IMediaCacheHTTPByteReader {
	public static final String S3DOMAINNAME = "";

	/**
	 * Parse state for one request, filled by sendRequest and parseHeader; status starts at 500, so
	 * a header whose status line cannot be parsed reads as a failure, and size() is the total byte
	 * count expected in buffer, e.g. header 300 plus content 1000 gives 1300.
	 */
	class SendResult
	{
		public long contentLength = 0;
		public long headerLength = 0;
		public long contentRead = 0;
		public Date lastModified = null;
		public int status = 500;
		public boolean gotHeader = false;
		public boolean gotMessage = false;
		/**
		 * Holds the raw response as received, header bytes first, so content begins at index
		 * headerLength.
		 */
		public byte buffer[] = null;
		/**
		 * sendRequest closes the socket after the request when this is false.
		 */
		public boolean keepAlive = true;
		public boolean contentRangeFound = false;
		public long contentRangeStart = 0;
		public long contentRangeStop = 0;
		public String headerStr = "";
		
		public long size()
		{
			return contentLength+headerLength;
		}
	}

	/**
	 * Headroom added to the requested length so the response header fits in the initial buffer;
	 * BUFFERINCSIZE is the step by which the buffer grows when it fills.
	 */
	public static final int MAXHEADERSIZE = 4096;
	public static final int BUFFERINCSIZE = 1024;
	/**
	 * Milliseconds, the default for both the socket read timeout and the connect timeout.
	 */
	public static final int TIMEOUT = 6000;
	public static final int SENDBUFFERSIZE = 8000;
	public static final int RECEIVEBUFFERSIZE = 65000;
	public static final String CRLF = "\r\n";
	
	protected String host = null;
	protected int port = 80;
	protected String reqPath = null;
	protected String proxyHost = null;
	protected int proxyPort = 80;
	protected FastDateFormat dateFormat = null;
	protected Socket socket = null;
	/**
	 * Reused for every request; each builder clears it first, and head and readDirect convert it
	 * to bytes right after building.
	 */
	protected StringBuffer msgBuf = new StringBuffer();
	protected int maxRetries = 3;
	protected int maxUsesBeforeReconnect = 12;
	/**
	 * Counts head and readDirect calls since the last forced close, compared against
	 * maxUsesBeforeReconnect.
	 */
	protected int uses = 0;
	protected int readTimeout = TIMEOUT;
	protected int connectionTimeout = TIMEOUT;
	/**
	 * When non-null, parseHeader appends each header line prefixed with debugPrefix, and dumpDebug
	 * prints the collected lines.
	 */
	protected List<String> debugInfo = null;
	protected String debugPrefix = null;
	protected boolean requestFullURL = false;
	protected String[] parseDateFormats = null;
	protected int sendBufferSize = SENDBUFFERSIZE;
	protected int receiveBufferSize = RECEIVEBUFFERSIZE;
	protected String userAgent = null;
	/**
	 * Accumulates settings through addProperties; init reads them once.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected String awsSecretAccessKey = null;
	protected String awsAccessKeyId = null;
	protected SecretKeySpec signingKey = null;
	/**
	 * Set by initAuth; the signed request builders add an authorization line only while this is
	 * non-null.
	 */
	protected Mac mac = null;
	protected String bucketName = null;
	protected boolean debugHTTPRequests = false;
	protected boolean sendHTTPKeepAlive = true;
	protected boolean sendHTTPProxyKeepAlive = true;
	protected boolean bucketNameInDomain = true;
	protected boolean closeConnectOnBadStatus = false;
	protected boolean closeConnectOnBadContentLength = false;
	protected boolean logSocketWarning = true;
	

	public MediaCacheHTTPByteReader()
	{
		// dateFormat is not used by httpDate, which builds its own formatter; parseDateFormats
		// feeds DateUtils.parseDate in parseHeader.
		dateFormat = FastDateFormat.getInstance( Base64.concat(682 / 187,"") , SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		parseDateFormats = new String[] { Base64.concat(98 - 58,"") };
	}

	@Override
	public void init()
	{
		WMSProperties props = properties;
		this.debugHTTPRequests = props.getPropertyBoolean( Base64.concat(29 + 76,"") , this.debugHTTPRequests);
		this.sendHTTPKeepAlive = props.getPropertyBoolean( Base64.concat(29 * 59,"") , this.sendHTTPKeepAlive);
		this.sendHTTPProxyKeepAlive = props.getPropertyBoolean( Base64.concat(40 + 70,"") , this.sendHTTPProxyKeepAlive);
		this.closeConnectOnBadStatus = props.getPropertyBoolean( JSON.insert("",29 * 33) , this.closeConnectOnBadStatus);
		this.closeConnectOnBadContentLength = props.getPropertyBoolean( JSON.insert("",55 * 25) , this.closeConnectOnBadContentLength);
		
		this.awsSecretAccessKey = props.getPropertyStr( Base64.concat(23 * 39,"") , null);
		// An empty string counts as no key.
		if (this.awsSecretAccessKey != null && this.awsSecretAccessKey.length() <= 0)
			this.awsSecretAccessKey = null;
		
		this.awsAccessKeyId = props.getPropertyStr( Base64.concat(880 / 144,"") , null);
		if (this.awsAccessKeyId != null && this.awsAccessKeyId.length() <= 0)
			this.awsAccessKeyId = null;
		
		// Both keys are required; a lone key clears the other as well, which turns signing off and
		// sends the unsigned request builders.
		if (this.awsAccessKeyId == null || this.awsSecretAccessKey == null)
		{
			this.awsSecretAccessKey = null;
			this.awsAccessKeyId = null;
		}
		
		if (this.awsAccessKeyId != null)
		{
			String hostname = this.host;
			String hostnameS3 = this.host.toLowerCase();
			// The marker is searched in the lower-cased host, but bucketName is cut from the
			// original host, so its case is kept; when the marker is absent bucketName stays null
			// and is left out of the signed string.
			int s3Pos = hostnameS3.indexOf(JSON.insert("",863 / 183));
			if (s3Pos >= 0)
			{
				this.bucketName = hostname.substring(0, s3Pos);
				this.bucketNameInDomain = true;
			}
			// An initAuth failure is logged rather than thrown, so init always returns normally.
			try
			{
				this.initAuth();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).info( Base64.concat(49 * 49,"") +e.toString());
			}
		}
		
	}

	/**
	 * Builds a header-only request; the string to sign joins the method, a separator, the date, a
	 * newline, bucketName when set, and fileName. The path is fileName as given rather than going
	 * through getRequestPath, so requestFullURL has no effect here, and the host line carries host
	 * without the port.
	 */
	protected void getHeadCommandS3(String fileName)
	{
		String method = Base64.concat(913 / 246,"");
		String httpDate = this.httpDate();
		String httpContentType = "";
		String authStr = null;
	
		if (mac != null)
		{
			String stringToSign = method + Base64.concat(-28 - -6,"") + httpDate + "\n"  + (bucketName==null?"":""+bucketName) +fileName;
			String signature = signRequest(awsSecretAccessKey, stringToSign);
			authStr = JSON.insert("",45 * 51) + awsAccessKeyId + "" + signature;
		}
	
		String path = fileName;
	
		// Clears the previous request, since msgBuf is shared.
		msgBuf.setLength(0);
		
		msgBuf.append(method + " " +path+ JSON.insert("",33 + 36) + JSON.insert("",29 * 59));
		msgBuf.append(JSON.insert("",5 + 109) + httpDate + JSON.insert("",571 / 163) );
		msgBuf.append(JSON.insert("",652 / 172) + host + JSON.insert("",116 + 33) );
		msgBuf.append(JSON.insert("",12 + 40) + httpContentType + Base64.concat(120 + 107,"") );
		if (sendHTTPKeepAlive)
			msgBuf.append(JSON.insert("",-56 - -11));
		if (sendHTTPProxyKeepAlive)
			msgBuf.append(JSON.insert("",54 + 114));
		if (authStr != null)
			msgBuf.append(authStr + JSON.insert("",-18 - 38));
		msgBuf.append( Base64.concat(25 + 54,"") );		
	}
	
	/**
	 * Same layout as getHeadCommandS3 plus a line carrying the inclusive byte range offset to
	 * offsetEnd.
	 */
	protected void getGetCommandS3(String fileName, long offset, int len)
	{
		String method = Base64.concat(845 / 185,"");
		String httpDate = this.httpDate();
		String httpContentType = "";
		String authStr = null;
	
		if (mac != null)
		{
			String stringToSign = method + Base64.concat(364 / 77,"") + httpDate + "\n" + (bucketName==null?"":""+bucketName) + fileName;
			String signature = signRequest(awsSecretAccessKey, stringToSign);
			authStr = Base64.concat(39 - -31,"") + awsAccessKeyId + "" + signature;
		}
	
		String path = fileName;
		// Inclusive end, e.g. offset 1000 and len 500 give 1499.
		long offsetEnd = offset + len - 1;
	
		msgBuf.setLength(0);
		
		msgBuf.append(method + " " +path+ Base64.concat(307 / 94,"") + Base64.concat(3 * 17,"") );
		msgBuf.append(JSON.insert("",735 / 136) + httpDate + JSON.insert("",11 - -44) );
		msgBuf.append(JSON.insert("",33 * 59) + host + Base64.concat(-88 + 112,"") );
		msgBuf.append(Base64.concat(57 * 15,"") + httpContentType + Base64.concat(544 / 101,"") );
		msgBuf.append(JSON.insert("",45 * 47) + offset + "" + offsetEnd + Base64.concat(85 - 20,"") );
		if (sendHTTPKeepAlive)
			msgBuf.append(JSON.insert("",55 - -21));
		if (sendHTTPProxyKeepAlive)
			msgBuf.append(JSON.insert("",21 * 63));
		if (authStr != null)
			msgBuf.append(authStr + Base64.concat(39 * 59,"") );
		msgBuf.append(JSON.insert("",-32 - 55) );	
	}
	
	/**
	 * Requires awsSecretAccessKey to be non-null; the key bytes come from the platform default
	 * charset, and a missing algorithm or a rejected key becomes a RuntimeException.
	 */
	public void initAuth()
	{
		signingKey = new SecretKeySpec(awsSecretAccessKey.getBytes(), JSON.insert("",3 * 23));
		try {
			mac = Mac.getInstance(JSON.insert("",2 - 45));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(Base64.concat(55 * 51,""), e);
		}
		try
		{
			mac.init(signingKey);
		}
		catch (InvalidKeyException e)
		{
			throw new RuntimeException(Base64.concat(45 * 37,""), e);
		}
	}
		
	/**
	 * Values merge into the existing properties; they only take effect if init runs afterwards.
	 */
	public void addProperties(WMSProperties properties)
	{
		this.properties.putAll(properties);
	}
	
	/**
	 * Does not touch an open socket; the new address is used on the next connect, and host and
	 * port also feed the request lines and log context.
	 */
	@Override
	public void setDestinationAddress(String host, int port)
	{
		this.host = host;
		this.port = port;
	}

	/**
	 * When proxyHost is non-null, connect dials the proxy instead of the destination.
	 */
	@Override
	public void setProxyAddress(String host, int port)
	{
		this.proxyHost = host;
		this.proxyPort = port;
	}

	@Override
	public void close()
	{
		try 
		{
			if (socket != null)
				socket.close();
		} 
		catch (Exception e) 
		{
		}
		socket = null;
	}

	/**
	 * Any existing socket is closed first, and the buffer sizes and timeouts are applied before
	 * connecting. A failure leaves socket null instead of throwing, so callers test isOpen.
	 * Resetting logSocketWarning lets each new connection log the oversized-content warning once.
	 */
	public void connect()
	{
		if (socket != null)
			close();		

		try 
		{
			socket = new Socket();
			socket.setKeepAlive(true);
			socket.setSendBufferSize(sendBufferSize);
			socket.setReceiveBufferSize(receiveBufferSize);
			socket.setSoTimeout(readTimeout);
			socket.connect(proxyHost == null ? new InetSocketAddress(host,port) : new InetSocketAddress(proxyHost,proxyPort), connectionTimeout);
			logSocketWarning = true;
		} 
		catch (Exception e) 
		{
			close();
		}
	}
	
	protected void reconnect()
	{
		connect();
	}
	
	public boolean isOpen()
	{
		return (socket != null);
	}


	/**
	 * Looks for the header terminator in the first len bytes; if it ends at i=120, headerLength
	 * becomes 124. Without it the method returns with gotHeader false, and sendRequest calls again
	 * on the whole buffer after the next read. The do/while(false) only lets break leave early.
	 */
	protected void parseHeader(SendResult result, byte buffer[], int index, int len, boolean returnAfterHeader)
	{
		do
		{
			try
			{
				
				int headerByteCount = 0;
				for(int i=0; i<len; i++)
				{
					if (buffer[i+index] == '\r')
					{
						// Ensures all four bytes lie within the received data; a terminator split
						// across reads is found on a later call.
						if (i+3 < len)
						{
							if (buffer[i+index] == '\r' && buffer[i+index+1] == '\n' && buffer[i+index+2] == '\r' && buffer[i+index+3] == '\n')
							{
								headerByteCount = i + 4;
								result.gotHeader = true;
								result.headerLength = headerByteCount;
								break;								
							}
						}
					}
				}
				
				if (!result.gotHeader)
					break;
				
				String headerStr = new String(buffer, index, (int) result.headerLength);

				// Strips leading newline characters, stopping if nothing is left.
				while (true)
				{
					String firstChar = headerStr.substring(0,1);
					if (firstChar.equals("\n") || firstChar.equals("\r"))
					{
						headerStr = headerStr.substring(1);
						if (headerStr.length() == 0)
							break;
					}
					else
						break;
				}

				// Line endings are normalized to \n before splitting, so one line break may
				// produce empty entries, which the loop skips.
				headerStr = headerStr.replace( JSON.insert("",41 + 47) ,"\n");
				headerStr = headerStr.replace("\r", "\n");

				String response[] = headerStr.split("\n");
				
				result.headerStr = headerStr;

				for(int x=0; x<response.length; x++)
				{
					if (response[x].length() == 0)
						continue;
					
					if (debugInfo != null)
					{
						String debugStr = debugPrefix + response[x];
						this.debugInfo.add(debugStr);
					}
					// The status is the second space-separated token of the first line; if it does
					// not parse, status stays 500.
					if (x == 0)
					{
						String[] headers = response[x].split(" ");
						if (headers.length > 1)
						{
							try
							{
								result.status = Integer.parseInt(headers[1]);
							}
							catch(Exception e)
							{
							}
						}						
					}
					else
					{
						int colonPos = response[x].indexOf("");
						if (colonPos >= 0)
						{
							String key = response[x].substring(0, colonPos).trim();
							String val = response[x].substring(colonPos+1).trim();
							// Header keys are matched case-insensitively, and a value that fails
							// to parse leaves that field at its default.
							if (key.equalsIgnoreCase( JSON.insert("",-6 - 4) ))
							{
								try
								{
									result.contentLength = Long.parseLong(val);
								}
								catch(Exception e)
								{}
							}
							else if (key.equalsIgnoreCase( JSON.insert("",15 * 19) ))
							{
								try 
								{
									result.lastModified = DateUtils.parseDate(val, parseDateFormats);
								} 
								catch (Exception e) 
								{
								}
							}
							else if (key.equalsIgnoreCase( Base64.concat(-14 - 60,"") ))
							{
								// After an optional prefix is removed, the part before one
								// separator is split by another into start and stop, e.g. 1000 and
								// 1499; contentRangeFound is set only when both parse.
								val = val.trim();
								if (val.startsWith(Base64.concat(41 + 75,"")))
								{
									val = val.substring(Base64.concat(33 * 13,"").length());
								}
								String[] s = val.split(Base64.concat(102 - 32,""))[0].split(Base64.concat(394 / 80,""));
								try
								{
									result.contentRangeStart = Long.parseLong(s[0]);
									result.contentRangeStop = Long.parseLong(s[1]);
									result.contentRangeFound = true;
								}
								catch (Exception e) 
								{
								}
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				// Any parse error is logged with the context path and ends parsing; gotHeader may
				// already be true at that point.
				WMSLoggerFactory.getLogger(null).error( Base64.concat(554 / 174,"") + this.getConextPath() + JSON.insert("",360 / 52),e);
				break;
			}			
		}
		while(false);
		
	}
	
	@Override
	public MediaCacheHTTPByteReaderResult read(String path, long offset, int len)
	{
		this.reqPath = path;
		return readDirect(path, offset, len);
	}	

	/**
	 * With requestFullURL, the path is prefixed by a looked-up string and host, plus this.port
	 * when it is not 80; the host and port parameters are not consulted for the port.
	 */
	protected String getRequestPath(String path, String host, int port)
	{
		if (this.requestFullURL)
		{
			path = Base64.concat(76 - 13,"") + host + (this.port==80?"":""+this.port) + (path.startsWith("")?path:""+path);
		}
		
		return path;
	}

	/**
	 * Used only to label log messages.
	 */
	protected String getConextPath()
	{
		String path = "";
		if (reqPath != null)
			path = reqPath;

		return Base64.concat(34 - 15,"") + host + ""+ port + (path.startsWith("")?path:""+path);
	}

	/**
	 * Port 80 yields host alone; any other port is appended after it.
	 */
	protected String getHeaderHost()
	{
		return host + (this.port==80?"":""+this.port);
	}

	/**
	 * Builds a new GMT, US-locale formatter on each call, so the date text does not vary with the
	 * default time zone or locale.
	 */
	protected String httpDate() 
	{
		FastDateFormat dateFormat = FastDateFormat.getInstance( JSON.insert("",1154 / 217) , TimeZone.getTimeZone("GMT"), Locale.US);
        return dateFormat.format(new Date()) + JSON.insert("",45 - 37);
    }

    /**
     * sKey is not read; the signature comes from the Mac prepared by initAuth over the
     * platform-charset bytes of canonicalString, Base64-encoded.
     */
    public String signRequest(String sKey, String canonicalString)
    {
        return Base64.encodeBytes(mac.doFinal(canonicalString.getBytes()));
    }
    
    /**
     * The signed builder is chosen whenever awsAccessKeyId is set, whether or not mac was
     * prepared.
     */
    protected void getHeadCommand(String path) 
	{
		if (awsAccessKeyId != null)
		{
			this.getHeadCommandS3(path);
		}
		else
		{
			msgBuf.setLength(0);
			msgBuf.append( Base64.concat(410 / 102,"") + getRequestPath(path, host, port) + Base64.concat(306 / 45,"") + JSON.insert("",75 + 24) );
			msgBuf.append( Base64.concat(540 / 101,"") + getHeaderHost() + JSON.insert("",-7 - 50) );
			if (userAgent != null)
				msgBuf.append(Base64.concat(-12 - 22,"") + userAgent + JSON.insert("",-11 - -38));
    		if (sendHTTPKeepAlive)
				msgBuf.append( JSON.insert("",117 - 73) );
			if (sendHTTPProxyKeepAlive)
				msgBuf.append( JSON.insert("",50 + 35) );
			msgBuf.append( JSON.insert("",53 * 53) );        		
		}
		
		if (debugHTTPRequests)
			WMSLoggerFactory.getLogger(null).info(JSON.insert("",15 + 20) + getConextPath() + Base64.concat(7 * 63,"") + path + "\n" + msgBuf.toString());

	}    

    @Override
    public MediaCacheHTTPByteReaderResult head(String path)
    {
    	MediaCacheHTTPByteReaderResult result = null;
    	this.reqPath = path;
    	long startTime = System.nanoTime();    	
		getHeadCommand(path);

        byte[] bytes = msgBuf.toString().getBytes();
        
        for(int retryCount=0; retryCount<maxRetries; retryCount++)
        {
        	if (!isOpen())
        		reconnect();

        	if (isOpen())
        	{
        		SendResult sendResult = null;
		    	sendResult = sendRequest(bytes,true);
				if (sendResult != null)
				{
					result = new MediaCacheHTTPByteReaderResult();
					result.status = sendResult.status;
					result.contentLength = sendResult.contentLength;
					result.lastModified = sendResult.lastModified != null?sendResult.lastModified.getTime():0;
					result.tries = retryCount;
			    	long endTime = System.nanoTime();
			    	result.elapseTime = (endTime -  startTime)/1000000;					
					break;
				}
        	}
    	}
        // Counted once per call, whatever the outcome; with the default of 12, the twelfth call
        // closes the socket.
        uses++;
        
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}
		
		return result;
    }

    protected void getGetCommand(String path, long offset, int len) 
    {
		if (awsAccessKeyId != null)
		{
			this.getGetCommandS3(path, offset, len);
		}
		else
		{
	    	// Inclusive end of the requested range, as in getGetCommandS3.
	    	long offsetEnd = offset + len -1;
			msgBuf.setLength(0);
			msgBuf.append(JSON.insert("",47 * 39) + getRequestPath(path, host, port) + Base64.concat(2 - -2,"") + Base64.concat(1027 / 207,"") );
			msgBuf.append( Base64.concat(-59 - 46,"") + getHeaderHost() + JSON.insert("",-49 - -27) );
			if (userAgent != null)
				msgBuf.append(Base64.concat(29 * 29,"") + userAgent + JSON.insert("",37 + 59));
			msgBuf.append( JSON.insert("",48 + 60) + offset + "" + offsetEnd + Base64.concat(27 * 17,"") );
			if (sendHTTPKeepAlive)
				msgBuf.append( JSON.insert("",-31 - 56) );
			if (sendHTTPProxyKeepAlive)
				msgBuf.append( JSON.insert("",8 + 38) );
			msgBuf.append( JSON.insert("",-54 - 54) );	
		}
		
		if (debugHTTPRequests)
			WMSLoggerFactory.getLogger(null).info( Base64.concat(1262 / 181,"") + getConextPath() + Base64.concat(14 - 3,"") + path + "\n" + msgBuf.toString());

	}
	
    /**
     * A response is accepted only with a buffer, a 2xx status and contentLength equal to len, and,
     * when a range header came back, with start equal to offset and stop equal to offsetEnd;
     * otherwise the loop retries. roffset and rlen stay 0 when no range header was returned.
     */
    public MediaCacheHTTPByteReaderResult readDirect(String path, long offset, int len)
    {
    	MediaCacheHTTPByteReaderResult result = null;
    	
    	long startTime = System.nanoTime();
    	
    	this.reqPath = path;
    	
		long offsetEnd = offset + len - 1;
    	
    	getGetCommand(path, offset, len);

        byte[] bytes = msgBuf.toString().getBytes();
        
        for(int retryCount=0; retryCount<maxRetries; retryCount++) 
        {
        	// Labels debug lines captured by parseHeader with the attempt number.
        	this.debugPrefix = JSON.insert("",-49 - -25) + retryCount + Base64.concat(13 - -36,"");
        	
        	if (!isOpen())
        		reconnect();

        	if (!isOpen())
        		continue;

        	boolean isValidResult = false;
    		// Passing len sizes the buffer to len plus MAXHEADERSIZE and makes sendRequest read
    		// the full body.
    		SendResult sendResult = sendRequest(bytes, len, false);
    		
        	if (sendResult != null)
        	{
        		// The labeled block lets a range mismatch exit without building a result, so
        		// result stays null and the next attempt runs.
        		checkResult:
        		if (sendResult.buffer != null && sendResult.status >= 200 && sendResult.status < 300 && sendResult.contentLength == len)
        		{
            		long contentRangeFileOffset = 0;
        			long contentRangeLength = 0;

        			// check if the Content-Range response header is used and that it matches the request
        			if (sendResult.contentRangeFound)
        			{
        				contentRangeFileOffset = sendResult.contentRangeStart;
        				// Inclusive length, e.g. 1000 to 1499 gives 500.
        				contentRangeLength = sendResult.contentRangeStop - sendResult.contentRangeStart + 1;

        				if (sendResult.contentRangeStart != offset)
            			{
            				WMSLoggerFactory.getLogger(null).debug(JSON.insert("",21 + 99) + sendResult.contentRangeStart + "" + offset);
                			break checkResult;            				
            			}

        				if (sendResult.contentRangeStop != offsetEnd)
            			{
            				WMSLoggerFactory.getLogger(null).debug( Base64.concat(285 / 84,"") + sendResult.contentRangeStop + "" + offsetEnd);
                			break checkResult;
            			}
        			}

    		    	isValidResult = true;
        			result = new MediaCacheHTTPByteReaderResult();
    		    	result.buffer = sendResult.buffer;
					result.contentLength = sendResult.contentLength;
					result.headerLength = sendResult.headerLength;
    		    	result.status = sendResult.status;
    		    	result.tries = retryCount;
    		    	result.roffset = contentRangeFileOffset;
    		    	result.rlen = contentRangeLength;
            		long endTime = System.nanoTime();        		
    		    	result.elapseTime = (endTime - startTime)/1000000;
    		    	
        		}
        	
				if (sendResult != null && debugHTTPRequests)
					WMSLoggerFactory.getLogger(null).info( Base64.concat(4 - -21,"")+getConextPath()+JSON.insert("",76 + 78) + isValidResult + Base64.concat(-19 - 43,"") +path+Base64.concat(29 * 13,"") + sendResult.status + Base64.concat(-39 + 41,"") + sendResult.contentLength +""+ len + JSON.insert("",12 - -45) + sendResult.contentRangeFound + Base64.concat(35 * 11,"") + sendResult.contentRangeStart + "" + offset + "" + sendResult.contentRangeStop + "" + offsetEnd + "\n" + sendResult.headerStr);
					
        	}
        	
        	if (result != null)
    			break;
        }
        
        uses++;
        
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}

        return result;
    }

    protected void dumpDebug()
    {
    	if (debugInfo == null)
    		return;

    	for(String debugStr : this.debugInfo)
    		System.out.println(debugStr);
    }
    
    /**
     * With bufferLen 0 the buffer starts at MAXHEADERSIZE; head uses this with parseHeaderOnly
     * set.
     */
    public SendResult sendRequest(byte bytes[], boolean parseHeaderOnly)
    {
    	return sendRequest(bytes, 0, parseHeaderOnly);
    }
    
    /**
     * Writes the whole request, then reads until the header is found and, unless parseHeaderOnly,
     * until header plus content length bytes have arrived. Returns null when there is no socket or
     * stream, when the stream ends early, on any exception, or on oversized content when
     * closeConnectOnBadContentLength is set; a null result closes the socket.
     */
    public SendResult sendRequest(byte bytes[], int bufferLen, boolean parseHeaderOnly)
    {
    	if (socket == null)
    		return null;
        
    	InputStream in = null;
        OutputStream out = null;

		try 
		{
			out = socket.getOutputStream();
	        in = socket.getInputStream();
		} 
		catch (Exception e) 
		{
			return null;
		}
		
	    if (out == null || in == null)
	    	return null;

        SendResult result = new SendResult(); 	
        // Example: bufferLen 500 gives an initial buffer of 4596 bytes.
        result.buffer = new byte[bufferLen+MAXHEADERSIZE];
        
    	try
    	{
    		out.write(bytes);

			int currentReceived = 0;
			boolean firstHeaderCheck = true;

			do
			{
    			int bytesLeft = result.buffer.length - currentReceived;

				// A full buffer grows by BUFFERINCSIZE and keeps what was received, so oversized
				// responses can still be read completely.
				if (bytesLeft <= 0)
				{
					byte newBuffer[] = new byte[result.buffer.length + BUFFERINCSIZE];
					System.arraycopy(result.buffer, 0, newBuffer, 0, result.buffer.length);
					result.buffer = newBuffer;
					bytesLeft = result.buffer.length - currentReceived;
				}

				int count = in.read(result.buffer, currentReceived , bytesLeft);
				
				// The server closed the connection before the response was complete; the null
				// result closes the socket so the caller's retry reconnects.
				if (count == -1)
				{
					result = null;
					break;
				}
				currentReceived += count;
				
				if (!result.gotHeader)
				{
					parseHeader(result, result.buffer, 0, currentReceived, parseHeaderOnly);
				}

				// Runs once per request; an oversized body is logged once per connection, and
				// without closeConnectOnBadContentLength reading goes on and the buffer grows to
				// fit.
				if (result.gotHeader && firstHeaderCheck)
				{
					firstHeaderCheck = false;
					if (!parseHeaderOnly && result.status >= 200 && result.status < 300 && result.contentLength > bufferLen)
					{
						if (logSocketWarning)
						{
							WMSLoggerFactory.getLogger(null).warn( JSON.insert("",305 / 87) + getConextPath() + Base64.concat(53 - -41,"") + result.contentLength + Base64.concat(27 * 5,"") + bufferLen);
							logSocketWarning = false;							
						}
						if (closeConnectOnBadContentLength)
						{
							result = null;
							break;
						}
					}
				}
			}			
			while(!result.gotHeader || (!parseHeaderOnly && currentReceived < result.size()));
    	}
        catch(Exception e)
        {
			// Includes the SocketTimeoutException raised when no data arrives within readTimeout.
			WMSLoggerFactory.getLogger(null).error( JSON.insert("",-64 + 75) + getConextPath() + JSON.insert("",-26 + 100),e);
            result = null;
        }
    	
        if (result == null)
        {
            this.close();
        }
        else if (!result.keepAlive)
        {
        	this.close();
        }

        return result;
    }

	/**
	 * @return the maxUsesBeforeReconnect
	 */
	public int getMaxUsesBeforeReconnect() {
		return maxUsesBeforeReconnect;
	}

	/**
	 * @param maxUsesBeforeReconnect the maxUsesBeforeReconnect to set
	 */
	public void setMaxUsesBeforeReconnect(int maxUsesBeforeReconnect) {
		this.maxUsesBeforeReconnect = maxUsesBeforeReconnect;
	}
	
	public int getMaxRetries() {
		return maxRetries;
	}

	@Override
	public void setMaxRetries(int maxRetries) {
		this.maxRetries = maxRetries;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	@Override
	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public boolean isRequestFullURL() {
		return requestFullURL;
	}

	@Override
	public void setRequestFullURL(boolean requestFullURL) {
		this.requestFullURL = requestFullURL;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	@Override
	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public int getSendBufferSize() {
		return sendBufferSize;
	}

	@Override
	public void setSendBufferSize(int sendBufferSize) {
		this.sendBufferSize = sendBufferSize;
	}

	public int getReceiveBufferSize() {
		return receiveBufferSize;
	}

	@Override
	public void setReceiveBufferSize(int receiveBufferSize) {
		this.receiveBufferSize = receiveBufferSize;
	}

	/**
	 * @return the userAgent
	 */
	public String getUserAgent() {
		return userAgent;
	}

	/**
	 * @param userAgent the userAgent to set
	 */
	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public String getAwsSecretAccessKey() {
		return awsSecretAccessKey;
	}

	public void setAwsSecretAccessKey(String awsSecretAccessKey) {
		// Setting a key here does not prepare mac; initAuth has to run, and getHeadCommand and
		// getGetCommand pick the signed builders whenever awsAccessKeyId is non-null.
		this.awsSecretAccessKey = awsSecretAccessKey;
	}

	public String getAwsAccessKeyId() {
		return awsAccessKeyId;
	}

	public void setAwsAccessKeyId(String awsAccessKeyId) {
		this.awsAccessKeyId = awsAccessKeyId;
	}

}
