package com.lanteza.wms.httpstreamer.model;

// Result of looking up (or creating) a request's HTTP streamer session
public class HTTPSessionGetResponse
{
	public IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * True for a newly created session and also when a pending request id was reused.
	 */
	public boolean didCreate = false;
}
