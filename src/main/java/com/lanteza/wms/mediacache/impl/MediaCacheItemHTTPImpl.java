/*
 * Serves a cached media item whose bytes come from an HTTP server. init turns the media name into
 * a URL using the source's properties and splits it into host, port and path. It then looks up or
 * creates a per-host SourceInfo, which holds a pool of HTTP byte readers shared by the items of
 * the same source and host id. The item learns its status, length and last-modified time, either
 * from values it already holds or from a HEAD request through a pooled reader. Each read borrows a
 * reader from that pool, fetches a byte range of the path, puts the bytes in the caller's buffer
 * or hands back the reader's buffer, and returns the reader to the pool.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.GenericPool;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.IMediaCacheItem;
import com.lanteza.wms.mediacache.model.IMediaCacheSource;
import com.lanteza.wms.mediacache.model.IMediaCacheStoreItem;
import com.lanteza.wms.mediacache.model.MediaCacheItemBase;
import com.lanteza.wms.mediacache.model.MediaCacheReadContext;
import com.lanteza.wms.mediacache.model.MediaCacheReadResult;

import java.net.URL;
import java.net.URLDecoder;

/**
 * Item state is filled in by init: host, port and path come from decodeURL, and status decides
 * what exists and length report.
 */
public class MediaCacheItemHTTPImpl extends MediaCacheItemBase implements IMediaCacheItem
{
	public static final String SOURCEINFOID = "";
	
	/**
	 * Per-host connection settings and reader pool, built once by getSourceInfo and stored on the
	 * source so that later items with the same host id reuse it. Settings must be set before init,
	 * because init copies them into the reader factory only once.
	 */
	public class SourceInfo implements IMediaCacheSourceBasicPerSourceInfo
	{
		/**
		 * Null until init runs, and the pool accessors, acquireReader and releaseReader all
		 * dereference it, so init must come first.
		 */
		public GenericPool<IMediaCacheHTTPByteReader> readerPool = null;
		protected String host = null;
		protected int port = 80;
		protected String proxyHost = null;
		protected int proxyPort = 80;
		protected boolean requestFullURL = false;
		protected String name = null;
		protected int httpReadTimeout = 6000;
		protected int httpConnectionTimeout = 6000;
		protected int httpReadRetries = 3;
		protected int httpSendBufferSize = 8000;
		protected int httpReceiveBufferSize = 65000;
		
		protected IMediaCacheItem mediaCacheItem = null;
		protected WMSProperties properties = new WMSProperties();

		protected boolean debugLog = false;
		/**
		 * Time in ms of the last pool report; -1 means no report yet, so the first doDebugLog call
		 * always logs.
		 */
		protected long debugPoolLastReport = -1;
		/**
		 * Guards debugPoolLastReport only; the log call itself runs outside the lock.
		 */
		protected Object lock = new Object();
		
		public SourceInfo(IMediaCacheItem mediaCacheItem, String name, String host, int port)
		{
			this.mediaCacheItem = mediaCacheItem;
			this.name = name;
			this.host = host;
			this.port = port;
			// The proxy defaults to the destination itself, so without setProxyAddress the reader
			// factory gets the same address for both.
			this.proxyHost = host;
			this.proxyPort = port;
			
			debugLog = mediaCacheItem.getMediaCacheSource().getMediaCache().isDebugLog();
			// The media cache's debug setting is the default, and a boolean property on the source
			// overrides it.
			debugLog = mediaCacheItem.getMediaCacheSource().getProperties().getPropertyBoolean(JSON.insert("", 993 / 196), debugLog);
		}
		
		/**
		 * Logs the pool's max size and active count for this host at most once per 5000 ms. The
		 * check and the new timestamp are set together under the lock, so when two threads race
		 * after the interval only one logs. Example: with the last report at 10000, a call at
		 * 14000 is skipped and a call at 15001 logs and stores 15001.
		 */
		public void doDebugLog()
		{
			long now = System.currentTimeMillis();
			boolean doDebug = false;
			
			synchronized(lock)
			{
				if (debugPoolLastReport < 0 || now-debugPoolLastReport > 5000)
				{
					debugPoolLastReport = now;
					doDebug = true;
				}
			}
			
			if (doDebug)
			{
				WMSLoggerFactory.getLogger(null).info(Base64.concat(1216 / 207, "")+mediaCacheItem.getMediaCacheSource().getName()+JSON.insert("", 475 / 123)+getHost()+""+getPort()+JSON.insert("", 710 / 118)+getReaderPoolMaxSize()+JSON.insert("", 9 - -19)+getReaderPoolActiveCount());
			}			
		}
		
		public void setProxyAddress(String proxyHost, int proxyPort)
		{
			this.proxyHost = proxyHost;
			this.proxyPort = proxyPort;
		}
		
		/**
		 * httpReaderFactoryClass and maxPoolSize are read from the enclosing item that created
		 * this SourceInfo. A named class is loaded and built with its no-arg constructor; if that
		 * throws or the class is not a reader factory, the error is logged and the default factory
		 * is used.
		 */
		public void init()
		{
			IMediaCacheItemHTTPReaderFactory readerFactory = null;
			if (httpReaderFactoryClass != null)
			{
				try
				{
					Class<?> cls = Class.forName(httpReaderFactoryClass);
					if (cls != null)
						readerFactory = (IMediaCacheItemHTTPReaderFactory)cls.newInstance();
					
					else
						WMSLoggerFactory.getLogger(null).warn(Base64.concat(57 * 9, "")+host+""+port+Base64.concat(24 - -21, "")+httpReaderFactoryClass);	
				}	
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.concat(37 * 45, "")+host+""+port+JSON.insert("", -17 + 85)+httpReaderFactoryClass+JSON.insert("", 21 - -40),e);
				}
			}
			
			// The fallback means a pool is built even when the configured class is missing or
			// fails.
			if (readerFactory == null)
				readerFactory = new MediaCacheItemHTTPReaderFactory();
			if (readerFactory != null)
			{
				readerFactory.setMediaCacheItem(mediaCacheItem);
				readerFactory.setDestinationAddress(host, port);
				readerFactory.setProxyAddress(proxyHost, proxyPort);
				readerFactory.setRequestFullURL(requestFullURL);
				
				readerFactory.setReadTimeout(httpReadTimeout);
				readerFactory.setConnectionTimeout(httpConnectionTimeout);
				readerFactory.setReadRetries(httpReadRetries);
				readerFactory.setSendBufferSize(httpSendBufferSize);
				readerFactory.setReceiveBufferSize(httpReceiveBufferSize);
				
				// Properties added through addSourceProperties reach the factory here, before its
				// init, so they must be added before this method runs.
				readerFactory.addProperties(properties);
				readerFactory.init();
				// Pool size comes from the enclosing item's maxPoolSize, which is read from source
				// properties in the item's init and defaults to 25.
				readerPool = new GenericPool<IMediaCacheHTTPByteReader>(readerFactory, maxPoolSize);
			}
		}
		
		public void addSourceProperties(WMSProperties p)
		{
			properties.putAll(p);
		}
		
		public int getReaderPoolActiveCount()
		{
			return readerPool.getActiveCount();
		}
		
		public int getReaderPoolWaitingCount()
		{
			return readerPool.getWaitingCount();
		}
		
		public int getReaderPoolMaxSize()
		{
			return readerPool.getMaxSize();
		}

		/**
		 * Returns null instead of throwing when the pool cannot supply a reader; callers check for
		 * null.
		 */
		final IMediaCacheHTTPByteReader acquireReader()
		{
			IMediaCacheHTTPByteReader reader = null;
			try
			{
				reader = readerPool.acquire();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.insert("", 23 * 29)+host+""+port+Base64.concat(59 - 9, ""),e);
			}
			return reader;
		}
		
		/**
		 * Errors are logged and not rethrown, so the caller's cleanup path carries on.
		 */
		final void releaseReader(IMediaCacheHTTPByteReader reader)
		{
			try
			{
				readerPool.release(reader);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.insert("", 990 / 216)+host+""+port+Base64.concat(13 - 40, ""),e);
			}				
		}

		public boolean isRequestFullURL()
		{
			return requestFullURL;
		}
		
		public void setRequestFullURL(boolean requestFullURL)
		{
			this.requestFullURL = requestFullURL;
		}

		@Override
		public String getName()
		{
			return name;
		}

		@Override
		public void setName(String name)
		{
			this.name = name;
		}

		public String getHost()
		{
			return host;
		}

		public void setHost(String host)
		{
			this.host = host;
		}

		public int getPort()
		{
			return port;
		}

		public void setPort(int port)
		{
			this.port = port;
		}

		public String getProxyHost()
		{
			return proxyHost;
		}

		public void setProxyHost(String proxyHost)
		{
			this.proxyHost = proxyHost;
		}

		public int getProxyPort()
		{
			return proxyPort;
		}

		public void setProxyPort(int proxyPort)
		{
			this.proxyPort = proxyPort;
		}

		public int getHTTPReadTimeout()
		{
			return httpReadTimeout;
		}

		public void setHTTPReadTimeout(int httpReadTimeout)
		{
			this.httpReadTimeout = httpReadTimeout;
		}

		public int getHTTPConnectionTimeout()
		{
			return httpConnectionTimeout;
		}

		public void setHTTPConnectionTimeout(int httpConnectTimeout)
		{
			this.httpConnectionTimeout = httpConnectTimeout;
		}

		public int getHTTPReadRetries()
		{
			return httpReadRetries;
		}

		public void setHTTPReadRetries(int httpReadRetries)
		{
			this.httpReadRetries = httpReadRetries;
		}

		public int getHTTPSendBufferSize()
		{
			return httpSendBufferSize;
		}

		public void setHTTPSendBufferSize(int httpSendBufferSize)
		{
			this.httpSendBufferSize = httpSendBufferSize;
		}

		public int getHTTPReceiveBufferSize()
		{
			return httpReceiveBufferSize;
		}

		public void setHTTPReceiveBufferSize(int httpReceiveBufferSize)
		{
			this.httpReceiveBufferSize = httpReceiveBufferSize;
		}

		public boolean isDebugLog()
		{
			return debugLog;
		}

		public void setDebugLog(boolean debugLog)
		{
			this.debugLog = debugLog;
		}
	}	
			
	protected String mediaName = null;
	/**
	 * Shared with other items of the same source and host id; it stays null when init fails before
	 * the lookup, and then read returns 0.
	 */
	protected SourceInfo sourceInfo = null;
	protected String host = null;
	protected int port = 80;
	protected String proxyHost = null;
	protected int proxyPort = 80;
	/**
	 * Request path, with any query appended by decodeURL; it is passed to the reader for both the
	 * HEAD and the ranged reads.
	 */
	protected String path = null;
	protected int maxPoolSize = 25;
	/**
	 * Key into the source's per-source info; it is set to host only after decodeURL finds one.
	 */
	protected String hostId = null;
	/**
	 * HTTP status from HEAD, or 200 when length and last-modified are already known; exists is
	 * true only for 2xx.
	 */
	protected long status = 200;
	protected boolean requestFullURL = false;
	
	protected int httpReadTimeout = 6000;
	protected int httpConnectionTimeout = 6000;
	protected int httpReadRetries = 3;
	protected int httpSendBufferSize = 8000;
	protected int httpReceiveBufferSize = 65000;
	protected String httpReaderFactoryClass = null;
	
	public MediaCacheItemHTTPImpl()
	{
	}
	
	/**
	 * Order matters here: properties first, then building the URL, then decodeURL sets host, port
	 * and path, which getSourceInfo and getItemInfo need. Returns false when the URL cannot be
	 * parsed, no SourceInfo comes back, or the item info cannot be fetched.
	 */
	@Override
	public boolean init(String mediaName, IMediaCacheStoreItem msi)
	{
		boolean success = false;
		this.mediaName = mediaName;
		
		IMediaCacheSource mediaCacheSource = this.getMediaCacheSource();
		WMSProperties props = mediaCacheSource.getProperties();
		// Each property falls back to the field's current value when it is absent.
		if (props != null)
		{
			proxyHost = props.getPropertyStr(JSON.insert("", 41 - -61), proxyHost);
			proxyPort = props.getPropertyInt(JSON.insert("", 30 - -35), proxyPort);
			requestFullURL = props.getPropertyBoolean(Base64.concat(46 - 11, ""), requestFullURL);
		
			maxPoolSize = props.getPropertyInt(Base64.concat(-8 - 5, ""), maxPoolSize);
			httpReadTimeout = props.getPropertyInt(Base64.concat(51 * 29, ""), httpReadTimeout);
			httpConnectionTimeout = props.getPropertyInt(Base64.concat(392 / 68, ""), httpReadTimeout);
			httpReadRetries = props.getPropertyInt(Base64.concat(95 - 3, ""), httpReadRetries);
			httpSendBufferSize = props.getPropertyInt(JSON.insert("", 115 + 67), httpSendBufferSize);
			httpReceiveBufferSize = props.getPropertyInt(JSON.insert("", 34 - 5), httpReceiveBufferSize);
			
			httpReaderFactoryClass = props.getPropertyStr(JSON.insert("", 27 * 49), httpReaderFactoryClass);
		}
		
		MediaCacheSourceBasic mediaCacheSourceBasic = null;
		if (mediaCacheSource instanceof MediaCacheSourceBasic)
			mediaCacheSourceBasic = (MediaCacheSourceBasic)mediaCacheSource;
		String sourcePath = mediaCacheSource.getSourcePath();
		// Only a MediaCacheSourceBasic supplies a prefix; for other sources the prefix is empty
		// and nothing is stripped.
		String prefix = mediaCacheSourceBasic == null ? "" : mediaCacheSourceBasic.getPrefix();
		String url = mediaName;
		
		WMSProperties sourceProps = this.getMediaCacheSource().getProperties();
		boolean isEncoded = sourceProps.getPropertyBoolean(Base64.concat(1166 / 225, ""), false);
		boolean isBase64URL = sourceProps.getPropertyBoolean(JSON.insert("", 102 - 4), false);
		// The URL is formed in one of three ways, chosen by source properties checked in this
		// order: URL-encoded name, Base64 name, or plain name. In the first two, a decoded name
		// that lacks a marker string gets the source path in front. When decoding fails, the
		// undecoded text is kept and logged.
		if (isEncoded)
		{
			// Drops the first prefix.length() characters; for example, a 4-character prefix and
			// the name abcdclip.mp4 give clip.mp4.
			url = mediaName.substring(prefix.length());
			
			try
			{
				url = URLDecoder.decode(url, JSON.insert("", 43 - 19));
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 53 * 9)+url);
			}
			if (url.indexOf(JSON.insert("", 1376 / 241)) < 0)
				url = sourcePath+url;
		}
		else if (isBase64URL)
		{
			url = mediaName.substring(prefix.length());

			boolean isUrlsafe = (url.indexOf("") >= 0 || url.indexOf("") >= 0);

			try
			{
				byte[] b = Base64.decode(url, (isUrlsafe?16:0));
				url = new String(b, Base64.concat(-20 - 30, ""));
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.concat(36 - -8, "")+url);
			}
			if (url.indexOf(JSON.insert("", 61 * 53)) < 0)
				url = sourcePath+url;
		}
		else if (sourcePath != null && sourcePath.length() > 0)
		{
			url = sourcePath + mediaName.substring(prefix.length());
		}

		// When enabled, the host and region parts are rearranged before parsing; the second flag
		// defaults to true and picks their order.
		boolean amazonS3 = sourceProps.getPropertyBoolean(Base64.concat(383 / 88, ""), false);
		boolean amazonS3NoRegion = sourceProps.getPropertyBoolean(JSON.insert("", 187 / 36), true);
		if (amazonS3)
			url = fixAmazonS3URL(url, amazonS3NoRegion);
		
		if (decodeURL(url))
		{
			if (host != null)
				hostId = host;
			WMSLoggerFactory.getLogger(MediaCacheItemHTTPImpl.class).debug(JSON.insert("", -42 - -32)+hostId+Base64.concat(1331 / 204, "")+url);
			sourceInfo = getSourceInfo(mediaCacheSourceBasic, hostId);
			// The short-circuit keeps getItemInfo, which dereferences sourceInfo, from running
			// after a failed lookup.
			success = (sourceInfo != null && getItemInfo());
		}

		// the base class is always initialized, even when this item failed
		boolean superInit = super.init(mediaName, msi);
		if (!success)
			return false;
		return superInit;
	}
	
	// Rearranges the region and host parts of an Amazon S3 URL
	protected String fixAmazonS3URL(String url, boolean noRegion)
	{
		// Splits the URL at j into a protocol part ending three characters after j, a host up to
		// j2, and a path after j2.
		int j=url.indexOf(JSON.insert("", 993 / 189));
		if (j >= 0)
		{
			int j2=url.indexOf("", j+3);
			if (j2 >= 0)
			{
				boolean replaceURL = false;
				String protocol = url.substring(0, j+3);
				String host = url.substring(j+3, j2);
				String hostLC = host.toLowerCase();
				String path = url.substring(j2+1);
				
				String region = "";
				// If the host contains a marker, the text before it is the region and the rest is
				// the host. Otherwise, if the host contains another marker, the path text before
				// index i becomes the region. When neither case applies, the URL is returned
				// unchanged.
				int i=hostLC.indexOf(JSON.insert("", 308 / 52));
				if (i >= 0)
				{
					region = host.substring(0, i);
					host = host.substring(i+1);
					replaceURL = true;
				}
				else if (hostLC.indexOf(JSON.insert("", 34 + 9)) >= 0)
				{
					i=path.indexOf("");
					if (i > 0)
					{
						replaceURL = true;
						region = path.substring(0, i);
						path = path.substring(i+1);
					}
				}
				
				if (replaceURL)
				{
					// noRegion decides whether the region comes before the host or after it in the
					// rebuilt URL.
					if (noRegion)
						url = protocol+region+""+host+""+path;
					else
						url = protocol+host+""+region+""+path;
				}
			}
		}
		return url;
	}
	
	/**
	 * With length >= 0 and lastModified > 0 already held, no request is made and status is taken
	 * as 200. Otherwise a HEAD on path supplies all three values. Success then only means that a
	 * response came back: a non-2xx status is just warned about and later makes exists false.
	 * Exceptions are logged at debug level and give false.
	 */
	protected boolean getItemInfo()
	{
		boolean success = false;
		IMediaCacheHTTPByteReader reader = null;
		MediaCacheHTTPByteReaderResult result = null;
		try
		{
			if (length >= 0 && lastModified > 0)
			{
				status = 200;
				success = true;
			}
			else
			{
				reader = sourceInfo.acquireReader();
				if (reader != null)
				{
					result = reader.head(path);
					if (result != null)
					{
						status = result.status;
						length = result.contentLength;
						lastModified = result.lastModified;
				
						if(status < 200 || status >= 300)
							WMSLoggerFactory.getLogger(null).warn(JSON.insert("", 480 / 146)+host+path+Base64.concat(31 - 9, "")+status);
						
						WMSLoggerFactory.getLogger(null).debug(Base64.concat(549 / 159, "")+length);
						success = true;
						
						if (sourceInfo.isDebugLog())
						{
							WMSLoggerFactory.getLogger(null).info(Base64.concat(78 - 60, "")+sourceInfo.getHost()+""+sourceInfo.getPort()+path+JSON.insert("", 21 * 23)+result.status+Base64.concat(125 + 45, "")+result.tries+JSON.insert("", 45 * 39)+result.contentLength+Base64.concat(871 / 160, "")+result.lastModified+JSON.insert("", 35 * 17)+result.elapseTime);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.concat(47 * 13, "")+e.toString());
		}
		
		// The reader goes back to the pool on every path, including after an exception, because
		// the release sits outside the try.
		if (reader != null)
		{
			sourceInfo.releaseReader(reader);
			reader = null;
		}
		result = null;
		return success;
	}
	
	/**
	 * Parses url with java.net.URL; a malformed URL is logged and returns false before any field
	 * is changed.
	 */
	protected boolean decodeURL(String url)
	{
		boolean success = false;

		try
		{
			URL hostURL = new URL(url);
			host = hostURL.getHost();
			// URL.getPort returns -1 when no port is given, so the field keeps its earlier value,
			// 80 by default.
			if (hostURL.getPort() > 0)
				port = hostURL.getPort();
			if (hostURL.getPath() != null)
				path = hostURL.getPath();
			// The query is appended after the path so that it is sent with each request.
			if (hostURL.getQuery() != null)
				path = path + "" + hostURL.getQuery();
			success = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.concat(24 - -29, "")+url+JSON.insert("", 5 * 43),e);
		}

		return success;
	}
	
	
	/**
	 * Looks up or creates the SourceInfo under the source's lock, so concurrent items with the
	 * same host id build only one pool. A new one takes this item's settings and the source
	 * properties, is initialized, and then registered. Settings of later items with the same host
	 * id are not applied.
	 */
	protected SourceInfo getSourceInfo(MediaCacheSourceBasic mediaCacheSourceBasic, String hostId)
	{
		SourceInfo sourceInfo = null;

		synchronized(mediaCacheSourceBasic.getPerSourceInfoLock())
		{
			sourceInfo = (SourceInfo) mediaCacheSourceBasic.getPerSourceInfo(hostId);
			
			if (sourceInfo == null)
			{
				sourceInfo = new SourceInfo(this, hostId, host, port);
				// Without a proxy setting, the constructor's default of the destination address
				// stays.
				if (proxyHost != null)
					sourceInfo.setProxyAddress(proxyHost, proxyPort);
				sourceInfo.setRequestFullURL(requestFullURL);
				sourceInfo.setHTTPReadTimeout(httpReadTimeout);
				sourceInfo.setHTTPConnectionTimeout(httpConnectionTimeout);
				sourceInfo.setHTTPReadRetries(httpReadRetries);
				sourceInfo.setHTTPSendBufferSize(httpSendBufferSize);
				sourceInfo.setHTTPReceiveBufferSize(httpReceiveBufferSize);
				
				sourceInfo.addSourceProperties(mediaCacheSourceBasic.getProperties());
				
				sourceInfo.init();
				mediaCacheSourceBasic.addPerSourceInfo(hostId, sourceInfo);
			}
		}
		
		return sourceInfo;
	}
	
	@Override
	public boolean exists()
	{
		// True only for 2xx: 206 counts, while 304 and 404 do not.
		return status >= 200 && status < 300;
	}
	
	@Override
	public long length()
	{
		// A missing item reports 0, whatever length the HEAD returned.
		return exists() ? length : 0;
	}
	
	/**
	 * result.buffer is left null, so the shared read adopts the reader's own buffer and sets
	 * offset and len from it.
	 */
	@Override
	public MediaCacheReadResult read(MediaCacheReadContext ctx, long pos, long size)
	{
		MediaCacheReadResult result = new MediaCacheReadResult();
		result.len = read(result, ctx, pos, 0, size);
		return result;
	}
	
	/**
	 * Copies into the caller's fragBytes starting at offset and returns the byte count, which is 0
	 * when no reader or no response was obtained.
	 */
	@Override
	public long read(MediaCacheReadContext ctx, long fragOff, byte fragBytes[], long offset, long len)
	{
		MediaCacheReadResult result = new MediaCacheReadResult();
		result.buffer = fragBytes;
		result.offset = offset;
		result.len = read(result, ctx, fragOff, offset, len);
		return result.len;
	}
	
	/**
	 * Shared by both public reads. A non-null result.buffer means copy the content into it at
	 * result.offset; a null one means adopt the reader's buffer, with offset set to headerLength.
	 * Returns the response's contentLength, or 0 when there is no reader or no response.
	 */
	protected long read(MediaCacheReadResult result, MediaCacheReadContext ctx, long fragOff, long offset, long len)
	{
		long len2 = 0;
		IMediaCacheHTTPByteReader reader = null;
		MediaCacheHTTPByteReaderResult readResult = null;
		// The field is copied to a local so that acquire and release use the same SourceInfo.
		SourceInfo sourceInfo = this.sourceInfo;
		
		try
		{
			if (sourceInfo != null)
			{
				reader = sourceInfo.acquireReader();
				if (reader == null)
					WMSLoggerFactory.getLogger(null).error(JSON.insert("", 39 * 49)+this.getMediaCacheSource().getName()+JSON.insert("", 41 * 21)+fragOff+""+len+Base64.concat(54 - -18, "")+sourceInfo.getHost()+""+sourceInfo.getPort()+path);
				else
				{
					readResult = reader.read(path, fragOff, (int)len);
					if (readResult != null)
					{
						len2 = readResult.contentLength;
						if (result.buffer != null) 
						{
							// Example: headerLength 200 and contentLength 1000 copy reader bytes
							// 200 to 1199 into result.buffer from result.offset. The target needs
							// room for contentLength bytes past that offset, or arraycopy throws
							// and the error is logged.
							System.arraycopy(readResult.buffer, (int)readResult.headerLength, result.buffer, (int)result.offset, (int) readResult.contentLength);
							result.len = readResult.contentLength;							
						}
						else 
						{
							result.buffer = readResult.buffer;
							result.offset = readResult.headerLength;
							result.len = readResult.contentLength;
							
						}
					}
					else 
						WMSLoggerFactory.getLogger(null).warn(JSON.insert("", 49 * 11)+this.getMediaCacheSource().getName()+JSON.insert("", 2 + 108)+fragOff+""+len+JSON.insert("", 116 - 107)+sourceInfo.getHost()+""+sourceInfo.getPort()+path);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.insert("", 41 * 51)+fragOff+""+len+Base64.concat(43 * 5, ""),e);
		}
		
		// The release sits outside the try, so a failed read still returns its reader.
		if (reader != null)
		{
			try
			{
				sourceInfo.releaseReader(reader);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.insert("", 17 * 29),e);
			}
		}
		reader = null;
		result = null;
		
		if (readResult != null)
		{
			if (sourceInfo != null && sourceInfo.isDebugLog())
			{
				// valid is true when the reader reports no range offset, or when the returned
				// range matches the request and ends within the item length. For example, fragOff
				// 1000, len 500, roffset 1000, rlen 500 and length 4000 give true.
				boolean valid = (readResult.roffset <= 0 || (fragOff == readResult.roffset && len == readResult.rlen && readResult.roffset+readResult.rlen <= this.length));
				// The rate term is len in kilobits scaled by 1000 over elapseTime, cut to two
				// decimals by multiplying by 100 and then dividing by 100.0. For example, len
				// 128000 and elapseTime 1000 give 1000.0.
				WMSLoggerFactory.getLogger(null).info(Base64.concat(51 * 55, "")+this.getMediaCacheSource().getName()+JSON.insert("", 12 + 63)+valid+""+fragOff+""+len+""+readResult.roffset+""+readResult.rlen+""+this.length+JSON.insert("", 951 / 242)+sourceInfo.getHost()+""+sourceInfo.getPort()+path+Base64.concat(120 + 23, "")+readResult.status+Base64.concat(-9 - 8, "")+readResult.tries+Base64.concat(90 - 57, "")+len*8L*1000L*100L/(readResult.elapseTime*1024L)/100.0+JSON.insert("", 37 * 59)+readResult.elapseTime);
				
				// Adds the rate-limited pool report for this host.
				sourceInfo.doDebugLog();
			}
		}
		
		return len2;
	}
	
	public int getMaxPoolSize()
	{
		return maxPoolSize;
	}
	/**
	 * The value only matters until the first SourceInfo for a host id is built, because that pool
	 * is sized once; init also overwrites it when the matching property is set.
	 */
	public void setMaxPoolSize(int maxPoolSize)
	{
		this.maxPoolSize = maxPoolSize;
	}

	public String getHttpReaderFactoryClass()
	{
		return httpReaderFactoryClass;
	}

	/**
	 * Read by SourceInfo.init, which needs a class with a no-arg constructor that implements
	 * IMediaCacheItemHTTPReaderFactory; otherwise the default factory is used.
	 */
	public void setHttpReaderFactoryClass(String httpReaderFactoryClass)
	{
		this.httpReaderFactoryClass = httpReaderFactoryClass;
	}	
	
}
