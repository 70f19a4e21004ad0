package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import java.util.ArrayList;
import java.util.List;

// Parses an HLS request path: [scheme://host/]app[/appInstance]/streamName[/file]?query.
// The file name carries '_' separated attributes: w<sessionId> b<bitrate> ao vo ko sl<language> t<title>
// ps<playStart> pd<playDuration> pk<playSeek> ng<ngrp> dvr.
public class CupertinoStreamingURL
{
	private String url = null;
	private String appName = null;
	private String appInstanceName = "";
	private String streamName = null;
	private String fileName = null;
	private String queryStr = null;
	private long bitrate = 0;
	private String languageStr = null;
	private String titleStr = null;
	private String playStartStr = null;
	private String playDurationStr = null;
	private String playSeekStr = null;
	private String sessionId = null;
	private String ngrpStr = null;
	private boolean dvr = false;
	private boolean audioOnly = false;
	private boolean videoOnly = false;
	private boolean keyFrameOnly = false;

	public CupertinoStreamingURL(String url, boolean skipLast)
	{
		this.url = url;
		String path = url == null ? "" : url;
		int idx = path.indexOf('?');
		if (idx >= 0)
		{
			this.queryStr = path.substring(idx + 1);
			path = path.substring(0, idx);
		}
		// Drops the scheme and host; a URL with nothing after the host leaves an empty path.
		idx = path.indexOf("://");
		if (idx >= 0)
		{
			int slash = path.indexOf('/', idx + 3);
			path = slash >= 0 ? path.substring(slash) : "";
		}
		List<String> parts = new ArrayList<String>();
		for (String part : path.split("/"))
		{
			if (part.trim().length() > 0)
				parts.add(part.trim());
		}
		if (skipLast && parts.size() > 0)
			this.fileName = parts.remove(parts.size() - 1);
		if (parts.size() == 1)
			this.streamName = parts.get(0);
		else if (parts.size() == 2)
		{
			this.appName = parts.get(0);
			this.streamName = parts.get(1);
		}
		else if (parts.size() > 2)
		{
			this.appName = parts.get(0);
			this.appInstanceName = parts.get(1);
			StringBuilder name = new StringBuilder();
			for (int i = 2; i < parts.size(); i++)
				name.append(i > 2 ? "/" : "").append(parts.get(i));
			this.streamName = name.toString();
		}
		if (this.fileName != null)
			parseFileName(this.fileName);
	}

	/**
	 * Token 0 is the base name and is skipped. Exact tokens are tested before prefixes, and the
	 * one-letter prefixes come last, so "dvr" is never read as a prefix match. For example,
	 * "chunklist_w123_b800000_ao.m3u8" gives session "123", bitrate 800000 and audio only. A later
	 * token of the same kind overwrites an earlier one.
	 */
	private void parseFileName(String name)
	{
		int dot = name.lastIndexOf('.');
		if (dot >= 0)
			name = name.substring(0, dot);
		String[] tokens = name.split("_");
		for (int i = 1; i < tokens.length; i++)
		{
			String token = tokens[i];
			if (token.equals("ao"))
				this.audioOnly = true;
			else if (token.equals("vo"))
				this.videoOnly = true;
			else if (token.equals("ko"))
				this.keyFrameOnly = true;
			else if (token.equals("dvr"))
				this.dvr = true;
			else if (token.startsWith("sl"))
				this.languageStr = token.substring(2);
			else if (token.startsWith("ps"))
				this.playStartStr = token.substring(2);
			else if (token.startsWith("pd"))
				this.playDurationStr = token.substring(2);
			else if (token.startsWith("pk"))
				this.playSeekStr = token.substring(2);
			else if (token.startsWith("ng"))
				this.ngrpStr = token.substring(2);
			else if (token.startsWith("w"))
				this.sessionId = token.substring(1);
			else if (token.startsWith("t"))
				this.titleStr = token.substring(1);
			else if (token.startsWith("b"))
			{
				try
				{
					// A non-numeric bitrate is ignored and the earlier value, 0 by default, is
					// kept.
					this.bitrate = Long.parseLong(token.substring(1));
				}
				catch (NumberFormatException e)
				{
				}
			}
		}
	}

	public boolean isChunkList()
	{
		return this.fileName != null && this.fileName.startsWith("chunklist");
	}

	public String getUrl()
	{
		return this.url;
	}

	public String getAppName()
	{
		return this.appName;
	}

	public String getAppInstanceName()
	{
		return this.appInstanceName;
	}

	public String getStreamName()
	{
		return this.streamName;
	}

	public String getQueryStr()
	{
		return this.queryStr;
	}

	public long getBitrate()
	{
		return this.bitrate;
	}

	public String getLanguageStr()
	{
		return this.languageStr;
	}

	public String getTitleStr()
	{
		return this.titleStr;
	}

	public String getPlayStartStr()
	{
		return this.playStartStr;
	}

	public String getPlayDurationStr()
	{
		return this.playDurationStr;
	}

	public String getPlaySeekStr()
	{
		return this.playSeekStr;
	}

	public String getWowzaSessionId()
	{
		return this.sessionId;
	}

	public String getNGRPStr()
	{
		return this.ngrpStr;
	}

	public boolean isDVR()
	{
		return this.dvr;
	}

	public boolean isAudioOnly()
	{
		return this.audioOnly;
	}

	public boolean isVideoOnly()
	{
		return this.videoOnly;
	}

	public boolean isKeyFrameOnly()
	{
		return this.keyFrameOnly;
	}
}
