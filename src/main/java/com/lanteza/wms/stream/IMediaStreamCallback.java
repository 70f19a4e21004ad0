package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

public interface IMediaStreamCallback
{
	/**
	 * Receives the request function and its AMF parameters.
	 */
	public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params);
}
