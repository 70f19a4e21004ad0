package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

public interface IPushPublishRTMPAuthProvider
{
	public void init(PushPublishRTMP publisher);

	public PushPublishRTMP getPublisher();

	public String getUserName();

	public void setUserName(String userName);

	public String getPassword();

	public void setPassword(String password);

	/**
	 * Gets the query string built so far, possibly empty; whatever it returns replaces it
	 * entirely.
	 */
	public String addAuthQueryString(String queryStr);

	public void handleConnectResponse(RequestFunction function, AMFDataList params);
}
