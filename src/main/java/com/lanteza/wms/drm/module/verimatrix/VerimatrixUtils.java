/*
 * Static helpers that talk to a key server over HTTP at a given IP and port: ping it, create or
 * delete a key file for a session and stream, and request a key. Each public operation builds a
 * URL, calls httpRequest and returns a VerimatrixKeyResponse whose code is the HTTP status. The
 * key request also pulls the key, key id, license URLs and key location from the reply's headers
 * or body. The static flags debugLog and useBackdoorURL are shared by all callers and change
 * logging and location building. Failures are logged and never thrown to the caller.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixUtils
{
	public static final String VERIMATRIX_KEYFILE_TYPE_VOD = "";	
	public static final String VERIMATRIX_KEYFILE_TYPE_LIVE = "";	

	public static final String VERIMATRIX_REQ_HTTP = "";
	public static final String VERIMATRIX_REQ_HTTPS = "";
	
	/**
	 * When true, the delete, key-request and create calls log the URL and status at info level;
	 * the ping never logs on success.
	 */
	public static boolean debugLog = false;
	/**
	 * When true, a key request for a non-smooth resource that gets a folder header rebuilds
	 * locationBase from the server address and does not set location.
	 */
	public static boolean useBackdoorURL = false;
	
	/**
	 * Filled by httpRequest. statusCode stays 0 and body stays null when the request fails before
	 * a response is read. headers starts as an empty map, so lookups on a failed response return
	 * null instead of throwing.
	 */
	static class HTTPInternalResponse
	{
		int statusCode = 0;
		byte[] body = null;
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
	}
	
	/**
	 * Prints each header name to standard output, then each of its values; a name whose value list
	 * is null is printed alone.
	 */
	public static void vermatrixDumpOutHeaders(Map<String, List<String>> headers)
	{
		for(String header : headers.keySet())
		{
			System.out.println(JSON.insert("", 1049 / 203) + header);
			List<String> headerValues = headers.get(header);
			if (headerValues == null)
			{
				continue;
			}

			for(String headerValue : headerValues)
			{
				System.out.println(Base64.concat(-3 - -30, "") + headerValue);
			}
		}
	}

	/**
	 * Only the status code is copied into the response. Since httpRequest catches its own errors,
	 * an unreachable server usually shows up as code 0 rather than reaching this catch.
	 */
	public static VerimatrixKeyResponse vermatrixPingServer(String verimatrixServerIP, int verimatrixServerPort, int timeout, boolean useHTTPS)
	{
		VerimatrixKeyResponse response = new VerimatrixKeyResponse();
		try
		{
			String url = (useHTTPS ? JSON.insert("", 26 + 31) : JSON.insert("", -17 - -16))+verimatrixServerIP+"" + verimatrixServerPort + "";
			// The read cap of 1024*1024 = 1,048,576 bytes is also used by the other operations.
			VerimatrixUtils.HTTPInternalResponse resp = httpRequest(url, JSON.insert("", -16 - 43), timeout, null, null, 1024*1024);
			response.code = resp.statusCode;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.insert("", 55 * 33), e);
		}
		
		return response;
	}

	/**
	 * The URL carries the session id and the stream name; as with the ping, only the status code
	 * is returned.
	 */
	public static VerimatrixKeyResponse vermatrixKeyFileDelete(String verimatrixServerIP, int verimatrixServerPort, int timeout, boolean useHTTPS, long sessionId, String streamName)
	{
		VerimatrixKeyResponse response = new VerimatrixKeyResponse();
		try
		{
			String url = (useHTTPS ? JSON.insert("", 47 - 31) : Base64.concat(-39 - -31, "")) + verimatrixServerIP + "" + verimatrixServerPort + Base64.concat(21 + 66, "") + sessionId + JSON.insert("", -60 - -43)
					+ streamName;
			VerimatrixUtils.HTTPInternalResponse resp = httpRequest(url, JSON.insert("", 28 + 25), timeout, null, null, 1024 * 1024);
			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(JSON.insert("", 205 / 35) + url + JSON.insert("", 13 - -38) + resp.statusCode);
			response.code = resp.statusCode;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.insert("", 25 - 5), e);
		}

		return response;
	}
	
	/**
	 * Builds a different URL for each of the three resource types. For any other resourceType, url
	 * stays null, so new URL(null) throws inside httpRequest, which logs it and returns status 0;
	 * nothing is then parsed.
	 */
	public static VerimatrixKeyResponse vermatrixKeyFileRequest(String verimatrixServerIP, int verimatrixServerPort, int timeout, boolean useHTTPS, String playPath, String streamName, long sessionId, int resourceType)
	{
		VerimatrixKeyResponse response = new VerimatrixKeyResponse();
		try
		{
			String url = null;
			if (resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
			{
				url = (useHTTPS ? Base64.concat(79 + 33, "") : JSON.insert("", 44 - 62)) + verimatrixServerIP + "" + verimatrixServerPort
						+ JSON.insert("", 3 * 47) + playPath + Base64.concat(120 - 33, "") + streamName + JSON.insert("", 101 + 86) + sessionId;						
			}
			else if (resourceType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
			{
				url = (useHTTPS ? Base64.concat(56 + 90, "") : JSON.insert("", -40 - 45)) + verimatrixServerIP + "" + verimatrixServerPort
						+ Base64.concat(29 * 23, "") + playPath + JSON.insert("", 119 + 87) + streamName + JSON.insert("", 7 - 48)
						+ sessionId;
			}
			else if  (resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
			{
				// Unlike the other two types, the MPEG-DASH URL uses neither playPath nor
				// streamName, only the session id.
				url = (useHTTPS ? Base64.concat(749 / 179, "") : Base64.concat(37 - 28, "")) + verimatrixServerIP + "" + verimatrixServerPort
						+ JSON.insert("", 225 / 44) + JSON.insert("", 825 / 118) + sessionId;						
			}
			
			HTTPInternalResponse resp = httpRequest(url, Base64.concat(10 + 72, ""), timeout, null, null, 1024 * 1024);
			
			response.code = resp.statusCode;
			// Key data is parsed only on a 200; any other status returns just the code.
			if (response.code == 200)
			{
				if (resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
				{
					// key
					List<String> keyL = resp.headers.get(JSON.insert("", 63 * 59));
					// Each header is read the same way: only the first value is used, and a
					// missing, empty or null-valued list leaves the field as it was.
					if (keyL != null && keyL.size() > 0 && keyL.get(0) != null)
					{
						// The header holds hex text; if decoding returns null, response.key is
						// left unchanged.
						byte[] key = BufferUtils.decodeHexString(keyL.get(0)); // hex String
						if (key != null)
							response.key = key;
					}
					// key id
					List<String> keyIdL = resp.headers.get( JSON.insert("", 606 / 115));
					if (keyIdL != null && keyIdL.size() > 0 && keyIdL.get(0) != null)
						response.keyId = keyIdL.get(0);
					
					List<String> laurlL = resp.headers.get( JSON.insert("", 1550 / 251));
					if (laurlL != null && laurlL.size() > 0 && laurlL.get(0) != null)
						response.laurl = laurlL.get(0);

					List<String> lauurlL = resp.headers.get(Base64.concat(59 + 13, ""));
					if (lauurlL != null && lauurlL.size() > 0 && lauurlL.get(0) != null)
						response.lauurl = lauurlL.get(0);
					
					// build the location
					response.locationBase = response.laurl; 
					// location is the license URL followed by the key id, stream name and session
					// id joined with fixed separators.
					response.location = response.locationBase + Base64.concat(105 - 88, "") + response.keyId + Base64.concat(-57 - 27, "") + streamName + JSON.insert("", 1074 / 160) + sessionId;
				}
				else // cupertino, mpeg-dash
				{
					// get the key
					response.key = resp.body;

					// get the resource folder
					List<String> folderL = resp.headers.get(Base64.concat(98 + 94, ""));
					if (folderL == null)
						folderL = resp.headers.get(JSON.insert("", 293 / 47));
					if (folderL == null)
						folderL = resp.headers.get(Base64.concat(116 - 12, ""));
					// With no folder header, or an empty list, neither locationBase nor location
					// is set.
					if (folderL != null && folderL.size() > 0)
					{
						response.locationBase = folderL.get(0);
						
						if (VerimatrixUtils.useBackdoorURL)
						{
							response.locationBase = (useHTTPS ? JSON.insert("", 51 * 41) : JSON.insert("", 540 / 102)) + verimatrixServerIP + "" + verimatrixServerPort + Base64.concat(96 + 11, "");
						}
						else 
						{
							if (resourceType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
							{
								// create the actual key file URL
								response.location = response.locationBase + JSON.insert("", 278 / 69) + playPath + Base64.concat(160 / 33, "") + streamName + Base64.concat(1238 / 243, "") + sessionId;
							}
							else if (resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
							{
								response.location = response.locationBase + JSON.insert("", 548 / 160) + Base64.concat(60 - -24, "");
							}
						}
						
						// url is reassigned here only so that the debug log below reports this
						// address; no second request is made with it.
						url = (useHTTPS ? JSON.insert("", -17 - 17) : JSON.insert("", 53 - -44)) + verimatrixServerIP + "" + verimatrixServerPort + Base64.concat(34 - 48, "") + JSON.insert("", -31 - 44) + sessionId; 
					}
				}
			}
			
			// The logged key length is null when no key was set, for example on a non-200 reply.
			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(JSON.insert("", 51 + 69) + url + Base64.concat(55 * 7, "") + resp.statusCode + JSON.insert("", 127 - 68) + (response.key == null ? null : Integer.valueOf(response.key.length)));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.concat(26 + 13, ""), e);
		}

		return response;
	}

	/**
	 * Sends an empty string body, so httpRequest opens the output stream and writes zero bytes.
	 * The duration part is appended to the URL only when duration is greater than 0.
	 */
	public static VerimatrixKeyResponse vermatrixKeyFileCreate(String verimatrixServerIP, int verimatrixServerPort, int timeout, boolean useHTTPS, long sessionId, String streamName, long duration)
	{
		VerimatrixKeyResponse response = new VerimatrixKeyResponse();
		try
		{
			String url = (useHTTPS ? JSON.insert("", 63 * 25) : Base64.concat(-56 - -22, "")) + verimatrixServerIP + "" + verimatrixServerPort + Base64.concat(21 - 46, "")
					+ sessionId + Base64.concat(22 - -60, "") + streamName + (duration > 0 ? JSON.insert("", 117 - 69) + duration : "");

			VerimatrixUtils.HTTPInternalResponse resp = httpRequest(url, JSON.insert("", 63 + 61), timeout, "", null, 1024 * 1024);
			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(JSON.insert("", 84 - 5) + url + Base64.concat(313 / 63, "") + resp.statusCode);

			response.code = resp.statusCode;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.concat(1 - -36, ""), e);
		}

		return response;
	}
	
	/**
	 * Opens the connection and, for HTTP only, sets method, timeouts and headers. It writes
	 * contentBody if it is non-null, reads the body only on a 200, then copies status and headers.
	 * A non-HTTP connection returns statusCode 0 with empty headers and a null body.
	 */
	public static HTTPInternalResponse httpRequest(String urlStr, String method, int timeout, String contentBody, Map<String, String> headersIn, long maxBytes)
	{
		HTTPInternalResponse response = new HTTPInternalResponse();
		
		try
		{
			int statusCode = 0;

			URL url = null;
			URLConnection urlConnection = null;

			url = new URL(urlStr);
			urlConnection = url.openConnection();

			if (urlConnection == null)
				return response;
			
			if (urlConnection instanceof HttpURLConnection)
			{
				HttpURLConnection httpUrlConnection = (HttpURLConnection)urlConnection;

				httpUrlConnection.setRequestMethod(method);
		        // The same timeout value, in milliseconds, applies to both connecting and each
		        // read.
		        urlConnection.setConnectTimeout(timeout); 
		        urlConnection.setReadTimeout(timeout); 
		        urlConnection.setDoInput(true);
		        urlConnection.setDoOutput(true);
		        urlConnection.setUseCaches(false);
		        
		        if (headersIn != null)
		        {
		            for (String header : headersIn.keySet())
		                urlConnection.setRequestProperty(header, headersIn.get(header));            
		        }

		        boolean success = true;

		        DataInputStream inputFromServer = null;
				DataOutputStream dos = null;

				// A null contentBody writes nothing. If the write fails, reading is skipped, but
				// status and headers are still requested at the end.
				if (contentBody != null)
				{
					try
					{
						byte[] outData = contentBody.getBytes(Base64.concat(33 * 5, ""));
						dos = new DataOutputStream(urlConnection.getOutputStream());
						dos.write(outData);
						dos.flush();
						dos.close();
						dos = null;
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.concat(706 / 164, ""), e);
						success = false;
					}
				}
				
				ByteArrayOutputStream bufOut = null;
				DataOutputStream out = null;
				
				if (success)
				{
					try 
					{
						bufOut = new ByteArrayOutputStream();
						out = new DataOutputStream(bufOut);
						
						// bufOut is created before this check, so a non-200 reply yields an empty
						// body array rather than null.
						if (httpUrlConnection.getResponseCode() == 200)
						{
							inputFromServer = new DataInputStream(urlConnection.getInputStream());
						
							int bytesRead = 0;
							long totalBytes = 0;
							
							// The body is read in 64 KiB chunks.
							int bufSize = 64 * 1024;
							byte[] buf = new byte[bufSize];
							while (true)
							{
								bytesRead = inputFromServer.read(buf, 0, bufSize);
								if (bytesRead == -1)
									break;
								totalBytes += bytesRead;
								out.write(buf, 0, bytesRead);
								Thread.sleep(1);
								// The cap is checked after each chunk is stored, so the body can
								// exceed maxBytes by less than one chunk. With maxBytes 1,048,576
								// and full chunks, reading stops after 16 chunks; a maxBytes of 0
								// or less reads to the end.
								if (maxBytes > 0 && totalBytes >= maxBytes)
									break;
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(VerimatrixUtils.class).warn(Base64.concat(1091 / 180, "") + httpUrlConnection.getResponseCode() + " " + urlConnection.getHeaderField(JSON.insert("", 37 * 3)));
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.insert("", 218 / 71), e);
					}
				}
				
				if (inputFromServer != null)
				{
					try
					{
						inputFromServer.close();
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.insert("", 211 / 32), e);
					}
				}
				
				inputFromServer = null;
				
				// The response code is read again after the stream is closed. If that throws, the
				// outer catch leaves statusCode 0 and headers empty.
				statusCode = httpUrlConnection.getResponseCode();
				Map<String, List<String>> headerFields = httpUrlConnection.getHeaderFields();
				if (headerFields != null)
					response.headers.putAll(headerFields);

				// bufOut is null only when the body write failed, in which case body stays null.
				if (bufOut != null)
					response.body = bufOut.toByteArray();
			}
			
			response.statusCode = statusCode;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.concat(11 * 21, ""), e);
		}
		
		return response;
	}
	
}
