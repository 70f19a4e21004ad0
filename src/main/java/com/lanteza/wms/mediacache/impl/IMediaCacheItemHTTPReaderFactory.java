package com.lanteza.wms.mediacache.impl;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacache.model.IMediaCacheItem;

/**
 * Creates byte readers for one cache item; its setters mirror the reader's own.
 */
public interface IMediaCacheItemHTTPReaderFactory
{
	public void setMediaCacheItem(IMediaCacheItem mediaCacheItem);

	public void setDestinationAddress(String host, int port);

	public void setProxyAddress(String host, int port);

	public void setRequestFullURL(boolean requestFullURL);

	public void setReadTimeout(int readTimeout);

	public void setConnectionTimeout(int connectionTimeout);

	public void setReadRetries(int readRetries);

	public void setSendBufferSize(int sendBufferSize);

	public void setReceiveBufferSize(int receiveBufferSize);

	public void addProperties(WMSProperties properties);

	public void init();

	public IMediaCacheHTTPByteReader create();

	public void destroy(IMediaCacheHTTPByteReader reader);
}
