package com.lanteza.wms.rtp.module;

/**
 * Callback interface for code that receives RTPSAPEvent notifications.
 */
public interface IRTPSAPEvent
{
	public void onRTPSAPEvent(RTPSAPEvent sapEvent);
}
