package com.lanteza.wms.httpstreamer.webmstreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.directstreaming.httpstreamer.DirectStreamingURL;

// A WebM request path: parsed like a direct streaming path (app, app instance, stream name, query)
public class WebMStreamingURL extends DirectStreamingURL
{
	/**
	 * All parsing is done by DirectStreamingURL; touchStreamName is passed through unchanged.
	 */
	public WebMStreamingURL(String url, boolean touchStreamName)
	{
		super(url, touchStreamName);
	}
}
