package com.lanteza.wms.module;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

/**
 * Receives the result of a call together with the client and the request function it belongs to.
 */
public interface IModuleCallResult
{
	public void onResult(IClient client, RequestFunction function, AMFDataList params);
}
