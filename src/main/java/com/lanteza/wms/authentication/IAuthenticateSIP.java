package com.lanteza.wms.authentication;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.sip.SIPRequestMessage;
import com.lanteza.wms.sip.SIPResponseMessages;

/*
 * Authentication of SIP requests.
 */
public interface IAuthenticateSIP
{
	/**
	 * Gets the RTP session the request belongs to, with the request and responses.
	 */
	public boolean authenticateSIP(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responses);
}
