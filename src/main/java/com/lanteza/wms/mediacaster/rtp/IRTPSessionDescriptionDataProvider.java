package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.rtp.model.RTPSession;

/**
 * Supplies the session description for a pulled RTP stream, gets idle calls from its caster, and
 * is told when the session starts and stops.
 */
public interface IRTPSessionDescriptionDataProvider
{
	public void init(MediaCaster mediaCaster);

	public RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance, String streamName, int sourceIndex, IRTPSessionDescriptionSessionHandler sessionHandler, IMediaCaster mediaCaster);

	public boolean doIdle(MediaCaster mediaCaster);

	public void sessionStart(RTPSession rtpSession);

	public void sessionStop(RTPSession rtpSession);
}
