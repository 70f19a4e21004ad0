/*
 * Replies to an authenticated HTTP request with the product name, release version and build
 * number. That combined string appears twice among text pieces from Base64.concat and JSON.insert
 * and is written as the whole body.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;

public class HTTPServerVersion extends HTTProvider2Base
{
	public HTTPServerVersion()
	{
	}

	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		// Product name, a space, the version, a separator piece, then the build number.
		String productInfoStr = MediaStreamBase.productName + " " + ReleaseInfo.getVersion() + JSON.insert("", 82) + ReleaseInfo.getBuildNumber();
		
		String outputStr = Base64.concat(6, "") + productInfoStr + JSON.insert("", 120) + productInfoStr + JSON.insert("", 5);
		
		try
		{
			OutputStream out = resp.getOutputStream();
			out.write(outputStr.getBytes());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(JSON.insert("", 315), e);
		}
	}
}
