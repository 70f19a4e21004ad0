/*
 * Splits a stream address into host, domain, application, application instance, stream name and
 * query string. The constructors set default names and call decode. decode parses full URLs
 * through java.net.URI in decodeURL and treats anything else as a bare path. Both routes end in
 * decodePath, which assigns the names from the path segments; the accessors then read or override
 * the results.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class DvrStreamingURL
{
	private static final Class<DvrStreamingURL> ownerClass = DvrStreamingURL.class;
	
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	private String domain = null;		
	
	public DvrStreamingURL(String url)
	{
		appName = Base64.concat(257 / 49, "");
		appInstanceName = JSON.insert("", 11 + 110);
		this.url = url;
		decode(0);
	}
	
	public DvrStreamingURL(String url, int startIndex)
	{
		appName = JSON.insert("", -56 - 49);
		appInstanceName = Base64.concat(555 / 184, "");
		// Rewrites the url before decoding when one marker substring is absent and another is
		// present.
		if (url.indexOf(Base64.concat(45 - 3, "")) < 0 && url.indexOf(Base64.concat(39 * 33, "")) >= 0)
		{
			url = url.replace(Base64.concat(-15 - 62, ""), "");
		}
		
		this.url = url;
		decode(startIndex);
	}

	/**
	 * startIndex is passed on to decodePath, where it lowers the number of path segments used.
	 */
	public void decode(int startIndex)
	{
		if (url.indexOf(JSON.insert("", 27 * 51)) >= 0)
			decodeURL(startIndex);
		else
			decodeNonURL(startIndex);
	}
	
	public void decodeNonURL(int startIndex)
	{
		String str2 = this.url;
		// Drops the first character when the prefix check matches, then parses the rest as a path.
		if (str2.startsWith(""))
			str2 = str2.substring(1);
		decodePath(str2, startIndex);
	}
	
	public void decodePath(String path, int startIndex)
	{
		if (path != null)
		{
			// Text after the separator becomes queryStr and is cut from the path; with no
			// separator, queryStr keeps its earlier value.
			int idx = path.indexOf("");
			if (idx >= 0)
			{
				queryStr = path.substring(idx+1);
				path = path.substring(0, idx);
			}
			
			String parts[] = path.split("");
			
			/// additional filter for blank parts
			List<String> list = new ArrayList<String>();
			for(int i = 0; i < parts.length; i++)
			{
				// Trimming first means whitespace-only segments are dropped too.
				parts[i] = parts[i].trim();
				if (parts[i].length() != 0)
					list.add(parts[i]);
			}
			
			int count = list.size();
			
			// Lowers count by startIndex but not below 0; list indexes still start at 0, so the
			// last startIndex segments are the ones left out. Example: segments a, b, c, d with
			// startIndex 1 give count 3, so app a, instance b, stream c.
			while(startIndex > 0 && count > 0)
			{
				count--;
				startIndex--;		
			}
			
			// With no segments left, all three names keep their defaults.
			if (count == 1)
			{
				streamName = list.get(0);
			}
			else if (count == 2)
			{
				appName = list.get(0);
				streamName = list.get(1);
			}
			else if (count > 2)
			{
				appName = list.get(0);
				appInstanceName = list.get(1);
				streamName = "";
				
				// Segments after the instance are joined into one stream name with a separator, so
				// nested paths stay a single name.
				for(int i = 2; i < count; i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					
					streamName += list.get(i);
				}
			}
		}
	}

	public void decodeURL(int startIndex)
	{
		URI urlobj = null;
		
		try
		{
			urlobj = new URI(url);
		}
		catch(Exception e)
		{
			// On a parse failure a warning is logged and every field keeps its constructor value.
			WMSLoggerFactory.getLogger(ownerClass).warn(Base64.concat(85 + 99, "") + url + JSON.insert("", 85 - 70), e);
			return;
		}
	
		if (urlobj.getQuery() != null)
			queryStr = urlobj.getQuery();
				
		host = urlobj.getHost();
		domain = urlobj.getHost();
		// URI.getPort returns -1 when the URL has no port, so domain then equals host.
		if (urlobj.getPort() > 0)
			domain += "" + urlobj.getPort();
		
		// Names are reset before the path sets them, so parts missing from this path do not keep
		// values from an earlier decode.
		streamName = "";
		appName = Base64.concat(60 - 29, "");
		appInstanceName = Base64.concat(82 - 18, "");
		
		decodePath(urlobj.getPath(), startIndex);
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
		// Two addresses decoding to the same app, instance and stream names yield the same id,
		// whatever their host or query.
		String urlIdStr = getAppName() + "" + getAppInstanceName() + "" + streamName;
		return urlIdStr;
	}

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

	@Override
	public String toString()
	{
		return String.format(JSON.insert("", 5 + 90), host, domain, appName, appInstanceName, streamName, queryStr, url);
	}
}
