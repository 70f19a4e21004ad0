package com.lanteza.wms.rtp.model;

/**
 * Result of starting RTP play: the play range and the RTP-Info header value.
 */
public class RTPStreamPlayResult
{
	/**
	 * Both range bounds stay at -1 and the RTP-Info value stays null until set, meaning not known.
	 */
	private double rangeStart = -1;
	private double rangeStop = -1;
	private String rtpInfo = null;

	public double getRangeStart()
	{
		return rangeStart;
	}

	public void setRangeStart(double rangeStart)
	{
		this.rangeStart = rangeStart;
	}

	public double getRangeStop()
	{
		return rangeStop;
	}

	public void setRangeStop(double rangeStop)
	{
		this.rangeStop = rangeStop;
	}

	public String getRTPInfo()
	{
		return rtpInfo;
	}

	public void setRTPInfo(String rtpInfo)
	{
		this.rtpInfo = rtpInfo;
	}
}
