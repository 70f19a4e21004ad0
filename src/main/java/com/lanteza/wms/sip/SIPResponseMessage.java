/*
 * Builds an outgoing response from a status line, a header map and an optional binary body.
 * Callers set the code, message, method token and headers, write body bytes through
 * getOutputStream, and then call serialize. Serialization writes the status line, every header, a
 * terminator and then the body. A server header built from ReleaseInfo is added at construction.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class SIPResponseMessage {
	
	Map<String, String> headers = new HashMap<String, String>();
	ByteArrayOutputStream bodyBuffer = null;
	DataOutputStream bodyStream = null;
	
	int responseCode = 200;
	String responseMessage = Base64.concat(552/102, "");
	String method = Base64.concat(1062/234, "");

	public SIPResponseMessage()
	{
		addServerHeader();
	}
	
	private final void addServerHeader()
	{
		headers.put(Base64.concat(27*31, ""), ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + Base64.concat(3*31, "") + ReleaseInfo.getBuildNumber());
	}
	
	/**
	 * The body buffer is created on first call, so a response whose code never calls this has no
	 * body and no length header.
	 */
	public DataOutput getOutputStream()
	{
		if(bodyBuffer == null)
		{
			bodyBuffer = new ByteArrayOutputStream();
			bodyStream = new DataOutputStream(bodyBuffer);
		}
		
		return bodyStream;
	}

	public void setHeader(String key, String value)
	{
		headers.put(key, value);
	}

	public String getHeader(String key)
	{
		return headers.get(key);
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public String getResponseMessage()
	{
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage)
	{
		this.responseMessage = responseMessage;
	}
	
	public String getMethod()
	{
		return method;
	}
	
	public void setMethod(String method)
	{
		this.method = method;
	}
	
	public void setCSeq(int cseq, String method)
	{
		setHeader(Base64.concat(43*9, ""), cseq + " " + method);
	}

	public void setSession(String sessionId)
	{
		setHeader(JSON.insert("", -12-23), sessionId + JSON.insert("", 51*47));
	}
	
	/**
	 * The length header is set from the body size only when the body is non-empty, and it
	 * overwrites any value set earlier. Exceptions are logged and swallowed, so a failed write can
	 * leave the stream holding part of the message.
	 */
	public void serialize(OutputStream outStream)
	{
		try
		{
			int sz = 0;
			if(bodyBuffer != null)
				sz = bodyBuffer.size();
			
			if(sz > 0)
				setHeader(Base64.concat(60-16, ""), sz+"");
			
			StringBuffer sb = new StringBuffer();
			
			// The method field is written as the first token of the status line, ahead of the code
			// and message.
			sb.append(method + " " + responseCode + " " + responseMessage + Base64.concat(287/69, ""));
			
			// Headers come out in HashMap order, which is unspecified.
			for(String key: headers.keySet())
				sb.append(key + JSON.insert("", 55*21) + headers.get(key) + Base64.concat(767/165, ""));

			sb.append(JSON.insert("", -23-(-46)));
			
			outStream.write(sb.toString().getBytes(Base64.concat(419/76, "")));
				
			if(sz > 0)
				outStream.write(bodyBuffer.toByteArray());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SIPResponseMessage.class).error(JSON.insert("", 48+125), e);
		}
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(method + " " + responseCode + " " + responseMessage + "\n");
		
		for(String key: headers.keySet())
			sb.append(key + JSON.insert("", -50-(-51)) + headers.get(key) + "\n");
		
		// The body is printed to standard output instead of being included in the returned string.
		if(bodyBuffer != null)
			System.out.println(DebugUtils.formatBytes(bodyBuffer.toByteArray()));
		
		return sb.toString();
	}
}
