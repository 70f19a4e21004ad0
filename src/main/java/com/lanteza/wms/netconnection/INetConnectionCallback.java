package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

/*
 * A function the remote server calls on a NetConnection.
 */
public interface INetConnectionCallback
{
	/**
	 * params.getString(0) is the name the callback was registered under.
	 */
	public void onCallback(INetConnection netConnection, RequestFunction function, AMFDataList params);
}
