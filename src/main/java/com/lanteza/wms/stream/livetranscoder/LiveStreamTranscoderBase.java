package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Base of live stream transcoders: keeps the stream name, transcoder type and the merged properties.
 */
public abstract class LiveStreamTranscoderBase implements ILiveStreamTranscoder
{
	protected String streamName = null;
	protected String transcoderName = null;
	protected IApplicationInstance appInstance = null;
	protected LiveStreamTranscoderItem liveStreamTranscoderItem = null;
	/**
	 * Never null. It starts empty and only init() fills it.
	 */
	protected WMSProperties properties = new WMSProperties();

	/**
	 * Item properties are copied first and the application's transcoder properties second, into
	 * the same map, so the application's are applied last. A null item, app instance or property
	 * set is skipped. The stream argument is not kept.
	 */
	public void init(String streamName, IMediaStream stream, String transcoderName, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem)
	{
		this.streamName = streamName;
		this.transcoderName = transcoderName;
		this.appInstance = appInstance;
		this.liveStreamTranscoderItem = liveStreamTranscoderItem;
		if (liveStreamTranscoderItem != null && liveStreamTranscoderItem.getProperties() != null)
			WMSProperties.cloneProperties(liveStreamTranscoderItem.getProperties(), properties);
		if (appInstance != null && appInstance.getTranscoderProperties() != null)
			WMSProperties.cloneProperties(appInstance.getTranscoderProperties(), properties);
	}

	public String getStreamName()
	{
		return streamName;
	}

	public String getTranscoderName()
	{
		return transcoderName;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public LiveStreamTranscoderItem getLiveStreamTranscoderItem()
	{
		return liveStreamTranscoderItem;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
