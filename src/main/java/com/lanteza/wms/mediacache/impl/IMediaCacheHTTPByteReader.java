package com.lanteza.wms.mediacache.impl;

import com.lanteza.wms.application.WMSProperties;

public interface IMediaCacheHTTPByteReader
{
	public void init();

	public void addProperties(WMSProperties properties);

	public void setDestinationAddress(String host, int port);

	public void setProxyAddress(String host, int port);

	public void setRequestFullURL(boolean requestFullURL);

	public void setMaxRetries(int maxRetries);

	public void setReadTimeout(int readTimeout);

	public void setConnectionTimeout(int connectionTimeout);

	public void setSendBufferSize(int sendBufferSize);

	public void setReceiveBufferSize(int receiveBufferSize);

	public MediaCacheHTTPByteReaderResult head(String path);

	/**
	 * Ranged read of len bytes at offset. The result records the range the server answered.
	 */
	public MediaCacheHTTPByteReaderResult read(String path, long offset, int len);

	public void close();
}
