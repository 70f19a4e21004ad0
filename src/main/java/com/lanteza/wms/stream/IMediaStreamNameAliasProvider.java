package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * Maps a requested stream name to the name actually used.
 */
public interface IMediaStreamNameAliasProvider
{
	/**
	 * Used for play requests.
	 */
	public String resolvePlayAlias(IApplicationInstance appInstance, String name);
	/**
	 * Used for publish and stream requests.
	 */
	public String resolveStreamAlias(IApplicationInstance appInstance, String name);
}
