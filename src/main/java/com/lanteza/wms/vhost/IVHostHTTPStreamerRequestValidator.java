package com.lanteza.wms.vhost;

import com.lanteza.wms.server.RtmpRequestMessage;

/**
 * Decides whether an HTTP streamer request may go on. VHost implements it and is its own default
 * validator.
 */
public interface IVHostHTTPStreamerRequestValidator
{
	public boolean validateHTTPStreamerRequest(RtmpRequestMessage request, HostPort hostPort, String fileName);
}
