package com.lanteza.wms.http;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;

/*
 * IHTTPResponse on the server's response message.
 */
public class HTTPResponse implements IHTTPResponse
{
	/**
	 * Every call except the head flag getter goes to resp, so it must be set before use.
	 */
	protected RtmpResponseMessage resp = null;
	protected boolean headResponse = false;

	public HTTPResponse()
	{
	}

	public HTTPResponse(RtmpResponseMessage resp)
	{
		this.resp = resp;
	}

	public void setHeader(String name, String value)
	{
		resp.setHeader(name, value);
	}

	public void removeHeader(String name)
	{
		resp.removeHeader(name);
	}

	public void setResponseCode(int code)
	{
		resp.setResponseCode(code);
	}

	public OutputStream getOutputStream()
	{
		return resp.getOutputStream();
	}

	public int getHeaderSize()
	{
		return resp.getHeaderSize();
	}

	public boolean isHeadResponse()
	{
		return headResponse;
	}

	/**
	 * The message's body sending follows this flag: off for a HEAD response, on otherwise.
	 */
	public void setHeadResponse(boolean headResponse)
	{
		this.headResponse = headResponse;
		resp.setSendBody(!headResponse);
	}
}
