package com.lanteza.wms.mediacache.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Maps a request's context to the media name used to find the cache source.
 */
public interface IMediaCacheContextMapper
{
	/**
	 * Called with the cache this mapper serves, before any name is mapped.
	 */
	public void init(MediaCache mediaCache);

	public String getMediaNameFromContext(IApplicationInstance appInstance, IMediaStream stream, String rootPath, String mediaName, String defaultExtension);
}
