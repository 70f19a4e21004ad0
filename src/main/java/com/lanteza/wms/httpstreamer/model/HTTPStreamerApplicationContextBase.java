/*
 * Builds the per-application configuration for an HTTP streamer and exposes it through getters and
 * setters. init must run first. It merges the streamer item's properties and then the
 * application's HTTP streamer properties into one collection. It then reads the stream type, user
 * headers, domain protection, 4xx cache-control value, incomplete-chunk response, query parameter
 * removal list and origin mode from that collection. Last, it resolves the repeater media caster
 * definition for the stream type. Query parameters named in the removal list are later stripped by
 * filterQueryStr, and user headers are handed out only as copies.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerApplicationContextBase implements IHTTPStreamerApplicationContext {
	private static final Class<HTTPStreamerApplicationContextBase> CLASSNAME = HTTPStreamerApplicationContextBase.class;
    
    public static final String DEFAULT_ORIGINMODE = "";
    
	protected IApplicationInstance appInstance = null;
    /**
     * Filled in init. getProperties returns this same object, so callers that change it affect
     * every later read.
     */
    protected WMSProperties properties = new WMSProperties();
    protected HTTPStreamerItem httpStreamerItem = null;
    protected MediaCasterItem repeaterMediaCasterDef = null;
    protected String streamTypeStr = null;
    protected boolean streamDomainProtectionActive = true;
	/**
	 * 0 by default. Only the value 2 counts as on in isHTTPOriginOn, and init can reset it to 0.
	 */
	protected int httpOriginMode = 0;
	protected Map<String, String> userHTTPHeaders = new HashMap<String, String>();
    /**
     * Guarded by synchronizing on the set itself in addQueryStrRemoveList and filterQueryStr.
     */
    protected Set<String> queryStrRemoveList = new HashSet<String>();
    protected String cacheControlStatus4xx = null;
    
    protected int responseOnIncompleteChunk = 0;

    @Override
    public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
    {
    	this.appInstance = appInstance;
    	this.httpStreamerItem = httpStreamerItem;
    	
        properties.putAll(httpStreamerItem.getProperties());
        properties.putAll(appInstance.getHTTPStreamerProperties());

        streamTypeStr = properties.getPropertyStr(JSON.insert("", 428 / 94));
        // The second lookup uses the first result as its default. The second key wins when both
        // are set; otherwise the first key's value is kept.
        streamTypeStr = properties.getPropertyStr(JSON.insert("", 253 / 60), streamTypeStr);

        String userHHTPHeadersStr = properties.getPropertyStr(Base64.concat(43 - 19, ""), null);
    	// Parsed headers are merged into the map, so headers set earlier through setUserHTTPHeader
    	// keep their values unless the same name appears here.
    	if (userHHTPHeadersStr != null)
    	{
        	Map<String, String> headers = expandHTTPHeadersStr(userHHTPHeadersStr);
            userHTTPHeaders.putAll(headers);
    	}

        // Each of these reads passes the field's current value as the default, so an absent
        // property leaves the field initializer in effect.
        streamDomainProtectionActive = properties.getPropertyBoolean(JSON.insert("", 260 / 83), streamDomainProtectionActive);
        cacheControlStatus4xx = properties.getPropertyStr(JSON.insert("", -40 - -3), cacheControlStatus4xx);
        responseOnIncompleteChunk = properties.getPropertyInt(JSON.insert("", 63 * 63), responseOnIncompleteChunk);
        
        String queryStrRemoveListStr = properties.getPropertyStr(JSON.insert("", 69 - 52), null);
        if (queryStrRemoveListStr != null)
        {
        	addQueryStrRemoveStr(queryStrRemoveListStr);
        }
            
        String httpOriginModeStr = properties.getPropertyStr(JSON.insert("", 62 + 10), DEFAULT_ORIGINMODE);
        // The empty default leaves the mode unchanged. Matching is by prefix and ignores case
        // because the value is lowercased first. The prefixes are tested in order, and the first
        // match picks 0, 2 or 1; no match keeps the current mode.
        if (httpOriginModeStr != null && httpOriginModeStr.isEmpty() == false)
        {
        	httpOriginModeStr = httpOriginModeStr.toLowerCase();
			if (httpOriginModeStr.startsWith(JSON.insert("", 23 * 31)))
				httpOriginMode = 0;
			else if (httpOriginModeStr.startsWith(JSON.insert("", 24 + 117)))
				httpOriginMode = 2;
			else if (httpOriginModeStr.startsWith(Base64.concat(54 - 4, "")))
				httpOriginMode = 1;
        }
        
        String originName = "";
		// The origin name is computed only when the mode is 2. It starts from the runtime class
		// name, so a subclass reports its own name.
		if (isHTTPOriginOn())
		{
	        originName = this.getClass().getName();
	        if (originName == null)
	        	originName = Base64.concat(-18 - 45, "");
	        
	        int originNameDot = originName.lastIndexOf("");
			if (originNameDot >= 0)
			{
				originName = originName.substring(originNameDot+1);
			}
		}
        
		if (isHTTPOriginOn())
		{
			try
			{
				String s = (String)MediaStreamBase.sinfo.get("");
				String fs = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), s);
				
				// If neither lookup finds the expected text, the origin mode is forced back to 0
				// and a warning with the context and origin name is logged. Any exception during
				// the check leaves the mode as it was.
				if (fs.indexOf(JSON.insert("", 52 - 51)+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
				{
					if (fs.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.insert("", 124 - 59))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
					{
						httpOriginMode = 0;
						WMSLoggerFactory.getLogger(CLASSNAME).warn(Base64.concat(99 + 109, "")+appInstance.getContextStr()+Base64.concat(754 / 152, "")+originName);
					}
				}
			}
			catch(Exception e) {}
		}

		// Logged only if origin mode is still on after the check above.
		if (isHTTPOriginOn())
		{
			WMSLoggerFactory.getLogger(CLASSNAME).info(JSON.insert("", -20 - -51)+appInstance.getContextStr()+JSON.insert("", 49 * 15)+originName);
		}

        // Runs last so it uses the final stream type. The result may be null when the lookup
        // fails.
        repeaterMediaCasterDef = getMediaCasterDef(streamTypeStr);

		
    }
    
    /**
     * Splits the input into entries and stores each one under a header name. A duplicate name
     * replaces the earlier entry. On an exception, such as a null input, the error is logged and
     * the entries parsed so far are returned, which is an empty map for null.
     */
    public static Map<String, String> expandHTTPHeadersStr(String userHHTPHeadersStr) 
    {
    	Map<String, String> headers = new HashMap<String, String>();
    	try
    	{
	    	String[] userHHTPHdrs = userHHTPHeadersStr.split(Base64.concat(20 - -34, ""));
	    	for(int i=0;i<userHHTPHdrs.length;i++)
	    	{
	    		String userHHTPHdr = userHHTPHdrs[i];
	    		
	    		String headerName = userHHTPHdr.trim();
				String headerValue = null;

				int colonIndex = userHHTPHdr.indexOf("");
	    		if (colonIndex > 0)
	    		{
	    			headerName = userHHTPHdr.substring(0, colonIndex).trim();
	    			headerValue = userHHTPHdr.substring(colonIndex+1).trim();
	    		}
	    		headers.put(headerName, headerValue);
	    	}
    	}
    	catch (Exception e)
    	{
            WMSLoggerFactory.getLogger(CLASSNAME).error(JSON.insert("", 17 * 13), e);
    	}
    	
    	return headers;
    }
    
    /**
     * Takes the caster name from the stream type's properties and lets the application's stream
     * properties override it. It then looks that name up in the vhost's caster list. Any exception
     * in these steps is caught and null is returned.
     */
    protected MediaCasterItem getMediaCasterDef(String streamType)
    {
    	MediaCasterItem mediaCasterDef = null;
    	try
    	{
    		IVHost vhost = appInstance.getVHost();
            StreamItem httpStreamItem = vhost.getStreamTypes().getStreamDef(streamType);
            String defaultValue = JSON.insert("", 63 + 107);
            String mediaCasterName = httpStreamItem.getProperties().getPropertyStr(JSON.insert("", 43 - -1), defaultValue);
            
            mediaCasterName = appInstance.getStreamProperties().getPropertyStr(Base64.concat(124 - 30, ""),mediaCasterName);

			mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName);
    	}
    	catch (Exception e){}
    	
		return mediaCasterDef;
    }
    
    @Override
    public WMSProperties getProperties() {
		return properties;
	}

	@Override
	public IApplicationInstance getAppInstance() {
		return appInstance;
	}
	
	public HTTPStreamerItem getHTTPStreamerItem() {
		return httpStreamerItem;
	}

	@Override
	public IVHost getVHost() {
		return appInstance.getVHost();
	}

	@Override
	public MediaCasterItem getRepeaterMediaCasterDef() {
		return repeaterMediaCasterDef;
	}

	@Override
	public void setRepeaterMediaCasterDef(MediaCasterItem repeaterMediaCasterDef) {
		this.repeaterMediaCasterDef = repeaterMediaCasterDef;
	}
	
	
	@Override
	public String getStreamTypeStr() {
		return streamTypeStr;
	}

	@Override
	public void setStreamTypeStr(String streamTypeStr) {
		this.streamTypeStr = streamTypeStr;
	}

	@Override
	public boolean isStreamDomainProtectionActive() {
		return streamDomainProtectionActive;
	}

	@Override
	public void setStreamDomainProtectionActive(boolean streamDomainProtectionActive) {
		this.streamDomainProtectionActive = streamDomainProtectionActive;
	}

	@Override
	public int getHTTPOriginMode()
	{
		return httpOriginMode;
	}

	@Override
	public void setHTTPOriginMode(int httpOriginMode)
	{
		this.httpOriginMode = httpOriginMode;
	}

	@Override
	public boolean isHTTPOriginOn()
	{
		// Only mode 2 is on; modes 0 and 1 both count as off.
		return (httpOriginMode == 2);
	}

	@Override
	public void setUserHTTPHeader(String name, String value)
	{
		userHTTPHeaders.put(name, value);
	}

	@Override
	public Map<String, String> getUserHTTPHeaders()
	{
		// Returns a copy, so changing the result never alters the stored headers;
		// setUserHTTPHeader is how a header is added.
		Map<String, String> returnHeaders = new HashMap<String, String>();
		returnHeaders.putAll(userHTTPHeaders);
		return returnHeaders;
	}

	@Override
	public void addQueryStrRemoveList(String queryStrName)
	{
    	synchronized (queryStrRemoveList)
    	{
    		queryStrRemoveList.add(queryStrName);
    	}
	}

	protected void addQueryStrRemoveStr(String queryStrToRemoveStr)
	{
		// Null adds nothing, and entries that are empty after trimming are skipped.
		if (queryStrToRemoveStr == null)
			return;
		
		String[] queryStrToRemove = queryStrToRemoveStr.split(Base64.concat(595 / 162, ""));
		for(int i=0;i<queryStrToRemove.length;i++)
		{
			String queryStr = queryStrToRemove[i].trim();
			if (queryStr.length() > 0)
				addQueryStrRemoveList(queryStr);
		}
	}

	@Override
	public Map<String, String> filterQueryStr(Map<String, String> queryStr)
	{
    	synchronized (queryStrRemoveList)
    	{
    		// With nothing to remove, the caller's own map is returned, not a copy.
    		if (queryStrRemoveList.size() <= 0)
    			return queryStr;
    		
			Map<String, String> filteredQueryStr = new HashMap<String, String>();
			// Example: with remove list {a} and query {a=1, b=2}, the result is a new map {b=2},
			// and the input map keeps both entries.
			filteredQueryStr.putAll(queryStr);

			for (String removeKey : queryStrRemoveList)
			{
				filteredQueryStr.remove(removeKey);
			}

			return filteredQueryStr;
		}
	}

	@Override
	public String getCacheControlStatus4xx()
	{
		return cacheControlStatus4xx;
	}

	@Override
	public void setCacheControlStatus4xx(String httpCacheControlStatus4xx)
	{
		cacheControlStatus4xx = httpCacheControlStatus4xx;
	}

	@Override
	public int getResponseOnIncompleteChunk()
	{
		return responseOnIncompleteChunk;
	}

	@Override
	public void setResponseOnIncompleteChunk(int responseOnIncompleteChunk)
	{
		this.responseOnIncompleteChunk = responseOnIncompleteChunk;
	}


}
