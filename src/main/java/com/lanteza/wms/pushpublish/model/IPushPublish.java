package com.lanteza.wms.pushpublish.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

import java.util.HashMap;

public interface IPushPublish
{
	/**
	 * ModulePushPublish passes the profile data as settingsParams and the map file entry as
	 * defaultParams.
	 */
	public void init(IApplicationInstance appInstance, String srcStreamName, IMediaStream srcStream, HashMap<String, String> settingsParams, HashMap<String, String> defaultParams, boolean pushPublishStreamDebug);

	public void connect();

	public void disconnect();

	public WMSProperties getProperties();

	public String getSrcStreamName();

	public void setSrcStreamName(String streamName);

	public IMediaStream getSrcStream();

	public void setSrcStream(IMediaStream srcStream);

	public String getDstStreamName();

	public void setDstStreamName(String dstStreamName);

	public void setStreamName(String streamName);

	public String getHostname();

	public void setHost(String hostname);

	public void setHostname(String hostname);

	public void setDebugLog(boolean debugLog);

	public int getPort();

	public void setPort(int port);

	public void setPort(String portStr);

	public String getContextStr();

	public int getMapFileIndex();

	public void setMapFileIndex(String res);

	/**
	 * ModulePushPublish sets the reconnect wait only when it is above zero, so 0 keeps the
	 * implementation's own.
	 */
	public int getReconnectWaitTime();

	public void setReconnectWaitTime(int reconnectWaitTime);

	public int getPushPublishType();

	/**
	 * Called after init; ModulePushPublish sets stream and profile on the returned session before
	 * registering it.
	 */
	public IPushPublishSession createPushPublishSession();
}
