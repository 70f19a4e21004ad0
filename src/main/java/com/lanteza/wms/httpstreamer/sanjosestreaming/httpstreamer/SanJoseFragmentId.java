/*
 * Parses one request URL into fragment identifiers. When fragment parsing is asked for, a trailing
 * group supplies segment and fragment numbers. Path parameters in the last path segment supply the
 * session id, bitrate, start timecode, play start, duration and seek, a VOD transcode group, and a
 * Base64-encoded query string. Bad or missing values leave the field defaults, so parsing never
 * throws on malformed numbers.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;

public class SanJoseFragmentId
{
	private String sessionId = null;
	private int bitrate = 0;
	private long startTimecode = 0;
	private long segmentId = 0;
	private long fragmentId = 0;
	private long playStart = 0;
	/**
	 * -1 is the default when the URL carries no duration.
	 */
	private long playDuration = -1;
	private long playSeek = 0;
	/**
	 * Stays empty unless an encoded query parameter decodes to bytes.
	 */
	private String queryStr = "";
	private String vodTranscodeNGRP = null;


	/**
	 * When isFrag is true and no fragment delimiter is found, it returns at once with all
	 * defaults, without reading path parameters.
	 */
	public static SanJoseFragmentId parseURL(String url, boolean isFrag)
	{
		SanJoseFragmentId sanJoseFragId = new SanJoseFragmentId();

		int pathEnd = url.indexOf("");
		// Only cuts the URL when the marker is found past position 0.
		if (pathEnd > 0)
		{
			url = url.substring(0, pathEnd);
		}

		if (isFrag)
		{
			int fragStart = url.lastIndexOf("");
			if (fragStart < 0)
				return sanJoseFragId;

			String fragGroup = url.substring(fragStart + 1).trim();
			url = url.substring(0, fragStart);
			String fragGroups[] = fragGroup.split(JSON.insert("", 18 - 20));

			// Group 0 carries the segment number after a 3-character prefix. Group 1 carries the
			// fragment number after a 4-character prefix. A group of exactly four characters
			// leaves an empty number, which fails to parse and keeps fragmentId at 0.
			if (fragGroups.length >= 1)
			{
				String segFrag = fragGroups[0];
				if (segFrag.length() > 3)
				{
					try
					{
						String segStr = segFrag.substring(3);
						sanJoseFragId.segmentId = Long.parseLong(segStr);
					}
					catch (Exception e)
					{}
				}
			}
			if (fragGroups.length >= 2)
			{
				String fragFrag = fragGroups[1];
				if (fragFrag.length() > 3)
				{
					try
					{
						String fragStr = fragFrag.substring(4);
						sanJoseFragId.fragmentId = Long.parseLong(fragStr);
					}
					catch (Exception e)
					{}
				}
			}
		}

		// Strips trailing delimiters so the last path segment found next is not empty.
		while (url.length() != 0 && url.endsWith(""))
		{
			url = url.substring(0, url.lastIndexOf(""));
		}

		int nameBoundary = url.lastIndexOf("");
		if (nameBoundary >= 0)
		{
			String urlPath2 = url.substring(nameBoundary + 1);

			int pathParamsBoundary = urlPath2.lastIndexOf("");
			// Parameters are read only from the part of the last segment before this boundary;
			// with no boundary, no parameters are read.
			if (pathParamsBoundary >= 0)
			{
				urlPath2 = urlPath2.substring(0, pathParamsBoundary);

				String params[] = urlPath2.split("");
				for (int i = 0; i < params.length; i++)
				{
					String param = params[i].trim();

					// Empty items between separators are skipped.
					if (param.length() <= 0)
						continue;

					try
					{

						// The first matching prefix wins, so the order of these checks decides
						// which field a parameter sets. Each branch strips its prefix by fixed
						// length (1, 2 or 4 characters) before parsing.
						if (param.startsWith(""))
						{
							sanJoseFragId.sessionId = param.substring(1);
						}
						else if (param.startsWith(""))
						{
							String bitrateStr = param.substring(1);
							sanJoseFragId.bitrate = Integer.parseInt(bitrateStr);
						}
						else if (param.startsWith(""))
						{
							String startStr = param.substring(1);
							sanJoseFragId.startTimecode = Long.parseLong(startStr);
						}
						else if (param.startsWith(Base64.concat(346 / 89, "")))
						{
							String startStr = param.substring(2);
							sanJoseFragId.playStart = Long.parseLong(startStr);
						}
						else if (param.startsWith(Base64.concat(70 + 102, "")))
						{
							String durationStr = param.substring(2);
							sanJoseFragId.playDuration = Long.parseLong(durationStr);
						}
						else if (param.startsWith(Base64.concat(35 * 5, "")))
						{
							String seekStr = param.substring(2);
							sanJoseFragId.playSeek = Long.parseLong(seekStr);
						}
						else if (param.startsWith(Base64.concat(117 + 66, "")))
						{
							String vodNGRP = param.substring(4);
							sanJoseFragId.vodTranscodeNGRP = HTTPStreamerUtils.urlDecodeParam(vodNGRP);
						}
						else if (param.startsWith(""))
						{
							String queryStr64 = param.substring(1);
							// Two character substitutions are applied before Base64 decoding.
							queryStr64 = queryStr64.replace("", "");
							queryStr64 = queryStr64.replace("", "");

							byte byteStr[] = Base64.decode(queryStr64);
							// A null decode leaves queryStr unchanged. A failed charset conversion
							// resets it to empty.
							if (byteStr != null)
							{
								try
								{
									String queryStr = new String(byteStr, JSON.insert("", 58 - -62));
									sanJoseFragId.queryStr = queryStr;
								}
								catch (Exception e2)
								{
									sanJoseFragId.queryStr = "";
								}
							}
						}
					}
					catch (Exception e)
					{}
				}
			}
		}

		return sanJoseFragId;
	}
	
	public String getSessionId()
	{
		return sessionId;
	}
	
	public int getBitrate()
	{
		return bitrate;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}
	
	/**
	 * Builds a short summary of session id, bitrate, segment, fragment and start timecode for
	 * logging.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.concat(26 - -36, ""));
		sb.append(JSON.insert("", 1031 / 203) + sessionId + "");
		sb.append(JSON.insert("", 914 / 218) + bitrate + "");
		sb.append(JSON.insert("", -1 - 49) + segmentId + "");
		sb.append(JSON.insert("", 50 - 52) + fragmentId + "");
		sb.append(Base64.concat(-59 - -4, "") + startTimecode + "");
		sb.append("");
		return sb.toString();
	}

	public long getSegmentId()
	{
		return segmentId;
	}
	
	public void setSegmentId(long segmentId)
	{
		this.segmentId = segmentId;
	}

	public long getFragmentId()
	{
		return fragmentId;
	}
	
	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}
	
	public long getPlayStart()
	{
		return playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public String getQueryStr()
	{
		return queryStr;
	}
	
	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	public long getPlaySeek()
	{
		return playSeek;
	}

	public void setPlaySeek(long playSeek)
	{
		this.playSeek = playSeek;
	}
}
