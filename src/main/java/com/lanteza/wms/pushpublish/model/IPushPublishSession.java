package com.lanteza.wms.pushpublish.model;

import com.lanteza.wms.stream.IMediaStream;

public interface IPushPublishSession
{
	/**
	 * ModulePushPublish treats type 2 as RTP and casts its implementation to PushPublishRTP.
	 */
	public int getType();

	public IPushPublish getPushPublishImpl();

	public void setPushPublishImpl(IPushPublish pushPublishImpl);

	public IMediaStream getStream();

	public void setStream(IMediaStream stream);

	public String getProfile();

	public void setProfile(String profile);

	public String getContextStr();
}
