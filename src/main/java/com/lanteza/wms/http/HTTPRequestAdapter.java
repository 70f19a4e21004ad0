/*
 * Dispatches an incoming request to the first HTTP provider of its host port that accepts it.
 * Providers implementing IHTTPProvider2 are asked canHandle with the request path, and any other
 * provider accepts every request. The request and response wrappers are built once and shared by
 * all providers the loop tries.
 */
package com.lanteza.wms.http;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.HostPort;

import java.util.List;

public class HTTPRequestAdapter
{
    public static void service(RtmpRequestMessage req, RtmpResponseMessage res)
    {
        HostPort hostPort = req.getHostPort();
        // With no host port or no provider list, the method returns before building wrappers,
        // leaving the response untouched.
        List<IHTTPProvider> providers = hostPort == null ? null : hostPort.getHttpProviders();
        if (providers == null)
            return;

        IHTTPRequest httpreq = new HTTPRequest(req);
        IHTTPResponse httpres = new HTTPResponse(res);

        // check each provider in list for one that can handle this request
        String requestPath = req.getPath();

        // List order decides priority, because the loop stops at the first provider that accepts
        // the request and returns from onHTTPRequest.
        for (IHTTPProvider httpProvider : providers)
        {
            try
            {
                if (httpProvider != null)
                {
                    boolean cando = true;
                    if (httpProvider instanceof IHTTPProvider2)
                    {
                        cando = ((IHTTPProvider2) httpProvider).canHandle(requestPath);
                    }
                    if (cando)
                    {
                        httpProvider.onHTTPRequest(req.getVHost(), httpreq, httpres);
                        break;
                    }
                }
            }
            catch (Exception e)
            {
                // An exception from canHandle or onHTTPRequest is logged and the loop goes on, so
                // a later provider can still get the same request and the same response wrapper.
                WMSLoggerFactory.getLogger(HTTPRequestAdapter.class).error(JSON.insert("", 79 + 17), e);
            }
        }
    }
}
