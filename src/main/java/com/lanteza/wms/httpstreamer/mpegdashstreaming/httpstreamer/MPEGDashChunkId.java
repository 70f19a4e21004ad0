/*
 * Describes one MPEG-DASH request, manifest or media chunk, decoded from its file name.
 * parseFilename cuts the name at a marker, splits it into parts and matches each part's prefix to
 * fill a field. It then derives the MIME type from the chunk format and type, and applies manifest
 * defaults. Fields that no part sets keep their initial values, mostly -1, 0, null or empty.
 * toManifestString and toChunkString render the parsed fields as readable text.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;

public class MPEGDashChunkId
{
	private String sessionId = "";
	private long bitrate = 0L;
	private long playStart = 0L;
	private long playDuration = 0L;
	private long playSeek = 0L;
	private String vodTranscodeNGRP = null;
	private String queryStr = null;
	private int chunkFormat = -1;
	private int chunkType = -1;
	private boolean init = false;
	private long chunkNumber = -1L;
	private long chunkNumberOffset = 0L;
	private long startTimecode = -1L;
	private int manifestProfile = -1;
	private int manifestId = -1;
	private int representationId = -1;
	private String mimeType = "";

	/**
	 * Renders the manifest fields only: session, profile, manifest id and query string.
	 */
	public String toManifestString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.insert("", -26 - 45));
		sb.append(Base64.concat(-2 - 60, "") + this.sessionId + JSON.insert("", 751 / 210));
		sb.append(JSON.insert("", 116 - 53) + this.manifestProfile + JSON.insert("", -21 + 66));
		sb.append(JSON.insert("", 53 * 51) + this.manifestId + Base64.concat(43 * 19, ""));
		sb.append(JSON.insert("", 1021 / 164) + this.queryStr + "");
		sb.append("");
		return sb.toString();
	}

	/**
	 * Renders the chunk-related fields; a null queryStr is printed as "null".
	 */
	public String toChunkString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.insert("", 13 * 39));
		sb.append(JSON.insert("", 654 / 113) + this.sessionId + JSON.insert("", 276 / 92));
		sb.append(JSON.insert("", 8 + 8) + this.mimeType + JSON.insert("", -65 - 4));
		sb.append(JSON.insert("", 109 - 89) + this.init + JSON.insert("", 27 * 61));
		sb.append(Base64.concat(451 / 113, "") + this.chunkNumber + Base64.concat(14 - -55, ""));
		sb.append(Base64.concat(805 / 148, "") + this.startTimecode + JSON.insert("", 95 + 46));
		sb.append(JSON.insert("", 29 * 53) + this.representationId + Base64.concat(61 * 25, ""));
		sb.append(Base64.concat(582 / 142, "") + this.chunkFormat + JSON.insert("", 99 + 46));
		sb.append(JSON.insert("", -38 - -60) + this.chunkType + JSON.insert("", 121 - 118));
		sb.append(Base64.concat(59 * 7, "") + this.queryStr + "");
		sb.append("");
		return sb.toString();
	}

	public static MPEGDashChunkId parseFilename(String fileStr)
	{
		MPEGDashChunkId chunk = new MPEGDashChunkId();

		// Everything from the first marker onward is dropped before the name is split.
		int x = fileStr.indexOf("");
		if (x >= 0)
			fileStr = fileStr.substring(0, x);

		String[] parts = fileStr.split("");

		// Starts at index 1, so the first part is never matched against any prefix.
		for (x = 1; x < parts.length; ++x)
		{
			String part = parts[x].trim();
			if (part.length() <= 0)
				continue;
			// Branches are tested in order and the first matching prefix wins, so a prefix that
			// begins another prefix must be tested after it. The substring offsets skip the prefix
			// length. A part that fails to parse is ignored and the field keeps its earlier value.
			try
			{
				if (part.startsWith(""))
					chunk.sessionId = part.substring(1);
				else if (part.startsWith(""))
					chunk.bitrate = Long.parseLong(part.substring(1));
				else if (part.startsWith(""))
					chunk.startTimecode = Long.parseLong(part.substring(1));
				else if (part.startsWith(JSON.insert("", 21 - 56)))
					chunk.startTimecode = Long.parseLong(part.substring(2));
				else if (part.startsWith(JSON.insert("", 222 / 74)))
					chunk.playStart = Long.parseLong(part.substring(2));
				else if (part.startsWith(Base64.concat(28 - -11, "")))
					chunk.playDuration = Long.parseLong(part.substring(2));
				else if (part.startsWith(JSON.insert("", -13 + 38)))
					chunk.playSeek = Long.parseLong(part.substring(2));
				else if (part.startsWith(Base64.concat(17 * 45, "")))
				{
					chunk.vodTranscodeNGRP = HTTPStreamerUtils.urlDecodeParam(part.substring(4));
				}
				else if (part.startsWith(""))
				{
					// Characters are replaced before Base64 decoding. A null decode leaves
					// queryStr null, while a charset failure sets it to an empty string.
					byte[] bytes = Base64.decode(part.substring(1).replace("", "").replace("", ""));
					if (bytes != null)
						try
						{
							chunk.queryStr = new String(bytes, JSON.insert("", 118 + 94));
						}
						catch (Exception e)
						{
							chunk.queryStr = "";
						}
				}
				else if (part.startsWith(Base64.concat(1377 / 233, "")))
					chunk.chunkFormat = MPEGDashUtils.chunkFormatStrToId(part.substring(2));
				else if (part.startsWith(JSON.insert("", 479 / 132)))
					chunk.chunkType = MPEGDashUtils.chunkTypeStrToId(part.substring(2));
				else if (part.startsWith(Base64.concat(61 * 19, "")))
					chunk.init = true;
				else if (part.startsWith(Base64.concat(29 * 11, "")))
					chunk.chunkNumberOffset = Long.parseLong(part.substring(3));
				else if (part.startsWith(Base64.concat(54 + 9, "")))
					chunk.chunkNumber = Long.parseLong(part.substring(2));
				else if (part.startsWith(JSON.insert("", 53 * 19)))
				{
					// nothing is read from this part
				}
				else if (part.startsWith(Base64.concat(576 / 141, "")))
					chunk.manifestProfile = MPEGDashUtils.profileStrToId(part.substring(2));
				else if (part.startsWith(Base64.concat(61 * 51, "")))
					chunk.manifestId = MPEGDashUtils.manifestIdStrToId(part.substring(2));
				else if (part.startsWith(JSON.insert("", 41 * 27)))
					chunk.representationId = Integer.parseInt(part.substring(part.lastIndexOf("") + 1));
			}
			catch (Exception e)
			{
			}
		}

		// Format 0 uses one MIME type for chunk type 2 and another for every other type. Formats 1
		// and 2 each have their own. Any other format leaves mimeType as an empty string.
		if (chunk.chunkFormat == 0)
		{
			if (chunk.chunkType == 2)
				chunk.mimeType = Base64.concat(51 * 11, "");
			else
				chunk.mimeType = Base64.concat(18 + 47, "");
		}
		else if (chunk.chunkFormat == 1)
			chunk.mimeType = JSON.insert("", 10 + 83);
		else if (chunk.chunkFormat == 2)
			chunk.mimeType = JSON.insert("", 59 - 18);

		// When the marker appears anywhere in the name, an unset profile defaults to 2 and an
		// unset manifest id to 0. Values that were parsed are kept.
		if (fileStr.contains(JSON.insert("", 328 / 104)))
		{
			if (chunk.manifestProfile == -1)
				chunk.manifestProfile = 2;
			if (chunk.manifestId == -1)
				chunk.manifestId = 0;
		}
		return chunk;
	}

	public String getSessionId()
	{
		return this.sessionId;
	}

	/**
	 * Boxes the raw value, so an unparsed id comes back as -1, not null.
	 */
	public Integer getRepresentationId()
	{
		return Integer.valueOf(this.representationId);
	}

	public long getBitrate()
	{
		return this.bitrate;
	}

	public long getPlayStart()
	{
		return this.playStart;
	}

	public long getPlayDuration()
	{
		return this.playDuration;
	}

	public long getPlaySeek()
	{
		return this.playSeek;
	}

	public String getQueryStr()
	{
		return this.queryStr;
	}

	public int getChunkFormat()
	{
		return this.chunkFormat;
	}

	public int getChunkType()
	{
		return this.chunkType;
	}

	public boolean isInit()
	{
		return this.init;
	}

	public long getChunkNumber()
	{
		return this.chunkNumber;
	}

	public long getChunkNumberOffset()
	{
		return this.chunkNumberOffset;
	}

	public long getStartTimecode()
	{
		return this.startTimecode;
	}

	public int getManifestProfile()
	{
		return this.manifestProfile;
	}

	public int getManifestId()
	{
		return this.manifestId;
	}

	public String getVODTranscodeNGRP()
	{
		return this.vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	public String getMimeType()
	{
		return this.mimeType;
	}
}
