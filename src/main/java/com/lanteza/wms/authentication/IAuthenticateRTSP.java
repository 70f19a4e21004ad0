package com.lanteza.wms.authentication;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;

/*
 * Authentication of RTSP requests.
 */
public interface IAuthenticateRTSP
{
	/**
	 * Gets the RTP session the request belongs to, with the request and responses.
	 */
	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses);
}
