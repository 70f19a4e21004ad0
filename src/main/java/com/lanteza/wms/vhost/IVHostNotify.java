package com.lanteza.wms.vhost;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

/**
 * Listener for VHost lifecycle steps, from creation to shutdown complete, and for each client that
 * connects to the VHost.
 */
public interface IVHostNotify
{
	public void onVHostCreate(IVHost vhost);

	public void onVHostInit(IVHost vhost);

	public void onVHostShutdownStart(IVHost vhost);

	public void onVHostShutdownComplete(IVHost vhost);

	public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params);
}
