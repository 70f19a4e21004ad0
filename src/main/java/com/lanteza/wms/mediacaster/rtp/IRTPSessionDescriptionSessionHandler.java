package com.lanteza.wms.mediacaster.rtp;

/**
 * Receives onDisconnect from a session description source.
 */
public interface IRTPSessionDescriptionSessionHandler
{
	public void onDisconnect();
}
