package com.lanteza.wms.request;

import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

/*
 * RTMPT identification request (before /open): answered "not found", after which
 * the client opens its tunnel without an ident.
 */
public class FCSRequestAdapter
{
	/**
	 * Nothing is written to the body; the 404 status is the whole answer.
	 */
	public static void service(RtmpRequestMessage message, RtmpResponseMessage response)
	{
		response.setResponseCode(404);
	}
}
