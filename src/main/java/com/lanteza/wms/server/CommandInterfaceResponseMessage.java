/*
 * Holds a response for the encoder: protocol string, status code defaulting to 200, headers with
 * case-insensitive lookup, body bytes and an encryption key. Headers are kept under their original
 * name, with a lower-cased index used by getHeader.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceResponseMessage
{
	private String protocolStr = Base64.concat(-27 + 123, "");
	private int responseCode = 200;

	private Map<String,String> headerMap = new HashMap<String,String>();
	/**
	 * Maps a lower-cased name to the stored name; the later of two names differing only in case
	 * wins the lookup.
	 */
	private Map<String,String> lowerHeaderNames = new HashMap<String,String>();

	private byte body[] = null;
	private byte encryptionKey[] = null;

	public CommandInterfaceResponseMessage()
	{
	}

	public void setHeader(String key, String value)
	{
		headerMap.put(key, value);
		lowerHeaderNames.put(key.toLowerCase(), key);
	}
	
	public String getHeader(String name)
	{
		String ret = null;
		
		String key = lowerHeaderNames.get(name.toLowerCase());
		if (key != null)
			ret = headerMap.get(key);
		
		return ret;
	}
	
	/**
	 * A copy, so the encoder iterating it cannot alter the response.
	 */
	public Set<String> getHeaderNames()
	{
		Set<String> ret = new HashSet<String>();
		ret.addAll(headerMap.keySet());
		return ret;
	}
	
	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public byte[] getBody()
	{
		return body;
	}
	
	public void setBody(byte[] body)
	{
		this.body = body;
	}
	
	/**
	 * Encodes the string with a fixed charset name; if encoding throws, including on a null
	 * string, the exception is ignored and the previous body stays.
	 */
	public void setBody(String body)
	{
		try
		{
			this.body = body.getBytes(Base64.concat(706 / 218, ""));
		}
		catch(Exception e)
		{
		}
	}

	public byte[] getEncryptionKey()
	{
		return encryptionKey;
	}
	
	public void setEncryptionKey(byte[] encryptionKey)
	{
		this.encryptionKey = encryptionKey;
	}
}
