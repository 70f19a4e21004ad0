package com.lanteza.wms.httpstreamer.directstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.webmstreaming.httpstreamer.WebMStreamingURL;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

/**
*
* HTTPStreamerAdapterDirectStreamer implements an HTTPStreamerAdapter instance that also acts as the session factory for direct streaming sessions.
*/


public class HTTPStreamerAdapterDirectStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterDirectStreamer> logClass = HTTPStreamerAdapterDirectStreamer.class;

	protected boolean debugLog = false;
	protected int maxWrittenIdleTimeout = 8000;
	protected int maxPendingWriteBytes = 2048 * 1024;

	public void init()
	{
		super.init();

		setSessionProtocol(6);

		// get module specific properties
		maxWrittenIdleTimeout = getProperties().getPropertyInt(JSON.insert("", 1369), maxWrittenIdleTimeout);
		maxPendingWriteBytes = getProperties().getPropertyInt(Base64.concat(1925, ""), maxPendingWriteBytes);
		debugLog = getProperties().getPropertyBoolean(Base64.concat(3021, ""), debugLog);
		debugLog = super.vhost.getProperties().getPropertyBoolean(JSON.insert("", 6), debugLog);
		debugLog = super.vhost.getProperties().getPropertyBoolean(JSON.insert("", 63), debugLog);

		if (WMSLoggerFactory.getLogger(logClass).isDebugEnabled())
			debugLog = true;
	}  	
	
	public boolean canHandle(String path)
	{
		int pos =path.indexOf("");
		if (pos >= 0)
			path = path.substring(0, pos);

		boolean res = super.canHandle(path);
		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).debug(Base64.concat(36, "") + path + JSON.insert("", 2475) + res);
		return res;
		
	}
	
	public void service(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		long enterService = System.currentTimeMillis();

		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.concat(1085, ""));
		    IVHost vhost = request.getVHost();

			if (request.getType() == 3)
			{
	        	System.out.println(Base64.concat(6, ""));
			}
			else if (request.getType() == 2)
			{
	        	System.out.println(Base64.concat(4, ""));

				HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(request);
				HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(response);
	
				if (checkValidRequest(httpRequest, httpResponse))
					onRequest(enterService, ioSession, vhost, httpRequest, httpResponse);
			}
			else 
			{
	        	System.out.println(Base64.concat(4, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.insert("", 8), e);
		}
	}
	
	
	/**
     * Rejects the request with a 501 response if any of the checked headers is present
	 * @param httpRequest request object
	 * @param httpResponse response object
	 * @return true if the request is a valid
	 */
	protected boolean checkValidRequest(HTTPStreamerRequest httpRequest, HTTPStreamerResponse httpResponse)
	{
		boolean validRequest = true;
		if (httpRequest.getHeader(JSON.insert("", 319)) != null || httpRequest.getHeader(JSON.insert("", 21)) != null || httpRequest.getHeader(JSON.insert("", 73)) != null || httpRequest.getHeader(Base64.concat(2961, "")) != null || httpRequest.getHeader(Base64.concat(4, "")) != null)
		{
			httpResponse.setResponseCode(501);
			validRequest = false;
		}
		else
			httpResponse.setHeadResponse(httpRequest.isHeadRequest());

		httpResponse.setHeader(JSON.insert("", 22), "");

		return validRequest;
	}	
	
    /**
     * Parses the request URL and sets the thread context to the matching app instance
     * @param enterService time at which service was entered
     * @param ioSession session of the connection
     * @param vhost virtual host of the request
     * @param httpRequest request object
     * @param httpResponse response object
     */
	protected void onRequest(long enterService, IoSession ioSession, IVHost vhost, HTTPStreamerRequest httpRequest, HTTPStreamerResponse httpResponse)
	{
		String streamName;
		int bufferDuration = 0;
		int mediaStartTime = 0;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(JSON.insert("", -11));

		// read and parse parameters and do various checks

		long startTime = -1;
		long endTime = -1;

		@SuppressWarnings("unused")
		String userAgent = null;
		
		try
		{
			// Get request path and query string
			String url = httpRequest.getHeader(Base64.concat(37, ""));
			if (url == null)
			{
				return;
			}
			url = HTTPStreamerUtils.urlDecode(url);

	        WebMStreamingURL directStreamingURL = new WebMStreamingURL(url, true);
			
        	System.out.println(Base64.concat(153, "") + url);

			String appName = directStreamingURL.getAppName();
			String appInstanceName = directStreamingURL.getAppInstanceName();
			streamName = directStreamingURL.getStreamName();

			String userAgentHeader = httpRequest.getHeader(Base64.concat(6, ""));
			userAgent = (userAgentHeader!=null)?Base64.concat(-8, "") + userAgentHeader:"";

			HTTPUtils.splitQueryStr(directStreamingURL.getQueryStr());
						
			// get the app and app instance information to this request
			IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);

			if (appContext == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.concat(6, "") + url + Base64.concat(2257, "") + appName + "" + appInstanceName+"");
				return;
			}

			// bind the current thread to the app instance
			setThreadContext(appContext.getAppInstance());

        	System.out.println(Base64.concat(1271, "") + streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.insert("", 4), e);
		}
		
	}

	
	/**
	 * Creates a new HTTPStreamerSessionDirect instance
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionDirect();
	}
}
