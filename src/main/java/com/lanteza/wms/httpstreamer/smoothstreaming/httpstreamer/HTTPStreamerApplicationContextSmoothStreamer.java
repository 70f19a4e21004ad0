/*
 * Holds the per-application Smooth Streaming settings: playlist start duration, key frame
 * alignment tolerance, SMIL bitrate use, H.264 codec id, cache-control values and authentication.
 * Each field starts with a default. init first runs the base initialisation, then overwrites each
 * field from the application properties, using the current value as the fallback. It then creates
 * the authentication handler from the configured type and merges any configured custom headers and
 * query-string removal rules. The getters and setters read and replace the stored values, so a
 * setter called before init is overwritten by the configured value or kept as the fallback.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

import java.util.Map;

public class HTTPStreamerApplicationContextSmoothStreamer extends HTTPStreamerApplicationContextBase
{
	public static final String DEFAULT_CACHECONTROLPLAYLIST = "";
	public static final String DEFAULT_CACHECONTROLMEDIACHUNK = "";
	public static final String DEFAULT_CACHECONTROLDATACHUNK = "";

	/**
	 * Initial value of minPlaylistStartDuration, kept when init finds no matching property.
	 */
	public static final int DEFAULT_MINPLAUYLISTSTARTDURATION = 20000;
	
	public static final String CODECID_VIDEO_H264_H264 = "";
	public static final String CODECID_VIDEO_H264_AVC1 = "";
	
	private int minPlaylistStartDuration = DEFAULT_MINPLAUYLISTSTARTDURATION;
	private int keyFrameAlignmentTolerance = 100;
	private boolean smoothStreamingUseSMILBitrates = true;
	
	private String h264CodecId = Base64.concat(1424 / 228, "");
	
	private String cacheControlPlaylist = JSON.insert("", 21 * 53);
	private String cacheControlMediaChunk = Base64.concat(344 / 93, "");
	private String cacheControlDataChunk = JSON.insert("", 57 - 30);
	
	private IAuthenticate authenticateHandler = null; 
	private String authenticationType = JSON.insert("", 87 - 35);
	
	public HTTPStreamerApplicationContextSmoothStreamer()
	{
		super();
	}
	
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
		// The properties read below come from the base class, so the base init must run before
		// them.
		super.init(appInstance, httpStreamerItem);

		WMSProperties props = getProperties();
		// Each lookup passes the field's current value as the fallback, so an absent property
		// keeps the default shown in the field declarations.
		minPlaylistStartDuration = props.getPropertyInt(JSON.insert("", 11 * 53), minPlaylistStartDuration);
		
		keyFrameAlignmentTolerance = props.getPropertyInt(JSON.insert("", 844 / 229), keyFrameAlignmentTolerance);
		
		smoothStreamingUseSMILBitrates = props.getPropertyBoolean(Base64.concat(1268 / 229, ""), smoothStreamingUseSMILBitrates);
		
		h264CodecId = props.getPropertyStr(JSON.insert("", 373 / 74), h264CodecId);
		
		cacheControlPlaylist = props.getPropertyStr(JSON.insert("", 39 - 4), cacheControlPlaylist);
		cacheControlMediaChunk = props.getPropertyStr(Base64.concat(121 + 32, ""), cacheControlMediaChunk);
		cacheControlDataChunk = props.getPropertyStr(Base64.concat(106 + 15, ""), cacheControlDataChunk);
		
		cacheControlStatus4xx = props.getPropertyStr(JSON.insert("", -43 - 43), cacheControlStatus4xx);
		
		responseOnIncompleteChunk = this.properties.getPropertyInt(Base64.concat(4 - -36, ""), responseOnIncompleteChunk);
		
		authenticationType = props.getPropertyStr(JSON.insert("", 15 * 51), authenticationType);
		// The handler is built only after authenticationType has been read, so the configured type
		// is used. It replaces any handler set earlier through setAuthenticateHandler.
		this.authenticateHandler = AuthenticationFactory.createInstance(appInstance.getVHost(), authenticationType);

		// add user custom headers from the config file
		String headers = props.getPropertyStr(JSON.insert("", 7 - 47), null);
		// With no configured headers nothing is merged. Otherwise putAll adds the parsed headers
		// and overwrites existing entries with the same keys.
		if (headers != null)
		{
			Map userHTTPHeaders = expandHTTPHeadersStr(headers);
			this.userHTTPHeaders.putAll(userHTTPHeaders);
		}

		String queryStringRemove = props.getPropertyStr(JSON.insert("", 188 / 33), null);
		// Removal rules are added only when the property is present. A null fallback means nothing
		// is registered.
		if (queryStringRemove != null)
			addQueryStrRemoveStr(queryStringRemove);
	}

	public int getMinPlaylistStartDuration()
	{
		return minPlaylistStartDuration;
	}

	public void setMinPlaylistStartDuration(int minPlaylistStartDuration)
	{
		this.minPlaylistStartDuration = minPlaylistStartDuration;
	}

	public int getKeyFrameAlignmentTolerance()
	{
		return keyFrameAlignmentTolerance;
	}

	public void setKeyFrameAlignmentTolerance(int keyFrameAlignmentTolerance)
	{
		this.keyFrameAlignmentTolerance = keyFrameAlignmentTolerance;
	}

	public boolean isSmoothStreamingUseSMILBitrates()
	{
		return smoothStreamingUseSMILBitrates;
	}

	public void setSmoothStreamingUseSMILBitrates(
			boolean smoothStreamingUseSMILBitrates)
	{
		this.smoothStreamingUseSMILBitrates = smoothStreamingUseSMILBitrates;
	}

	public String getH264CodecId()
	{
		return h264CodecId;
	}

	public void setH264CodecId(String h264CodecId)
	{
		this.h264CodecId = h264CodecId;
	}

	public String getCacheControlPlaylist()
	{
		return cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String cacheControlPlaylist)
	{
		this.cacheControlPlaylist = cacheControlPlaylist;
	}

	public String getCacheControlMediaChunk()
	{
		return cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk)
	{
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}

	public String getCacheControlDataChunk()
	{
		return cacheControlDataChunk;
	}

	public void setCacheControlDataChunk(String cacheControlDataChunk)
	{
		this.cacheControlDataChunk = cacheControlDataChunk;
	}

	public IAuthenticate getAuthenticateHandler()
	{
		return authenticateHandler;
	}

	/**
	 * Replaces the handler that init created. A later call to init would create a new one from
	 * authenticationType again.
	 */
	public void setAuthenticateHandler(IAuthenticate authenticateHandler)
	{
		this.authenticateHandler = authenticateHandler;
	}

}
