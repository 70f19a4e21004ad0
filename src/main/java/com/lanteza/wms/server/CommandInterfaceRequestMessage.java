/*
 * Holds one decoded request: method, path, protocol string, headers, query parameters, body and
 * the owning session. Headers and query parameters are each stored under their original name, with
 * a second map from the lower-cased name to that original, so lookups ignore case. decodeMessage
 * must run after setPath to fill in the query parameters.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

public class CommandInterfaceRequestMessage
{
	private String path = "";
	private String method = "";
	private String protocolStr = Base64.concat(584 / 138, "");

	private int contentLength = 0;
	private Map<String,String> headerMap = new HashMap<String,String>();
	/**
	 * Maps a lower-cased header name to the name as stored in headerMap. If two names differ only
	 * in case, headerMap keeps both, but lookup finds the later one.
	 */
	private Map<String,String> lowerHeaderNames = new HashMap<String,String>();

	private Map<String,String> queryParams = new HashMap<String,String>();
	private Map<String,String> lowerQueryNames = new HashMap<String,String>();

	private byte body[] = null;
	private IoSession ioSession = null;

	public CommandInterfaceRequestMessage()
	{
	}

	/**
	 * Splits the text after the first '?' in path with HTTPUtils.splitQueryStr and records each
	 * pair with its lower-cased name. Any exception is ignored, which keeps the parameters added
	 * so far; path itself keeps the query text.
	 */
	public void decodeMessage()
	{
		try
		{
			if (path != null)
			{
				int index = path.indexOf("?");
				if (index >= 0)
				{
					Map queryMap = HTTPUtils.splitQueryStr(path.substring(index+1));
					if (queryMap != null)
					{
						for(String key : (Set<String>)queryMap.keySet())
						{
							((Map)queryParams).put(key, queryMap.get(key));
							lowerQueryNames.put(key.toLowerCase(), key);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
		}
	}

	public void setHeader(String key, String value)
	{
		headerMap.put(key, value);
		lowerHeaderNames.put(key.toLowerCase(), key);
	}
	
	/**
	 * Case-insensitive: getHeader("HOST") finds a header set as "Host"; returns null when absent.
	 */
	public String getHeader(String name)
	{
		String ret = null;
		
		String key = lowerHeaderNames.get(name.toLowerCase());
		if (key != null)
			ret = headerMap.get(key);
		
		return ret;
	}
	
	public String getQueryParam(String name)
	{
		String ret = null;
		
		String key = lowerQueryNames.get(name.toLowerCase());
		if (key != null)
			ret = queryParams.get(key);
		
		return ret;
	}

	/**
	 * Returns a fresh copy, so changing the set does not affect the request; getHeaderNames does
	 * the same.
	 */
	public Set<String> getQueryNames()
	{
		Set<String> ret = new HashSet<String>();
		ret.addAll(queryParams.keySet());
		return ret;
	}
	
	public Set<String> getHeaderNames()
	{
		Set<String> ret = new HashSet<String>();
		ret.addAll(headerMap.keySet());
		return ret;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	/**
	 * The decoder sets this from the parsed header even when it stores no body, so it can differ
	 * from getBody().length.
	 */
	public void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}

	/**
	 * Returns the live map; entries put through it skip lowerHeaderNames, so getHeader does not
	 * find them.
	 */
	public Map<String, String> getHeaderMap()
	{
		return headerMap;
	}

	public byte[] getBody()
	{
		return body;
	}
	
	public void setBody(byte[] body)
	{
		this.body = body;
	}
	
	public IoSession getIoSession()
	{
		return ioSession;
	}

	public void setIoSession(IoSession ioSession)
	{
		this.ioSession = ioSession;
	}
}
