package com.lanteza.wms.http;

import java.io.OutputStream;

/*
 * An HTTP response as providers fill it.
 */
public interface IHTTPResponse
{
	public void setHeader(String name, String value);

	public void removeHeader(String name);

	public void setResponseCode(int code);

	public OutputStream getOutputStream();

	public int getHeaderSize();

	public boolean isHeadResponse();

	/**
	 * Setting true marks a HEAD response, which is sent without a body.
	 */
	public void setHeadResponse(boolean headResponse);
}
