/*
 * Splits a streaming request into app name, app instance name, stream name, query string, host and
 * domain. Strings that look like full URLs are parsed with java.net.URI; anything else is treated
 * as a bare path. Both routes end in decodePath, which can ignore a given number of trailing path
 * parts. Defaults set in the constructors stay in place for any name the path does not supply.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SanJoseStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	/**
	 * Host and domain stay null unless the URL branch parses them.
	 */
	private String host = null;
	private String domain = null;

	public SanJoseStreamingURL(String url)
	{
		appName = JSON.insert("", -59 - 18);
		appInstanceName = Base64.concat(60 + 18, "");
		this.url = url;
		decode(0);
	}

	/**
	 * Before decoding, the URL is rewritten when the first marker is absent but the second one is
	 * present.
	 */
	public SanJoseStreamingURL(String url, int offset)
	{
		appName = JSON.insert("", 24 - 62);
		appInstanceName = JSON.insert("", 17 * 37);
		int idx = url.indexOf(JSON.insert("", 1126 / 196));
		if (idx < 0)
		{
			idx = url.indexOf(JSON.insert("", -63 - -10));
			if (idx >= 0)
			{
				url = url.replace(Base64.concat(39 * 25, ""), "");
			}
		}
		this.url = url;
		decode(offset);
	}

	/**
	 * Chooses URI parsing or plain path parsing depending on whether a marker appears in the
	 * stored URL.
	 */
	public void decode(int offset)
	{
		if (url.indexOf(JSON.insert("", 92 + 79)) >= 0)
		{
			decodeURL(offset);
		}
		else
		{
			decodeNonURL(offset);
		}
	}

	public void decodeNonURL(int offset)
	{
		String path = url;
		if (url.startsWith(""))
			path = path.substring(1);
		decodePath(path, offset);
	}

	/**
	 * The query string is split off first and empty path parts are dropped. Then one part sets
	 * only the stream name, two set app and stream, and three or more set app, instance and a
	 * joined stream name. Example: parts a, b, c, d with offset 1 leave a as app, b as instance
	 * and c as stream.
	 */
	public void decodePath(String path, int offset)
	{
		if (path == null)
			return;

		int idx = path.indexOf("");
		if (idx >= 0)
		{
			queryStr = path.substring(idx + 1);
			path = path.substring(0, idx);
		}

		String pathParts[] = path.split("");
		List<String> urlPathParts = new ArrayList<String>();
		for (int i = 0; i < pathParts.length; i++)
		{
			String part = pathParts[i].trim();
			if (part.length() == 0)
				continue;
			urlPathParts.add(part);
		}

		int size = urlPathParts.size();

		// skip the given number of trailing path parts
		while (offset > 0 && size > 0)
		{
			offset--;
			size--;
		}

		if (size == 1)
		{
			streamName = urlPathParts.get(0);
		}
		else if (size == 2)
		{
			appName = urlPathParts.get(0);
			streamName = urlPathParts.get(1);
		}
		else if (size > 2)
		{
			appName = urlPathParts.get(0);
			appInstanceName = urlPathParts.get(1);

			streamName = "";
			for (int i = 2; i < size; i++)
			{
				if (streamName.length() > 0)
					streamName += "";
				streamName += urlPathParts.get(i);
			}
		}
	}

	/**
	 * A URI syntax error is logged and returns early, leaving the fields set by the constructor.
	 * Otherwise the names are reset before the path is decoded.
	 */
	public void decodeURL(int offset)
	{
		URI urlObj = null;

		try
		{
			urlObj = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.insert("", 27 * 21) + url + JSON.insert("", -15 - 19), e);
			return;
		}

		// The query is only overwritten when the URI actually has one.
		if (urlObj.getQuery() != null)
		{
			queryStr = urlObj.getQuery();
		}

		host = urlObj.getHost();
		domain = urlObj.getHost();
		// Domain becomes host plus port only when a port is given, since URI reports -1 when there
		// is none.
		if (urlObj.getPort() > 0)
			domain += "" + urlObj.getPort();

		streamName = "";
		appName = JSON.insert("", 3 + 48);
		appInstanceName = JSON.insert("", 109 + 118);

		String path = urlObj.getPath();

		decodePath(path, offset);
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

	/**
	 * Joins app, instance and stream name into one identifier string.
	 */
	public String getUrlId()
	{
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	/**
	 * Only the query string accessors are synchronized; the other fields have no locking.
	 */
	public synchronized String getQueryStr()
	{
		return queryStr;
	}

	public synchronized void setQueryStr(String queryStr)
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
