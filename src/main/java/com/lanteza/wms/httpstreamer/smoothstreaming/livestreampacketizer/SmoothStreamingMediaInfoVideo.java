package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

// Video track description for a Smooth Streaming manifest
public class SmoothStreamingMediaInfoVideo
{
	/**
	 * -1 marks bitrate and dimensions as not set, and the duration starts at 0. The field order
	 * matches the video layout read by SmoothStreamingRepeaterHolder.deserialize.
	 */
	private int videoBitrate = -1;
	private long videoTrackDuration = 0;
	private int videoWidth = -1;
	private int videoHeight = -1;
	private int displayWidth = -1;
	private int displayHeight = -1;
	private String videoFourCC = null;
	private byte[] videoCodecPrivateData = null;

	public int getVideoBitrate()
	{
		return this.videoBitrate;
	}

	public void setVideoBitrate(int videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}

	public long getVideoTrackDuration()
	{
		return this.videoTrackDuration;
	}

	public void setVideoTrackDuration(long videoTrackDuration)
	{
		this.videoTrackDuration = videoTrackDuration;
	}

	public int getVideoWidth()
	{
		return this.videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight()
	{
		return this.videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public int getDisplayWidth()
	{
		return this.displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return this.displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public String getVideoFourCC()
	{
		return this.videoFourCC;
	}

	public void setVideoFourCC(String videoFourCC)
	{
		this.videoFourCC = videoFourCC;
	}

	/**
	 * Returns the stored array itself; the repeater reads it from a length-prefixed block, which
	 * may be empty.
	 */
	public byte[] getVideoCodecPrivateData()
	{
		return this.videoCodecPrivateData;
	}

	public void setVideoCodecPrivateData(byte[] videoCodecPrivateData)
	{
		this.videoCodecPrivateData = videoCodecPrivateData;
	}
}
