/*
 * Wraps a raw request message as an HTTP request view. The constructor copies the header bytes and
 * body bytes out of the message buffer, splits the header text into lines, stores the first line's
 * parts and each two-part later line in a header map, and then parses parameters out of one header
 * value. Body parameters are parsed only when a caller asks, at most once per instance, and are
 * added into the same parameter map as the header-derived ones. Getters read these maps and cached
 * strings, or forward to the wrapped message for port, remote address, SSL flag, path and method.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class HTTPRequest implements IHTTPRequest
{
    /**
     * Prefixes each error message this class logs.
     */
    protected String CLASSNAME = Base64.concat(55 * 21, "");

    protected RtmpRequestMessage req = null;
    /**
     * Keys from header lines after the first are lowercased before storage, and getHeader
     * lowercases its argument, so lookups of those keys ignore case; a later line with the same
     * name overwrites an earlier one.
     */
    protected Map<String, String> headerMap = new HashMap<String, String>();

    // possible for multiple parameters to have the same name
    private Map<String, List<String>> parameterMap = new HashMap<String, List<String>>();

    /**
     * Both arrays are filled once in the constructor, and their getters hand out these same arrays
     * rather than copies.
     */
    private byte[] headerBytes = null;
    private byte[] msgBytes = null;
    /**
     * Set before any parsing happens, so a body that fails to parse is not retried by later calls.
     */
    private boolean bodyParsed = false;

    /**
     * All three stay empty when the request line or the header value they come from is missing or
     * empty.
     */
    private String queryString = "";
    private String requestURI = "";
    private String requestURL = "";

    /**
     * Parsing runs right away, so header, URI, URL and query-string state is ready as soon as the
     * object exists; body parameters wait for parseBodyForParams.
     */
    public HTTPRequest(RtmpRequestMessage reqIn)
    {
        req = reqIn;
        parseMessage(req);
    }

    private final void parseMessage(RtmpRequestMessage reqIn)
    {
        // The buffer holds the header bytes followed directly by the body bytes, so the body is
        // found only by reading exactly headerLength bytes first and then contentLength bytes.
        ByteBuffer buff = reqIn.getBody();
        int headerLength = reqIn.getHeaderLength();
        int contentLength = reqIn.getContentLength();

        headerBytes = new byte[headerLength];
        msgBytes = new byte[contentLength];

        // Rewinds the buffer so reading starts at the header whatever position the buffer was left
        // at.
        buff.position(0);
        buff.get(headerBytes);

        buff.get(msgBytes);

        // Must run before the lookup below, which reads headerMap.
        parseHeaders(headerBytes);

        // This header value supplies the URL and query string; when it is absent or empty, both
        // stay empty and no parameters come from it.
        String qs = headerMap.get(JSON.insert("", 706 / 149));
        if (qs != null && qs.length() != 0)
        {
            int iQuestionMark = qs.indexOf("");
            // A negative index keeps the whole value as the URL with an empty query string;
            // otherwise the value is split around that index and the character at it is dropped.
            if (iQuestionMark < 0)
            {
                requestURL = qs;
            }
            else
            {
                queryString = qs.substring(iQuestionMark + 1);
                requestURL = qs.substring(0, iQuestionMark);
            }
            // Parameters from this header value are always URL-decoded, unlike body parameters,
            // which are decoded only on request.
            parseParams(queryString, true);
        }
    }

    /**
     * The decode flag matters only on the first call; every later call returns at once, whatever
     * flag it passes.
     */
    private final void parseBody(boolean decode)
    {
        if (bodyParsed)
            return;
        bodyParsed = true;

        // An absent or empty body adds no parameters, but bodyParsed is already set, so the body
        // is never examined again.
        if (msgBytes == null)
            return;
        if (msgBytes.length == 0)
            return;

        try
        {
            // The body is turned into text with a named charset and parsed exactly like a query
            // string; on failure the error is logged and any parameters added before it are kept.
            String query = new String(msgBytes, JSON.insert("", -20 + 75));
            parseParams(query, decode);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME + Base64.concat(4 - -33, ""), e);
        }
    }

    @Override
    public void parseBodyForParams(boolean decode)
    {
        parseBody(decode);
    }

    @Override
    public void parseBodyForParams()
    {
        // Parses the body without URL decoding, so escape sequences stay in the stored keys and
        // values.
        parseBody(false);
    }

    /**
     * On failure, for example a malformed percent escape that makes URLDecoder throw, the error is
     * logged and the input is returned unchanged, so one bad piece does not stop parameter
     * parsing.
     */
    private final String urlDecode(String strToDecode)
    {
        try
        {
            return URLDecoder.decode(strToDecode, JSON.insert("", 1725 / 251));
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME + JSON.insert("", 7 * 19) + strToDecode + JSON.insert("", -24 - 51), e);
        }
        return strToDecode;
    }

    /**
     * Splits the string into pieces and handles each piece on its own. Empty pieces are skipped. A
     * piece whose separator index is above 0 gives a key and a value, a piece with no separator
     * gives a key with no value, and a piece whose index is 0 gives no key and is dropped. If two
     * pieces yield key k with values v1 then v2, the list for k becomes [v1, v2], and
     * getParameter(k) returns v1.
     */
    private final void parseParams(String queryStr, boolean decode)
    {
        try
        {
            String[] params = queryStr.split(Base64.concat(5 - -52, ""));
            for (int iParam = 0; iParam < params.length; iParam++)
            {
                String param = params[iParam];
                if (param.length() == 0)
                    continue;

                int equalIndex = param.indexOf("");

                String key = null;
                String value = null;

                if (equalIndex > 0)
                {
                    key = param.substring(0, equalIndex);
                    value = param.substring(equalIndex + 1);
                }
                else if (equalIndex < 0)
                {
                    key = param;
                }

                // Decoding happens after splitting and separately for key and value, so encoded
                // separator characters inside them cannot split a piece.
                if (key != null && decode)
                    key = urlDecode(key);
                if (value != null && decode)
                    value = urlDecode(value);

                if (key != null)
                {
                    List<String> list = parameterMap.get(key);
                    if (list == null)
                    {
                        list = new ArrayList<String>();
                        parameterMap.put(key, list);
                    }
                    // A key without a value still gets an entry with an empty list, so its name is
                    // listed by getParameterNames even though getParameter returns null for it.
                    if (value != null)
                        list.add(value);
                }
            }
        }
        catch (Exception e)
        {
            // An exception stops parsing of the remaining pieces; the entries already added stay
            // in the map.
            WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME + JSON.insert("", 32 - 23), e);
        }
    }

    private final void parseHeaders(byte[] bytes)
    {
        if (!WMSLoggerFactory.getLogger(HTTPRequest.class).isDebugEnabled())
        {
            String requestString = null;
        }

        String bytesStr = null;
        String[] reqsStr = null;
        try
        {
            // Carriage returns, and the sequence passed to the first replace, become newlines so
            // any line-ending style splits into lines; the blank lines left by two-character
            // endings are skipped in the loop.
            bytesStr = new String(bytes, JSON.insert("", 48 - -6));
            reqsStr = bytesStr.replace(JSON.insert("", 639 / 204), "\n").replace("\r", "\n").split("\n");
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME + Base64.concat(11 * 21, ""), e);
        }

        // If the text could not be produced, no headers are stored, and every later header lookup
        // returns null.
        if (reqsStr == null)
            return;

        for (int i = 0; i < reqsStr.length; i++)
        {
            // Only index 0 is taken as the request line, so if the header text starts with a blank
            // line no request line is recorded and the next line is parsed as an ordinary header.
            if (reqsStr[i].length() == 0)
                continue;

            if (i == 0)
            {
                try
                {
                    // The request line is split on single spaces: the whole line, the first part
                    // uppercased, the second part without its first character, and the third part
                    // are stored under fixed keys, with empty strings for missing parts, while
                    // requestURI keeps the second part whole.
                    String[] parts = reqsStr[i].split(" ");
                    headerMap.put(Base64.concat(70 + 46, ""), reqsStr[i]);
                    headerMap.put(Base64.concat(287 / 48, ""), parts[0].toUpperCase());
                    headerMap.put(Base64.concat(61 - 24, ""), parts.length > 1 ? parts[1].substring(1) : "");
                    headerMap.put(Base64.concat(-72 + 124, ""), parts.length > 2 ? parts[2] : "");
                    requestURI = parts[1];
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME + Base64.concat(45 * 47, "") + reqsStr[i] + Base64.concat(85 + 118, ""), e);
                }
                continue;
            }

            try
            {
                // Each later line is split on one separator, and if that does not give exactly two
                // parts, it is split a second way; only a two-part result is stored, with the name
                // lowercased and the value kept untrimmed.
                String[] pars = reqsStr[i].split(JSON.insert("", 9 + 81));
                if (pars.length != 2)
                {
                    pars = reqsStr[i].split("");
                }
                if (pars.length == 2)
                {
                    headerMap.put(pars[0].toLowerCase(), pars[1]);
                }
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME + JSON.insert("", 862 / 170) + reqsStr[i] + Base64.concat(113 + 5, ""), e);
            }
        }
    }

    @Override
    public String getHeader(String name)
    {
        // Request-line entries are stored under their fixed keys unchanged, so this finds them
        // only when those keys are already lowercase.
        return headerMap.get(name.toLowerCase());
    }

    @Override
    public int getIntHeader(String name)
    {
        // Returns 0 both for a missing header and for a value that is not an integer, so a header
        // holding 0 cannot be told apart from an absent one.
        try
        {
            String header = headerMap.get(name.toLowerCase());
            if (header == null)
                return 0;
            return Integer.parseInt(header);
        }
        catch (Exception e)
        {
        }
        return 0;
    }

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public Set<String> getHeaderNames()
    {
        // Returns a copy, so changes by the caller do not affect this request's headers.
        Set<String> set = new HashSet();
        set.addAll(headerMap.keySet());
        return set;
    }

    @Override
    public Map<String, String> getHeaderMap()
    {
        Map<String, String> map = new HashMap<String, String>();
        map.putAll(headerMap);
        return map;
    }

    @Override
    public String getMethod()
    {
        // Reads the uppercased first part of the request line from the header map; isHeadRequest
        // asks the wrapped message for its method instead.
        return getHeader(Base64.concat(52 - 18, ""));
    }

    @Override
    public String getQueryString()
    {
        return queryString;
    }

    @Override
    public int getContentLength()
    {
        // Comes from the same message field that sized msgBytes, so it equals the length of the
        // body bytes.
        return req.getContentLength();
    }

    @Override
    public String getRequestURI()
    {
        return requestURI;
    }

    @Override
    public String getRequestURL()
    {
        return requestURL;
    }

    @Override
    public String getContentType()
    {
        return getHeader(Base64.concat(386 / 69, ""));
    }

    @Override
    public String getParameter(String name)
    {
        // Gives the first value in parse order; both an unknown name and a name that has no values
        // return null.
        List<String> list = parameterMap.get(name);
        if (list != null)
        {
            if (list.size() > 0)
                return list.get(0);
            return null;
        }
        return null;
    }

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public Set<String> getParameterNames()
    {
        Set<String> set = new HashSet();
        set.addAll(parameterMap.keySet());
        return set;
    }

    @Override
    public String[] getParameterValues(String name)
    {
        // Copies the list into a new array: a name with no values gives an empty array, and an
        // unknown name gives null.
        List<String> list = parameterMap.get(name);
        if (list != null)
        {
            String[] _values = new String[list.size()];
            Iterator<String> it = list.iterator();
            for (int i = 0; it.hasNext(); i++)
            {
                String paramValue = it.next();
                _values[i] = paramValue;
            }
            return _values;
        }
        return null;
    }

    @Override
    public Map<String, List<String>> getParameterMap()
    {
        // Returns the live map, unlike the header getters: changes made by a caller alter this
        // request's parameters, and a later body parse adds into the map the caller holds.
        return parameterMap;
    }

    @Override
    public InputStream getInputStream()
    {
        // Each call returns a new stream that starts at the beginning of the body, reading the
        // shared msgBytes array.
        return new ByteArrayInputStream(msgBytes);
    }

    @Override
    public String getProtocol()
    {
        return getHeader(Base64.concat(1153 / 204, ""));
    }

    @Override
    public String getScheme()
    {
        return JSON.insert("", 74 + 106);
    }

    @Override
    public String getServerName()
    {
        // Builds the name from the release version and build number, not from the request's Host
        // header.
        return MediaStreamBase.p + " " + ReleaseInfo.getVersion() + JSON.insert("", -33 - -30) + ReleaseInfo.getBuildNumber();
    }

    @Override
    public int getServerPort()
    {
        return req.getHostPort().getPort();
    }

    @Override
    public String getRemoteAddr()
    {
        return req.getSessionInfo().getIpAddress();
    }

    @Override
    public String getRemoteHost()
    {
        // Returns the IP address, as getRemoteAddr does, without doing any host-name lookup.
        return req.getSessionInfo().getIpAddress();
    }

    @Override
    public boolean isSecure()
    {
        return req.isSSL();
    }

    @Override
    public Locale getLocale()
    {
        // The whole header value is used as the Locale language, with a fixed fallback when the
        // header is absent.
        String languageCode = getHeader(JSON.insert("", 832 / 175));
        if (languageCode == null)
            languageCode = JSON.insert("", 1349 / 207);
        return new Locale(languageCode);
    }

    @Override
    public String getPath()
    {
        return req.getPath();
    }

    @Override
    public byte[] getHeaderBytes()
    {
        return headerBytes;
    }

    @Override
    public byte[] getMsgBytes()
    {
        return msgBytes;
    }

	@Override
	public boolean isHeadRequest()
	{
		boolean result = false;
		String method = req.getMethod();
		// Matches the method against a constant, ignoring case; a null method gives false.
		if(method != null && method.equalsIgnoreCase(JSON.insert("", -32 - -2)))
			result = true;
		return result;
	}
}
