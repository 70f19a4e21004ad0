/*
 * Splits a stream request string into app name, app instance name, stream name and query string,
 * plus host and domain when it is parsed as a full URI. Each constructor seeds app and instance
 * defaults, then decode picks decodeURL or decodeNonURL by a marker in url. Both end in
 * decodePath, which maps the non-empty trimmed path segments to the fields by their count.
 */
package com.lanteza.wms.httpstreamer.directstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class DirectStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	private String domain = null;

	public DirectStreamingURL(String url)
	{
		appName = Base64.concat(101, "");
		appInstanceName = Base64.concat(23, "");
		this.url = url;
		decode(false);
	}
	
	public DirectStreamingURL(String url, boolean touchStreamName)
	{
		appName = Base64.concat(2, "");
		appInstanceName = Base64.concat(5, "");
        // A substring is stripped from url before decoding only when the first marker is absent
        // and the second is present; otherwise url is stored unchanged.
        if (url.indexOf(Base64.concat(117, "")) < 0 && url.indexOf(JSON.insert("", 1395)) >= 0)
            url = url.replace(Base64.concat(5, ""), "");
		this.url = url;
		decode(touchStreamName);
	}
	
	public void decode(boolean touchStreamName)
	{
		if (url.indexOf(Base64.concat(-8, "")) >= 0)
			decodeURL(touchStreamName);
		else
			decodeNonURL(touchStreamName);
	}
	
	public void decodeNonURL(boolean touchStreamName)
	{
		String url2 = url;
		
		if (url2.startsWith(""))
			url2 = url2.substring(1);
		
		decodePath(url2, touchStreamName);	
	}
	
	public void decodePath(String path2, boolean touchStreamName)
	{
		if(path2 != null)
		{
			int pos =path2.indexOf("");
			if (pos >= 0)
			{
				// The query part is cut off before the path is split, so its text never reaches
				// the segment list.
				queryStr = path2.substring(pos+1);
				path2 = path2.substring(0, pos);
			}
			String[] pathSplit = path2.split("");
			List<String> requestList = new ArrayList<String>();
			for(int i=0;i<pathSplit.length;i++)
			{
				String p = pathSplit[i].trim();
				if (p.length() == 0)
					continue;
				requestList.add(p);
			}
			
			// map the path elements to app, app instance and stream name
			int requestListSize = requestList.size();
			
			// With touchStreamName the last segment is left out of the count and so out of every
			// field: for segments a, b, c, d the count becomes 3, giving app a, instance b and
			// stream c. With a count of zero, no field changes and the earlier defaults remain.
			if (touchStreamName && requestListSize > 0)
				requestListSize--;
			
			if (requestListSize == 1)
			{
				streamName = requestList.get(0);
			}
			else if (requestListSize == 2)
			{
				appName = requestList.get(0);
				streamName = requestList.get(1);
			}
			else if (requestListSize > 2)
			{
				appName = requestList.get(0);
				appInstanceName = requestList.get(1);
				streamName = "";
				String delim = ""; // concaticate the streamName based on the rest of the path
				// Segments from index 2 up to the count are joined into the stream name, with
				// delim placed only between them.
				for(int i=2;i<requestListSize;i++)
				{
					if(streamName.length()>0)
						streamName += delim;

					streamName += requestList.get(i);
				}
			}
		}

	}
	
	public void decodeURL(boolean touchStreamName)
	{
		@SuppressWarnings("unused")
		String urlId = null;
		URI url2;
		try
		{
			url2 = new URI(url);
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(RTSPResponseMessage.class);
			logger.warn(Base64.concat(273, "") + url + Base64.concat(92, ""), e);
			// On a URI parse failure the fields keep their constructor values, and host and domain
			// stay null.
			return;
		}
		
		if (url2.getQuery() != null)
			queryStr = url2.getQuery();
		
		host = url2.getHost();

		domain = url2.getHost();
		// URI.getPort returns -1 when the URI gives no port, so the port is appended only when it
		// is explicit.
		if (url2.getPort() > 0)
			domain += "" + url2.getPort();

		// These are reset before decodePath, so any field the path does not fill ends up with
		// these values.
		streamName = "";
		appName = JSON.insert("", 53);
		appInstanceName = Base64.concat(23, "");

		// rip out streamName/appName/appInstanceName
        String str = url2.getPath();
        decodePath(str,  touchStreamName);
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}

	public String getUrlId()
	{
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	/**
	 * Only the query string accessors are synchronized; the other fields are read and written
	 * without locking.
	 */
	synchronized public String getQueryStr()
	{
		return queryStr;
	}

	synchronized public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getHost()
	{
		return host;
	}
	
	public String getDomain()
	{
		return domain;
	}
}
