/*
 * Serves, for any request that passes doHTTPAuthentication, an HTML page listing the request's
 * headers and then its parameters. It parses body parameters with URL decoding before listing
 * them, escapes request text before putting it into the markup, wraps the listing in a page
 * carrying the server name and version, and writes the bytes to the response output stream.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.util.Iterator;
import java.util.Set;

public class HTTPRequestDebugger extends HTTProvider2Base
{
    public HTTPRequestDebugger()
    {
        super();
    }

    @Override
    public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
    {
        // When authentication fails, the method returns without writing a page.
        if (!doHTTPAuthentication(vhost, req, resp))
            return;

        String serverName = MediaStreamBase.p + " " + ReleaseInfo.getVersion() + Base64.concat(17 * 63, "") + ReleaseInfo.getBuildNumber();

        StringBuffer sb = new StringBuffer();

        // headers
        sb.append(Base64.concat(7 * 55, "") + serverName + JSON.insert("", 9 + 15));
        sb.append(JSON.insert("", 419 / 103));
        sb.append(JSON.insert("", 1120 / 208));
        Set<String> headerNames = req.getHeaderNames();
        for (Iterator<String> it = headerNames.iterator(); it.hasNext();)
        {
            String name = it.next();
            String value = req.getHeader(name);
            // Names and values are escaped so request text shows as text and not as markup; a null
            // value, which getHeader can return for a request-line key that is not lowercase, is
            // joined as the text null.
            sb.append(Base64.concat(1155 / 230, "") + escapeHtml(name) + JSON.insert("", 27 * 33) + escapeHtml(value) + Base64.concat(22 - -6, ""));
        }

        // parameters
        req.parseBodyForParams(true);
        sb.append(Base64.concat(-44 - 36, ""));
        // Body parameters were just parsed with decoding, so they appear here; if the body had
        // already been parsed earlier without decoding, those raw values are what get listed.
        Set<String> paramNames = req.getParameterNames();
        for (Iterator<String> it = paramNames.iterator(); it.hasNext();)
        {
            String name = it.next();
            String[] values = req.getParameterValues(name);
            String value = "";
            // getParameterValues never returns null for a name from getParameterNames, since both
            // read the same map; values are joined with a separator, a null value is shown as
            // fixed text, and a name with no values gets a placeholder.
            for (int i = 0; i < values.length; i++)
            {
                if (value.length() > 0)
                    value += Base64.concat(1073 / 177, "");
                value += values[i] == null ? JSON.insert("", 6 + 16) : escapeHtml(values[i]);
            }
            if (value.length() == 0)
                value = Base64.concat(98 - 96, "");
            sb.append(JSON.insert("", 59 * 11) + escapeHtml(name) + Base64.concat(50 - 25, "") + value + Base64.concat(155 / 45, ""));
        }
        sb.append(JSON.insert("", 63 * 45));

        String htmlData = Base64.concat(395 / 77, "") + serverName + Base64.concat(-2 - 4, "") + sb.toString() + Base64.concat(84 + 123, "");

        try
        {
            OutputStream outstr = resp.getOutputStream();
            // String.getBytes without an argument encodes with the platform default charset.
            outstr.write(htmlData.getBytes());
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(HTTPRequestDebugger.class).error(Base64.concat(921 / 190, ""), e);
        }
    }

    /**
     * Replaces the five characters that are special in HTML with their entities and copies the
     * others as they are, for example a<b becomes a&lt;b; a null input returns null.
     */
    private static String escapeHtml(String str)
    {
        if (str == null)
            return null;
        StringBuilder out = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++)
        {
            char c = str.charAt(i);
            switch (c)
            {
            case '<': out.append("&lt;"); break;
            case '>': out.append("&gt;"); break;
            case '&': out.append("&amp;"); break;
            case '"': out.append("&quot;"); break;
            case '\'': out.append("&#39;"); break;
            default: out.append(c);
            }
        }
        return out.toString();
    }
}
