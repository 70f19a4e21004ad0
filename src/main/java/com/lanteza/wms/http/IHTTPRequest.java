package com.lanteza.wms.http;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/*
 * An HTTP request as providers see it.
 */
public interface IHTTPRequest
{
	/**
	 * Reads parameters from the body into the parameter set; decode selects decoding of the
	 * values.
	 */
	public void parseBodyForParams(boolean decode);

	public void parseBodyForParams();

	public String getHeader(String name);

	public int getIntHeader(String name);

	public Set<String> getHeaderNames();

	public Map<String, String> getHeaderMap();

	public String getMethod();

	public String getQueryString();

	public int getContentLength();

	public String getRequestURI();

	public String getRequestURL();

	public String getContentType();

	/**
	 * Returns one value for a name; getParameterValues and getParameterMap give all values.
	 */
	public String getParameter(String name);

	public Set<String> getParameterNames();

	public String[] getParameterValues(String name);

	public Map<String, List<String>> getParameterMap();

	public InputStream getInputStream();

	public String getProtocol();

	public String getScheme();

	public String getServerName();

	public int getServerPort();

	public String getRemoteAddr();

	public String getRemoteHost();

	public boolean isSecure();

	public Locale getLocale();

	public String getPath();

	public byte[] getHeaderBytes();

	public byte[] getMsgBytes();

	/**
	 * True for HEAD requests, whose response carries no body.
	 */
	public boolean isHeadRequest();
}
