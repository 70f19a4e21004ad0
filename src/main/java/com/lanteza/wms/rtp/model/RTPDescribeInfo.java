package com.lanteza.wms.rtp.model;

/**
 * What a packetizer contributes to a session description: the SDP media lines, payload type, timescale and channels.
 */
public class RTPDescribeInfo
{
	private String sdpStr = null;
	/**
	 * 96 is the first dynamic RTP payload type.
	 */
	private int sdpTypeId = 96;
	/**
	 * 90000 Hz is the usual RTP video clock rate.
	 */
	private int timescale = 90000;
	/**
	 * Stays 0 unless set.
	 */
	private int channels = 0;

	public String getSDPStr()
	{
		return sdpStr;
	}

	public void setSDPStr(String sdpStr)
	{
		this.sdpStr = sdpStr;
	}

	public int getSDPTypeId()
	{
		return sdpTypeId;
	}

	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}

	public int getTimescale()
	{
		return timescale;
	}

	public void setTimescale(int timescale)
	{
		this.timescale = timescale;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}
}
