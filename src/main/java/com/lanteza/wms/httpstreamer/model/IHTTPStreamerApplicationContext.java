package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.vhost.IVHost;
import java.util.Map;

/**
 * Per-application settings an HTTP streamer works with: the origin mode, stream domain protection,
 * extra response headers, query string filtering, cache control for 4xx responses and the repeater
 * media caster.
 */
public interface IHTTPStreamerApplicationContext
{
	public IApplicationInstance getAppInstance();
	public WMSProperties getProperties();
	public boolean isHTTPOriginOn();
	public boolean isStreamDomainProtectionActive();
	public String getStreamTypeStr();
	public int getResponseOnIncompleteChunk();
	public MediaCasterItem getRepeaterMediaCasterDef();
	public Map<String, String> filterQueryStr(Map<String, String> queryStr);
	/**
	 * Binds this context to an application instance and a streamer item.
	 */
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem);
	public String getCacheControlStatus4xx();
	public IVHost getVHost();
	public void setRepeaterMediaCasterDef(MediaCasterItem repeaterMediaCasterDef);
	public void setStreamTypeStr(String streamTypeStr);
	public void setStreamDomainProtectionActive(boolean streamDomainProtectionActive);
	public int getHTTPOriginMode();
	public void setHTTPOriginMode(int httpOriginMode);
	public void setUserHTTPHeader(String name, String value);
	public Map<String, String> getUserHTTPHeaders();
	public void addQueryStrRemoveList(String queryStrName);
	public void setCacheControlStatus4xx(String httpCacheControlStatus4xx);
	public void setResponseOnIncompleteChunk(int responseOnIncompleteChunk);
}
