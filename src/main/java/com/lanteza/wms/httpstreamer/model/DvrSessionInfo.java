/*
 * Holds per-session DVR state: the application instance and DVR manager id used to find stream
 * stores, a map from base stream names to stream version names, the playlist request and alignment
 * id, and the first chunk index. Version names are filled lazily. getStreamVersionName asks the
 * DVR stream manager for its default streaming store when a base has no mapping yet, then caches
 * that store's stream name in the map.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.HashMap;
import java.util.Map;

public class DvrSessionInfo
{
	protected IApplicationInstance appInstance = null;
	private String dvrManagerId = null;
	/**
	 * Keyed by base stream name. The constructor copies the caller's entries into this map, so
	 * later changes to the caller's map do not show here.
	 */
	protected Map<String, String> baseToVersionMapping = new HashMap<String, String>();
	protected DvrPlaylistRequest playlistRequest = null;	
	protected String playlistAlignmentId = null;
	
	
	private long firstChunkIndex = 0L;
	
	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId)
	{
		this(appInstance, dvrManagerId, null);
	}

	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String, String> baseToVersionMapping)
	{
		this(appInstance, dvrManagerId, baseToVersionMapping, null, null);
	}
	
	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String, String> baseToVersionMapping, DvrPlaylistRequest playlistRequest, String playlistAlignmentId)
	{
		this.appInstance = appInstance;
		this.dvrManagerId = dvrManagerId;
		if (baseToVersionMapping != null)
			this.baseToVersionMapping.putAll(baseToVersionMapping);
		
		this.playlistRequest = playlistRequest;
		this.playlistAlignmentId = playlistAlignmentId;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	
	public void setPlaylistAlignmentId(String playlistAlignmentId)
	{
		this.playlistAlignmentId = playlistAlignmentId;
	}

	public String getPlaylistAlignmentId()
	{
		return playlistAlignmentId;
	}

	
	public DvrPlaylistRequest getPlaylistRequest()
	{
		return playlistRequest;
	}

	public void setPlaylistRequest(DvrPlaylistRequest playlistRequest)
	{
		this.playlistRequest = playlistRequest;
	}

	public boolean hasStreamVersion(String streamVersion)
	{
		// Searches the values, not the keys, so this scans every mapping.
		return baseToVersionMapping.containsValue(streamVersion);
	}
	
	public String getDvrManagerId()
	{
		return dvrManagerId;
	}

	public void putStreamVersionMapping(String base, String streamVersion)
	{
		baseToVersionMapping.put(base, streamVersion);
	}
	
	public String getStreamVersionName(String base, boolean reserve)
	{
		String streamVersionName = baseToVersionMapping.get(base);
		// Only a reserve call for a base with no existing mapping reaches the stream manager. If
		// no manager or store is found, null is returned and nothing is cached, so the next
		// reserve call tries again.
		if (reserve && streamVersionName == null)
		{
			IDvrStreamStore dvrStreamStore = getStreamStore(base);
			if (dvrStreamStore != null)
			{
				streamVersionName = dvrStreamStore.getStreamName();
				putStreamVersionMapping(base, streamVersionName);
			}
		}
		return streamVersionName;
	}

	private final IDvrStreamStore getStreamStore(String streamName)
	{
		IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, streamName, false);
		// A missing manager gives a null store, which getStreamVersionName treats as no version
		// available.
		if (streamManager == null)
			return null;
		return streamManager.getDefaultStreamingStore();
	}

	public void setFirstChunkIndex(long firstChunkIndex)
	{
		this.firstChunkIndex = firstChunkIndex;
	}

	public long getFirstChunkIndex()
	{
		return firstChunkIndex;
	}

	@Override
	public String toString()
	{
    	return String.format(Base64.concat(798 / 163, ""), dvrManagerId, playlistRequest, playlistAlignmentId, baseToVersionMapping, firstChunkIndex);
	}
}
