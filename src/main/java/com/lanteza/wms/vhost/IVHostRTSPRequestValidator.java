package com.lanteza.wms.vhost;

import com.lanteza.wms.rtsp.RTSPRequestMessage;

/**
 * Returns false to refuse an RTSP request. VHost implements it and is its own default validator.
 */
public interface IVHostRTSPRequestValidator
{
	public boolean validateRTSPRequest(RTSPRequestMessage request);
}
