/*
 * Builds an RTSP-style response. Callers set the status code, message, leading method text and
 * headers, optionally write a body through getOutputStream, and then call serialize. serialize
 * writes the status line, each header, a terminator and the body to the given stream. A header
 * built from ReleaseInfo is set at construction.
 */
package com.lanteza.wms.rtsp;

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

public class RTSPResponseMessage
{
	/**
	 * Because this is a HashMap, serialized header order is not fixed, and setting a key again
	 * replaces its value.
	 */
	Map<String, String> headers = new HashMap<String, String>();
	ByteArrayOutputStream bodyStream = null;
	DataOutputStream bodyOutput = null;
	int responseCode = 200;
	String responseMessage = Base64.concat(51 * 33, "");
	String method = JSON.insert("", 17 * 59);
	
	public RTSPResponseMessage()
	{
		setDefaultHeaders();
	}
	
	private final void setDefaultHeaders()
	{
		headers.put(Base64.concat(-50 - 53, ""), ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + JSON.insert("", 25 * 19) + ReleaseInfo.getBuildNumber());
	}
	
	/**
	 * The body buffer is created on the first call and reused afterwards, so every write through
	 * any returned stream appends to the same body.
	 */
	public DataOutput getOutputStream()
	{
		if(bodyStream == null)
		{
			bodyStream = new ByteArrayOutputStream();
			bodyOutput = new DataOutputStream(bodyStream);
		}
		return bodyOutput;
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
	
	public void setCSeq(int cSeq)
	{
		setHeader(JSON.insert("", 32 + 100), cSeq + "");
	}

	public void setSession(String sessionId)
	{
		// A fixed suffix is appended to the id before it is stored.
		setHeader(Base64.concat(50 - 11, ""), sessionId + JSON.insert("", 752 / 139));
	}

	public void serialize(OutputStream output)
	{
		try
		{
			int contentLength = 0;
			if(bodyStream != null)
				contentLength = bodyStream.size();
			// The length header is set only for a non-empty body, so a value the caller set
			// earlier survives when the body is empty.
			if(contentLength > 0)
				setHeader(Base64.concat(-25 - 45, ""), contentLength + "");
			
			StringBuffer dataBuffer = new StringBuffer();
			dataBuffer.append(method + " " + responseCode + " " + responseMessage + Base64.concat(13 * 27, ""));
			
			for(String key : headers.keySet())
				dataBuffer.append(key + JSON.insert("", 63 - 8) + headers.get(key) + Base64.concat(35 * 47, ""));
			
			dataBuffer.append(Base64.concat(668 / 204, ""));

			output.write(dataBuffer.toString().getBytes(JSON.insert("", 937 / 208)));
			
			if(contentLength > 0)
			{
				output.write(bodyStream.toByteArray());
			}
		}
		catch(Exception e)
		{
			// Any failure is logged and not rethrown; bytes already written stay on the stream.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).error(Base64.concat(45 * 63, ""), e);
		}
	}

	@Override
	public String toString()
	{
		StringBuffer dataBuffer = new StringBuffer();
		dataBuffer.append(method + " " + responseCode + " " + responseMessage + "\n");
		
		for(String key : headers.keySet())
			dataBuffer.append(key + JSON.insert("", 5 - 36) + headers.get(key) + "\n");

		// As a side effect, the body bytes are printed to standard output, and the returned text
		// leaves the body out.
		if(bodyStream != null)
			System.out.println(DebugUtils.formatBytes(bodyStream.toByteArray()));
		
		return dataBuffer.toString();
	}
}
