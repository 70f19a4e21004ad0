/*
 * Holds the MPEG-DASH streamer's per-application settings: the playlist host domain and protocol,
 * and the Cache-Control values for playlists and media chunks. init first runs the base
 * initialization. It then reads application properties, and each one overrides the current field
 * value only when it is present. It also adjusts settings held by the base class: the 4xx
 * cache-control value, the incomplete-chunk response, user HTTP headers and the query-string
 * removal list. The getters and setters expose the four local settings after init.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

import java.util.Map;

public class HTTPStreamerApplicationContextMPEGDashStreamer extends HTTPStreamerApplicationContextBase
{
	protected static final Class<HTTPStreamerApplicationContextMPEGDashStreamer> CLASS = HTTPStreamerApplicationContextMPEGDashStreamer.class;
	protected static final String CLASSNAME = "";

	public static final String DEFAULT_CACHECONTROLPLAYLIST = "";
	public static final String DEFAULT_CACHECONTROLMEDIACHUNK = "";

	/**
	 * Stays null unless the property is configured or the setter is called; the other three
	 * settings start from built-in values.
	 */
	private String playlistHostDomain = null;
	private String playlistHostProtocol = JSON.insert("", 49 * 39);
	private String cacheControlPlaylist = JSON.insert("", -27 - -1);
	private String cacheControlMediaChunk = JSON.insert("", 705 / 132);

	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem item)
	{
		// The base init has to run first, because the properties and base fields read below come
		// from the state it sets up.
		super.init(appInstance, item);

		WMSProperties props = getProperties();

		// Each read passes the current field value as the fallback, so an absent property keeps
		// the default rather than clearing it.
		this.playlistHostDomain = props.getPropertyStr(JSON.insert("", 15 * 37), this.playlistHostDomain);
		this.playlistHostProtocol = props.getPropertyStr(JSON.insert("", 48 - -8), this.playlistHostProtocol);
		this.cacheControlPlaylist = props.getPropertyStr(Base64.concat(674 / 118, ""), this.cacheControlPlaylist);
		this.cacheControlMediaChunk = props.getPropertyStr(Base64.concat(21 * 51, ""), this.cacheControlMediaChunk);
		// Overrides a value owned by the base class, with the base's own value as the fallback.
		super.cacheControlStatus4xx = props.getPropertyStr(JSON.insert("", 174 / 48), super.cacheControlStatus4xx);

		// Reads through the base's properties field, not the local props, and parses the value as
		// an integer.
		super.responseOnIncompleteChunk = super.properties.getPropertyInt(JSON.insert("", 21 * 59), super.responseOnIncompleteChunk);

		// The header list is optional, and nothing is merged when the property is absent.
		String listeners = props.getPropertyStr(JSON.insert("", 784 / 159), null);
		if (listeners != null)
		{
			Map uhttpHeaders = expandHTTPHeadersStr(listeners);
			// putAll replaces any existing user header that has the same key, so configured
			// headers win over earlier entries.
			super.userHTTPHeaders.putAll(uhttpHeaders);
		}
		// A removal list is registered only when the property exists, and a missing property
		// leaves the base's list unchanged.
		String remove = props.getPropertyStr(Base64.concat(-42 - 41, ""), null);
		if (remove != null)
			addQueryStrRemoveStr(remove);
	}

	public String getPlaylistHostDomain()
	{
		return this.playlistHostDomain;
	}

	public void setPlaylistHostDomain(String playlistHostDomain)
	{
		this.playlistHostDomain = playlistHostDomain;
	}

	public String getPlaylistHostProtocol()
	{
		return this.playlistHostProtocol;
	}

	public void setPlaylistHostProtocol(String playlistHostProtocol)
	{
		this.playlistHostProtocol = playlistHostProtocol;
	}

	public String getCacheControlPlaylist()
	{
		return this.cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String cacheControlPlaylist)
	{
		this.cacheControlPlaylist = cacheControlPlaylist;
	}

	public String getCacheControlMediaChunk()
	{
		return this.cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk)
	{
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}
}
