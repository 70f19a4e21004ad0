package com.lanteza.wms.mediacache.impl;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacache.model.IMediaCacheItem;

/**
 * Makes the HTTP byte readers of an HTTP cache item's reader pool, each set up with the source's address and settings.
 */
public class MediaCacheItemHTTPReaderFactory implements IMediaCacheItemHTTPReaderFactory
{
	/**
	 * Kept for the pool's item; create() does not read it.
	 */
	protected IMediaCacheItem mediaCacheItem = null;
	protected String host = null;
	protected int port = 80;
	protected String proxyHost = null;
	protected int proxyPort = 80;
	protected boolean requestFullURL = false;
	protected int readTimeout = 6000;
	protected int connectionTimeout = 6000;
	protected int readRetries = 3;
	protected int sendBufferSize = 8000;
	protected int receiveBufferSize = 65000;
	/**
	 * Starts empty and only grows through addProperties; every reader made later gets this merged
	 * set.
	 */
	protected WMSProperties properties = new WMSProperties();

	public void setMediaCacheItem(IMediaCacheItem mediaCacheItem)
	{
		this.mediaCacheItem = mediaCacheItem;
	}

	public void setDestinationAddress(String host, int port)
	{
		this.host = host;
		this.port = port;
	}

	public void setProxyAddress(String host, int port)
	{
		this.proxyHost = host;
		this.proxyPort = port;
	}

	public void setRequestFullURL(boolean requestFullURL)
	{
		this.requestFullURL = requestFullURL;
	}

	public void setReadTimeout(int readTimeout)
	{
		this.readTimeout = readTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public void setReadRetries(int readRetries)
	{
		this.readRetries = readRetries;
	}

	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	/**
	 * Merges into the factory's own set instead of replacing it, so several calls add up.
	 */
	public void addProperties(WMSProperties properties)
	{
		this.properties.putAll(properties);
	}

	public void init()
	{
	}

	/**
	 * Each call builds and initialises a new reader from the current settings; readers made
	 * earlier keep the address, timeouts, retries and buffer sizes they were given.
	 */
	public IMediaCacheHTTPByteReader create()
	{
		MediaCacheHTTPByteReader reader = new MediaCacheHTTPByteReader();
		// Properties go in before the explicit settings and before init(), so init() sees both.
		reader.addProperties(properties);
		reader.setDestinationAddress(host, port);
		reader.setProxyAddress(proxyHost, proxyPort);
		reader.setRequestFullURL(requestFullURL);
		reader.setReadTimeout(readTimeout);
		reader.setConnectionTimeout(connectionTimeout);
		reader.setMaxRetries(readRetries);
		reader.setSendBufferSize(sendBufferSize);
		reader.setReceiveBufferSize(receiveBufferSize);
		reader.init();
		return reader;
	}

	/**
	 * Accepts null so callers can release a reader that was never created.
	 */
	public void destroy(IMediaCacheHTTPByteReader reader)
	{
		if (reader != null)
			reader.close();
	}
}
