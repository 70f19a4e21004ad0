package com.lanteza.wms.pushpublish.protocol.rtp;

import com.lanteza.wms.pushpublish.module.ModulePushPublish;
import com.lanteza.wms.rtp.model.IRTSPActionNotify;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;

/**
 * RTSP action listener the push publish module puts on each RTP session: on DESCRIBE it lets the module
 * point the session at the multicast destination of a running RTP push.
 */
public class PushPublishRTSPActionNotify implements IRTSPActionNotify
{
	private ModulePushPublish module = null;

	/**
	 * The module must not be null, because onDescribe calls it without a check.
	 */
	public PushPublishRTSPActionNotify(ModulePushPublish module)
	{
		this.module = module;
	}

	/**
	 * Only DESCRIBE reaches the module. The other RTSP callbacks below do nothing, so they never
	 * change those requests or responses.
	 */
	public void onDescribe(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{
		module.onRTPDescribe(rtpSession, req, resp);
	}

	public void onAnnounce(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{
	}

	public void onGetParameter(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{
	}

	public void onSetParameter(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{
	}

	public void onOptions(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{
	}

	public void onPause(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{
	}

	public void onPlay(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{
	}

	public void onRecord(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{
	}

	public void onRedirect(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{
	}

	public void onSetup(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{
	}

	public void onTeardown(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{
	}
}
