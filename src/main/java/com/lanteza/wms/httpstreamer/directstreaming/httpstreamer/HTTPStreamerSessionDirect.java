package com.lanteza.wms.httpstreamer.directstreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;

// HTTP session of a direct (progressive) stream
public class HTTPStreamerSessionDirect extends HTTPStreamerSessionBase
{
	/**
	 * Every session of this type carries session protocol 6 from construction.
	 */
	public HTTPStreamerSessionDirect()
	{
		super();
		setSessionProtocol(6);
	}
}
