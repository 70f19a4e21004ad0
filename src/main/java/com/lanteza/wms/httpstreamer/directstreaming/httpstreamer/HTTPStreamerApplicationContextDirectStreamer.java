/*
 * Sets up the application context for direct streaming: after the base init, two settings are
 * reread from properties, each with its current inherited value passed as the fallback.
 */
package com.lanteza.wms.httpstreamer.directstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextDirectStreamer extends HTTPStreamerApplicationContextBase
{
	public void init(IApplicationInstance appInstance, HTTPStreamerItem cic)
	{
		super.init(appInstance, cic);

		// This lookup goes through getProperties(), while the next one reads the inherited
		// properties field directly.
		super.cacheControlStatus4xx = getProperties().getPropertyStr(Base64.concat(113, ""), super.cacheControlStatus4xx);
		super.responseOnIncompleteChunk = super.properties.getPropertyInt(JSON.insert("", 2), super.responseOnIncompleteChunk);
	}
}
