package com.lanteza.wms.rtp.model;

/**
 * Idle handling attached to an RTP session.
 */
public class RTPIdleHandler
{
}
