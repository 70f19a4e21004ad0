package com.lanteza.wms.pushpublish.model;

import com.lanteza.wms.stream.IMediaStream;

public interface IPushPublishSessionNotify
{
	public void onPushPublishSessionCreate(String streamName, IMediaStream stream, IPushPublishSession session);

	public void onPushPublishSessionDestroy(String streamName, IMediaStream stream, IPushPublishSession session);
}
