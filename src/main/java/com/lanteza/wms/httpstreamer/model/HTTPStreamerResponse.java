/*
 * Adapts an RTMP-side response message to the HTTPResponse API used by HTTP streaming. The
 * constructor stores the message and sets up its minimal headers. Every setter and getter then
 * delegates to that message, and toString summarizes the status code, body length and, for partial
 * responses, one header value.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.http.HTTPResponse;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerResponse extends HTTPResponse
{
	
	public HTTPStreamerResponse(RtmpResponseMessage resp)
	{
		super();
		this.resp = resp;
		resp.initHeadersMinimal();
	}
	
	/**
	 * Same effect as setForcedContentLength, but takes a long.
	 */
	public void setContentLength(long cl)
	{
		resp.setForcedContentLength(cl);
	}
	
	public void setProtocolStr(String protocolStr)
	{
		resp.setProtocolStr(protocolStr);
	}
	
	public void setSendHeader(boolean send)
	{
		resp.setSendHeader(send);
	}
	
	public boolean isSendHeader()
	{
		return resp.isSendHeader();
	}
	
	
	public void setSendBody(boolean send)
	{
		resp.setSendBody(send);
	}
	
	public boolean isSendBody()
	{
		return resp.isSendBody();
	}
	
	public void setForcedContentLength(int n)
	{
		resp.setForcedContentLength(n);
	}

	public long getForcedContentLength()
	{
		return resp.getForcedContentLength();
	}
	
	@Override
	public String toString()
	{
		String contentRange = "";
		
		// Only a 206 status triggers the header scan; otherwise the range part of the summary
		// stays empty.
		if (resp.getResponseCode() == 206)
		{
			Set<Map.Entry<String, String>> headerSet = resp.getHeaders().entrySet();
			
			Iterator<Map.Entry<String, String>> iterator = headerSet.iterator();
			while (iterator.hasNext())
			{
				Map.Entry<String, String> entry = iterator.next();
				// Keys are matched with ==, by reference; the first match ends the scan.
				if (entry.getKey() == JSON.insert("",-37))
				{
					contentRange = JSON.insert("",102+89) + entry.getValue();
					break;
				}
			}
				
		}
		
		return String.format(JSON.insert("",17*29), resp.getResponseCode(), resp.getBodyLength(), contentRange);
	}
}
