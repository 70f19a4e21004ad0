package com.lanteza.wms.module;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

/**
 * Connection hooks. In ModuleConnect.connect, onConnect runs first, then either the accept hook or
 * the reject hook.
 */
public interface IModuleOnConnect
{
	public void onConnect(IClient client, RequestFunction function, AMFDataList params);

	public void onConnectAccept(IClient client);

	public void onConnectReject(IClient client);

	public void onDisconnect(IClient client);
}
