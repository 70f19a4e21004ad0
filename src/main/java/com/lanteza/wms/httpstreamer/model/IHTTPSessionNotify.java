package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * Session lifecycle listener; both callbacks carry the owning application instance with the
 * session.
 */
public interface IHTTPSessionNotify
{
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance,IHTTPStreamerSession httpSession);
	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance,IHTTPStreamerSession httpSession);
}
