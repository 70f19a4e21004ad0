package com.lanteza.wms.sip;

import java.util.ArrayList;
import java.util.List;

/*
 * The application, instance and stream named by a SIP request URI:
 * sip:app/instance/stream@host[:port] or sip://host[:port]/app/instance/stream.
 */
public class SIPUrl
{
	private String url;
	private String host = null;
	private int port = -1;
	private String appName = "";
	private String appInstanceName = "";
	private String streamName = "";

	/**
	 * With validateUrl, a missing sip: or sips: scheme or a non-numeric port throws. Without it,
	 * the whole string is parsed as the URI and a bad port leaves port at -1.
	 */
	public SIPUrl(String url, boolean validateUrl)
	{
		this.url = url;
		String str = url.trim();
		// request line "INVITE uri SIP/2.0" or a bracketed address
		String[] words = str.split("\\s+");
		// When the last word starts with SIP/, only the word before it is kept, e.g. "INVITE
		// sip:a/b@h SIP/2.0" gives "sip:a/b@h".
		if (words.length >= 2 && words[words.length - 1].startsWith("SIP/"))
			str = words[words.length - 2];
		if (str.startsWith("<") && str.indexOf('>') > 0)
			str = str.substring(1, str.indexOf('>'));
		// URI parameters from the first ';' on are dropped.
		int semi = str.indexOf(';');
		if (semi >= 0)
			str = str.substring(0, semi);
		String lower = str.toLowerCase();
		if (lower.startsWith("sips:"))
			str = str.substring(5);
		else if (lower.startsWith("sip:"))
			str = str.substring(4);
		else if (validateUrl)
			throw new IllegalArgumentException("not a SIP URI: " + url);

		String path;
		String hostPort;
		if (str.startsWith("//"))
		{
			str = str.substring(2);
			int slash = str.indexOf('/');
			hostPort = slash >= 0 ? str.substring(0, slash) : str;
			path = slash >= 0 ? str.substring(slash + 1) : "";
		}
		else
		{
			// With no '@' the whole string is the host and the path is empty.
			int at = str.lastIndexOf('@');
			path = at >= 0 ? str.substring(0, at) : "";
			hostPort = at >= 0 ? str.substring(at + 1) : str;
		}
		// The text after the last colon is the port. With no colon, port stays -1.
		int colon = hostPort.lastIndexOf(':');
		host = colon >= 0 ? hostPort.substring(0, colon) : hostPort;
		if (colon >= 0)
		{
			try
			{
				port = Integer.parseInt(hostPort.substring(colon + 1));
			}
			catch (NumberFormatException e)
			{
				if (validateUrl)
					throw e;
			}
		}
		decodePath(path);
	}

	/**
	 * One segment is the stream, two are app and stream. Three or more are app, instance, and the
	 * rest rejoined with '/' as the stream, e.g. "live/inst/a/b" gives stream "a/b". Empty
	 * segments are skipped.
	 */
	private void decodePath(String path)
	{
		List<String> parts = new ArrayList<String>();
		for (String p : path.split("/"))
			if (p.trim().length() > 0)
				parts.add(p.trim());
		if (parts.size() == 1)
			streamName = parts.get(0);
		else if (parts.size() == 2)
		{
			appName = parts.get(0);
			streamName = parts.get(1);
		}
		else if (parts.size() > 2)
		{
			appName = parts.get(0);
			appInstanceName = parts.get(1);
			StringBuilder sb = new StringBuilder();
			for (int i = 2; i < parts.size(); i++)
				sb.append(i > 2 ? "/" : "").append(parts.get(i));
			streamName = sb.toString();
		}
	}

	public String getUrl()
	{
		return url;
	}

	public String getHost()
	{
		return host;
	}

	public int getPort()
	{
		return port;
	}

	public String getAppName()
	{
		return appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public String getStreamName()
	{
		return streamName;
	}
}
