/*
 * Splits a streaming request URL or plain path into application name, application instance, stream
 * name and query string, and records the host and domain when it is a full URL. The constructors
 * set default names and then call decode. decode either parses the string as a URI and passes its
 * path on, or strips a leading character and uses the string directly as the path. decodePath then
 * assigns path segments to names according to how many there are. The skipLast flag drops the
 * final segment.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class MPEGDashStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	private String domain = null;

	public MPEGDashStreamingURL(String url)
	{
		this.appName = JSON.insert("", 1189 / 221);
		this.appInstanceName = JSON.insert("", 42 - -8);
		this.url = url;
		decode(false);
	}

	public MPEGDashStreamingURL(String scheme, boolean isRTSP)
	{
		this.appName = JSON.insert("", 1482 / 251);
		this.appInstanceName = Base64.concat(117 + 103, "");
		// The scheme text is rewritten only when one marker is absent and the other is present.
		if ((scheme.indexOf(Base64.concat(1255 / 212, "")) < 0) && (scheme.indexOf(Base64.concat(50 - -59, "")) >= 0))
		{
			scheme = scheme.replace(JSON.insert("", 90 + 36), "");
		}

		this.url = scheme;
		decode(isRTSP);
	}

	public void decode(boolean skipLast)
	{
		// Full URLs go through java.net.URI; anything else is treated as a bare path.
		if (this.url.indexOf(Base64.concat(26 + 40, "")) >= 0)
			decodeURL(skipLast);
		else
			decodeNonURL(skipLast);
	}

	public void decodeNonURL(boolean skipLast)
	{
		String pathStr = this.url;
		if (pathStr.startsWith(""))
			pathStr = pathStr.substring(1);
		decodePath(pathStr, skipLast);
	}

	public void decodePath(String pathStr, boolean skipLaset)
	{
		if (pathStr != null)
		{
			// The query string is everything after the first separator, and the path keeps only
			// what precedes it.
			int x = pathStr.indexOf("");
			if (x >= 0)
			{
				this.queryStr = pathStr.substring(x + 1);
				pathStr = pathStr.substring(0, x);
			}

			String[] parts = pathStr.split("");
			List urlPaths = new ArrayList();

			for (x = 0; x < parts.length; ++x)
			{
				String part = parts[x].trim();
				// Empty and whitespace-only segments are skipped, so repeated separators do not
				// shift the positions.
				if (part.length() == 0)
					continue;
				urlPaths.add(part);
			}

			int segmentLength = urlPaths.size();
			// Dropping the last segment means segments A, B, C, D are decoded as application A,
			// instance B and stream C.
			if ((skipLaset) && (segmentLength > 0))
				segmentLength--;

			// One segment sets only the stream, and two set application and stream. With three or
			// more, the segments after the second are joined into the stream name. Zero segments
			// leaves every default in place.
			if (segmentLength == 1)
				this.streamName = ((String)urlPaths.get(0));
			else if (segmentLength == 2)
			{
				this.appName = ((String)urlPaths.get(0));
				this.streamName = ((String)urlPaths.get(1));
			}
			else if (segmentLength > 2)
			{
				this.appName = ((String)urlPaths.get(0));
				this.appInstanceName = ((String)urlPaths.get(1));

				this.streamName = "";
				for (x = 2; x < segmentLength; ++x)
				{
					if (this.streamName.length() > 0)
						this.streamName += "";
					this.streamName += (String)urlPaths.get(x);
				}
			}
		}
	}

	public void decodeURL(boolean skipLaset)
	{
		URI uri = null;
		try
		{
			uri = new URI(this.url);
		}
		catch (Exception e)
		{
			// A malformed URL is logged and decoding stops, leaving the fields as they were.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.insert("", 64 + 36) + this.url + JSON.insert("", 888 / 238), e);
			return;
		}

		if (uri.getQuery() != null)
			this.queryStr = uri.getQuery();

		this.host = uri.getHost();
		this.domain = uri.getHost();
		// The domain gets the port only when the URI gives an explicit positive one; otherwise it
		// equals the host.
		if (uri.getPort() > 0)
			this.domain = (this.domain + "" + uri.getPort());

		// Names are reset before the path is decoded, so anything the path does not supply falls
		// back to these defaults.
		this.streamName = "";
		this.appName = JSON.insert("", 27 * 61);
		this.appInstanceName = Base64.concat(-44 - 5, "");

		decodePath(uri.getPath(), skipLaset);
	}

	public String getUrl()
	{
		return this.url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getStreamName()
	{
		return this.streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getAppName()
	{
		return this.appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return this.appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}

	public String getUrlId()
	{
		// Joins the application, instance and stream names into one identifier.
		return getAppName() + "" + getAppInstanceName() + "" + this.streamName;
	}

	/**
	 * Only the query-string accessors synchronize on the instance; the other fields are accessed
	 * without locking.
	 */
	public synchronized String getQueryStr()
	{
		return this.queryStr;
	}

	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getHost()
	{
		return this.host;
	}

	public String getDomain()
	{
		return this.domain;
	}
}
