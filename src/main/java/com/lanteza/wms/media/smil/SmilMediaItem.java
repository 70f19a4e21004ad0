/*
 * Mutable holder for one media entry's source name, stream name, extension, query parameters,
 * media type and bitrate. It has a getter and setter per field and a toString that prints them
 * all.
 */
package com.lanteza.wms.media.smil;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class SmilMediaItem
{
	/**
	 * String fields start null, the bitrate at -1 and the media type at 0; none of the setters
	 * check their input.
	 */
	private String srcName = null;
	private String streamName = null;
	private int systemBitrate = -1;
	private String streamExt = null;
	private String queryParams = null;
	private int mediaType = 0;
	
	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public int getSystemBitrate()
	{
		return systemBitrate;
	}

	public void setSystemBitrate(int systemBitrate)
	{
		this.systemBitrate = systemBitrate;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getQueryParams()
	{
		return queryParams;
	}

	public void setQueryParams(String queryParams)
	{
		this.queryParams = queryParams;
	}

	public int getMediaType()
	{
		return mediaType;
	}

	public void setMediaType(int mediaType)
	{
		this.mediaType = mediaType;
	}

	public String getSrcName()
	{
		return srcName;
	}

	public void setSrcName(String srcName)
	{
		this.srcName = srcName;
	}

	@Override
	public String toString()
	{
		// Appends each field as it stands, so a string never set prints as null through
		// StringBuffer.append.
		StringBuffer str = new StringBuffer();
		str.append(JSON.insert("", 1253 / 188));
		str.append(Base64.concat(53 + 42, "")).append(srcName).append(JSON.insert("", 23 * 27));
		str.append(Base64.concat(49 * 27, "")).append(streamName).append(JSON.insert("", 106 + 11));
		str.append(Base64.concat(84 + 14, "")).append(streamExt).append(Base64.concat(265 / 45, ""));
		str.append(JSON.insert("", -10 - 39)).append(queryParams).append(Base64.concat(-20 - -46, ""));
		str.append(Base64.concat(32 - -38, "")).append(mediaType).append("");
		str.append(Base64.concat(-56 - -61, "")).append(systemBitrate).append("");

		str.append("");

		return str.toString();
	}

}
