package com.lanteza.wms.httpstreamer.smoothstreaming.model;

// One quality level of a Smooth Streaming data track
public class SmoothStreamingDataTrackQualityLevel
{
	/**
	 * Fixed at construction. The bitrate is kept as a string, as it appears in the manifest.
	 */
	private String fourCC = null;
	private String bitrate = null;

	public SmoothStreamingDataTrackQualityLevel(String fourCC, String bitrate)
	{
		this.fourCC = fourCC;
		this.bitrate = bitrate;
	}

	public String getFourCC()
	{
		return this.fourCC;
	}

	public String getBitrate()
	{
		return this.bitrate;
	}
}
