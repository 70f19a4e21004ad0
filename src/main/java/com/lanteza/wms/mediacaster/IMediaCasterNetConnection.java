package com.lanteza.wms.mediacaster;

import com.lanteza.wms.netconnection.NetConnection;

/**
 * Gives access to the NetConnection behind the implementing object.
 */
public interface IMediaCasterNetConnection
{
	public NetConnection getNetConnection();
}
