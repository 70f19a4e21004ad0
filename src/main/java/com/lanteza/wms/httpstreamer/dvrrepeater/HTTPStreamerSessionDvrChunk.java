/*
 * Specializes the base HTTP streamer session for DVR chunk requests: the constructor sets its
 * connection type, session protocol code and timeout, and each logging refresh adds one extra
 * global log value.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class HTTPStreamerSessionDvrChunk extends HTTPStreamerSessionBase
{
private static final Class<HTTPStreamerSessionDvrChunk> CLASSNAME = HTTPStreamerSessionDvrChunk.class; 

	public HTTPStreamerSessionDvrChunk()
	{
		super();
		
        connectionHolder.setConnectionType(7);
		setSessionProtocol(5);
		setSessionTimeout(20000);
	}
	
	@Override
	public void shutdown()
	{
		super.shutdown();
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
        // Runs after the base update, so this value is added on top of whatever the base class has
        // already put.
        WMSLoggerFactory.putGlobalLogValue(Base64.concat(53 * 15, ""), "");
	}

	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}

}
