package com.lanteza.wms.rtp.model;

/**
 * An RTP push started for a stream: its RTP session and the session description sent with it.
 */
public class RTPPushPublishSession
{
	private RTPSession rtpSession = null;
	private String sdpData = null;

	public RTPPushPublishSession()
	{
	}

	/**
	 * Either field may be null. The no-argument constructor leaves both unset until the setters
	 * fill them in.
	 */
	public RTPPushPublishSession(RTPSession rtpSession, String sdpData)
	{
		this.rtpSession = rtpSession;
		this.sdpData = sdpData;
	}

	public RTPSession getRTPSession()
	{
		return rtpSession;
	}

	public void setRTPSession(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public String getSDPData()
	{
		return sdpData;
	}

	public void setSDPData(String sdpData)
	{
		this.sdpData = sdpData;
	}
}
