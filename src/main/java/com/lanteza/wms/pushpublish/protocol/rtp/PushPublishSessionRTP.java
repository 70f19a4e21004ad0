package com.lanteza.wms.pushpublish.protocol.rtp;

import com.lanteza.wms.pushpublish.model.PushPublishSessionBase;

/**
 * Push publish session of an RTP publisher.
 */
public class PushPublishSessionRTP extends PushPublishSessionBase
{
	/**
	 * Type 2 marks the session as RTP; the RTMP session class uses 1.
	 */
	public PushPublishSessionRTP()
	{
		this.type = 2;
	}
}
