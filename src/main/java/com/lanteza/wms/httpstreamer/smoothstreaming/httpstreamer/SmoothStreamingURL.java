package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.directstreaming.httpstreamer.DirectStreamingURL;

// A Smooth Streaming request path: parsed like a direct streaming path (app, app instance, stream name, query)
public class SmoothStreamingURL extends DirectStreamingURL
{
	/**
	 * Adds nothing of its own; both arguments go unchanged to DirectStreamingURL.
	 */
	public SmoothStreamingURL(String url, boolean touchStreamName)
	{
		super(url, touchStreamName);
	}
}
