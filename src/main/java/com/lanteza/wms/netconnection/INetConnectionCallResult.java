package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

/*
 * Result (_result or _error) of a call made on a NetConnection.
 */
public interface INetConnectionCallResult
{
	/**
	 * For the handshake result, function and params are both null.
	 */
	public void onResult(INetConnection netConnection, RequestFunction function, AMFDataList params);
}
