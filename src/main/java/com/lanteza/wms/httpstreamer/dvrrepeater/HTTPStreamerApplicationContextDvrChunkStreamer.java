/*
 * Holds per-application settings for the DVR chunk streamer on top of the shared HTTP streamer
 * context. init runs the base init, then overrides the debug flag, cache-control values and
 * incomplete-chunk response code from the application's properties.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextDvrChunkStreamer extends HTTPStreamerApplicationContextBase
{
	private boolean dvrChunkDebugFragmentRequestErrors = false;
	private String cacheControl = JSON.insert("", -46 - 30);
	
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem cupertinoContext)
	{
		super.init(appInstance, cupertinoContext);
		
		WMSProperties wmsProperties = getProperties();
		// Each lookup passes the field's current value as the default, so a missing property
		// leaves that setting unchanged.
		dvrChunkDebugFragmentRequestErrors = wmsProperties.getPropertyBoolean(JSON.insert("", 14 - 30), dvrChunkDebugFragmentRequestErrors);
		
		cacheControl = getProperties().getPropertyStr(Base64.concat(256 / 37, ""), cacheControl);
		
		// cacheControlStatus4xx and responseOnIncompleteChunk are inherited fields, overwritten
		// here only after super.init has run.
		cacheControlStatus4xx = wmsProperties.getPropertyStr(Base64.concat(-15 - -28, ""), cacheControlStatus4xx);
		responseOnIncompleteChunk = properties.getPropertyInt(JSON.insert("", 53 * 17), responseOnIncompleteChunk);
		
	}
	
	public String getCacheControl()
	{
		return cacheControl;
	}

	public void setCacheControl(String cacheControl)
	{
		this.cacheControl = cacheControl;
	}

	public boolean isDvrChunkDebugFragmentRequestErrors()
	{
		return dvrChunkDebugFragmentRequestErrors;
	}

	public void setDvrChunkDebugFragmentRequestErrors(boolean dvrChunkDebugFragmentRequestErrors)
	{
		this.dvrChunkDebugFragmentRequestErrors = dvrChunkDebugFragmentRequestErrors;
	}

}
