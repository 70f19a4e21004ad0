package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.wms.pushpublish.model.PushPublishSessionBase;

/**
 * Push publish session of an RTMP publisher.
 */
public class PushPublishSessionRTMP extends PushPublishSessionBase
{
	/**
	 * Type 1 marks the session as RTMP; the RTP session class uses 2.
	 */
	public PushPublishSessionRTMP()
	{
		this.type = 1;
	}
}
