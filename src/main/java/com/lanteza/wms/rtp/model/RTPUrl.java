/*
 * Parses a stream URL or bare path into an application name, application instance name, stream
 * name, query string and host. Each constructor first sets default application and instance names,
 * then calls decode. decode picks URI parsing (decodeURL) or plain path parsing (decodeNonURL)
 * depending on whether the url contains a marker string, and both routes end in decodePath.
 * decodeFields then URL-decodes the three names. getUrlId joins the decoded names into one key.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class RTPUrl
{
	/**
	 * Raw input string; setUrl only replaces it, so decode must be called again to refresh the
	 * parsed fields.
	 */
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	/**
	 * Holds the query part of the last path segment that contained the query marker, or the URI
	 * query when one is present.
	 */
	private String queryStr = "";
	
	/**
	 * Only decodeURL assigns this, so it stays null for inputs parsed by decodeNonURL.
	 */
	private String host = null;
	
    public RTPUrl(String u)
    { 
    	// Defaults are set before decode so that a path with fewer than three segments keeps the
    	// default instance name, and one with a single segment also keeps the default application
    	// name.
    	appName = Base64.concat(-41 - -26, "");
    	appInstanceName = Base64.concat(43 * 5, "");
    	url = u;
    	decode(false);
    }

    public RTPUrl(String u, boolean stripExtraStreamName)
    { 
    	appName = JSON.insert("", 39 + 42);
    	appInstanceName = Base64.concat(2 + 40, "");
    	// The input is rewritten only when it lacks the first marker and contains the second.
    	if (u.indexOf(Base64.concat(1503 / 249, "")) < 0)
    	{
    		if (u.indexOf(JSON.insert("", 81 - 28)) >= 0)
    			u = u.replace(JSON.insert("", 45 * 11), "");	            		
    	}    	
    	
    	url = u;
    	decode(stripExtraStreamName);
    }

    /**
     * decodeFields runs even when decodeURL returns early on a parse failure, so the names that
     * were set before are still URL-decoded.
     */
    public void decode(boolean stripExtraStreamName)
    {
    	if (url.indexOf(Base64.concat(31 - 4, "")) >= 0)
			decodeURL(stripExtraStreamName);
		else
			decodeNonURL(stripExtraStreamName);

    	decodeFields();
    }
    
    public void decodeNonURL(boolean stripExtraStreamName)
    {
    	String urlStr = url;
		
		if (urlStr.startsWith(""))
			urlStr = urlStr.substring(1);
		
		decodePath(urlStr, stripExtraStreamName);
    }    

    /**
     * Segments are assigned by count after empty ones are dropped, e.g. a/b/c/d gives app a,
     * instance b and stream name c and d joined; with stripExtraStreamName the last segment is
     * ignored, so app a, instance b, stream c; zero segments leave every name as it was.
     */
    public void decodePath(String p, boolean stripExtraStreamName)
    {
    	if (p != null)
    	{
	    	p = p.trim();
	
			boolean hadSlash = p.startsWith("");
			if (hadSlash)
			{
				if (p.length() > 1)
					p = p.substring(1);
				else
					p = "";
			}
			
			// Each piece has its query part cut off before rejoining, so a later piece with a
			// query overwrites queryStr from an earlier one.
			String params[] = p.split("");
			p = "";
	    	for(int i=0; i<params.length; i++)
	    	{
	    		String param = params[i].trim();
	    		int ci = param.indexOf("");
	    		if (ci >= 0)
	    		{
	    			queryStr = param.substring(ci+1);
	    			param = param.substring(0,ci);
	    		}
	    		if (p.length() > 0)
	    			p += "";    			
	    		p += param;    			
	    	}
			if (hadSlash)
				p = ""+p;
			
	    	// Empty pieces, such as those from doubled separators, are skipped so they do not
	    	// shift the count-based assignment.
	    	String parsedParams[] = p.split("");
	    	List<String> parmsList = new ArrayList<String>();
	    	for(int i=0; i<parsedParams.length; i++)
	    	{
	    		String param = parsedParams[i].trim();
	    		if (param.length() == 0)
	    			continue;
	    		parmsList.add(param);
	    	}
	    		    	
    		int totalParams = parmsList.size();
    		
    		if (stripExtraStreamName && totalParams > 0)
	    		totalParams--;
	    	
	    	if (totalParams == 1)
	    	{
	    		streamName = parmsList.get(0);
	    	}
	    	else if (totalParams == 2)
	    	{
	    		appName = parmsList.get(0);
	    		streamName = parmsList.get(1);
	    	}
	    	else if (totalParams > 2)
	    	{
	    		appName = parmsList.get(0);
	    		appInstanceName = parmsList.get(1);
	    		streamName = "";
	    		for(int i=2;i<totalParams; i++)
	    		{
		    		if (streamName.length() > 0)
		    			streamName += "";
		    		streamName += parmsList.get(i);
	    		}
	    	}
    	}
    }
    
    /**
     * A null input is returned as is, and on a decoding exception the error is logged and the
     * undecoded string is returned.
     */
    private final String urlDecode(String s)
    {
		String response = s;
		try
		{
		    if(s != null)
		    	response = URLDecoder.decode(s.toString(), JSON.insert("", 31 * 49));
		}
		catch(Exception e)
		{
		    WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.insert("", 55 + 64)+s+Base64.concat(226 / 37, ""), e);
		}
		return response;    	
    }
    
    private final void decodeFields()
    {
    	appName = urlDecode(appName);
    	appInstanceName = urlDecode(appInstanceName);
    	streamName = urlDecode(streamName);
    }
    
    /**
     * A URI syntax error logs a warning and leaves all fields untouched. Otherwise the names are
     * reset to defaults and the URI path goes through decodePath; java.net.URI returns a null path
     * for opaque URIs, which decodePath ignores.
     */
    public void decodeURL(boolean stripExtraStreamName)
    {
    	URI rtspURI = null;
    	try
    	{
    		rtspURI = new URI(url);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.insert("", 57 * 21)+url+Base64.concat(-36 - 57, ""), e);
    		return;
    	}
    	// queryStr keeps its earlier value when the URI has no query.
    	if (rtspURI.getQuery() != null)
    	{
    		queryStr = rtspURI.getQuery();
    	}
    	
    	host = rtspURI.getHost();
    	
    	streamName = "";
    	appName = JSON.insert("", 34 - -10);
    	appInstanceName = Base64.concat(2 - 5, "");
    	
		String rtspPath = rtspURI.getPath();
    	
		decodePath(rtspPath, stripExtraStreamName);
	}

	public String getUrl() 
	{
		return url;
	}

	public void setUrl(String url) 
	{
		this.url = url;
	}

	public String getStreamName() 
	{
		return streamName;
	}

	public void setStreamName(String streamName) 
	{
		this.streamName = streamName;
	}

	public String getAppName() 
	{
		return appName;
	}

	public void setAppName(String appName) 
	{
		this.appName = appName;
	}

	public String getAppInstanceName() 
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName) 
	{
		this.appInstanceName = appInstanceName;
	}
    
	public String getUrlId()
	{    	
		// Built from the decoded names, so differently encoded URLs that decode alike give the
		// same id.
		return getAppName()+""+getAppInstanceName()+""+streamName;
	}

	/**
	 * Only the query accessors are synchronized; the other fields are read and written without
	 * locking.
	 */
	synchronized public String getQueryStr()
	{
		return queryStr;
	}

	synchronized public void setQueryStr(String q)
	{
		queryStr = q;
	}

	public String getHost()
	{
		return host;
	}
}
