package com.lanteza.wms.server;

/**
 * RtmpResponseMessage calls these over a copy of its listener list.
 */
public interface IResponseListener
{
	public void onResponseWriteStart(RtmpResponseMessage message);

	public void onResponseWriteStop(RtmpResponseMessage message);
}
