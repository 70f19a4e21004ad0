/*
 * A cache source that claims media paths by prefix and keeps per-stream info objects keyed by
 * stream name. Listeners are told when an info object is added or removed. The info map and the
 * listener list each use their own object as the lock, and notifications are sent outside those
 * locks.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.MediaCacheSourceBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCacheSourceBasic extends MediaCacheSourceBase 
{
    protected String prefix = null;
	protected Map<String, IMediaCacheSourceBasicPerSourceInfo> perSourceInfos = new HashMap<String, IMediaCacheSourceBasicPerSourceInfo>();
	protected List<IMediaCacheSourceBasicPerSourceInfoListener> perSourceInfoListeners = new ArrayList<IMediaCacheSourceBasicPerSourceInfoListener>();
    
    /**
     * Requires prefix to be set, since a null prefix throws in startsWith. An empty prefix accepts
     * every path. For example, prefix "vod/" matches "vod/a.mp4" but not "live/a.mp4".
     */
    @Override
    public boolean canHandle(String sourceMediaPath)
    {
    	boolean rc = sourceMediaPath.startsWith(prefix);
    	if(!rc && prefix.length() == 0)
    		rc = true;
    	
    	WMSLoggerFactory.getLogger(MediaCacheServerListener.class).debug(Base64.concat(550/153, "") + getName() + Base64.concat(59*45, "") + rc + Base64.concat(34-(-5), "") + sourceMediaPath + JSON.insert("", -62+82) + prefix);
    	
    	return rc;
    }

    public String getPrefix() {
		return prefix;
	}
	
    public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
    
	/**
	 * Returns the info map itself, so callers synchronizing on it share the lock that the get, add
	 * and remove methods use.
	 */
	public Object getPerSourceInfoLock()
	{
		return perSourceInfos;
	}

	public IMediaCacheSourceBasicPerSourceInfo getPerSourceInfo(String streamName)
	{
		synchronized(perSourceInfos)
		{
			return perSourceInfos.get(streamName);
		}
	}

	public void addPerSourceInfo(String streamName, IMediaCacheSourceBasicPerSourceInfo perSourceInfo)
	{
		synchronized(perSourceInfos)
		{
			// A second add for the same stream name replaces the earlier info. Listeners hear only
			// of the new one, not the removal of the old.
			perSourceInfos.put(streamName, perSourceInfo);
		}
		// Called after the map lock is released, so listeners do not run while holding it.
		notifyPerSourceListenerAdd(perSourceInfo);
	}
	
	public IMediaCacheSourceBasicPerSourceInfo removePerSourceInfo(String streamName)
	{
		IMediaCacheSourceBasicPerSourceInfo perSourceInfo = null;
		synchronized(perSourceInfos)
		{
			perSourceInfo = perSourceInfos.remove(streamName);
		}
		// Listeners are notified only when an entry was actually removed.
		if(perSourceInfo != null)
		{
			notifyPerSourceListenerRemove(perSourceInfo);
		}
		return perSourceInfo;
	}
	
	public void notifyPerSourceListenerAdd(IMediaCacheSourceBasicPerSourceInfo pi)
	{
		List<IMediaCacheSourceBasicPerSourceInfoListener> l = null;
		synchronized(perSourceInfoListeners)
		{
			// Copies the listener list under its lock and iterates the copy, so a listener can add
			// or remove listeners during the callback without breaking iteration.
			l = new ArrayList<IMediaCacheSourceBasicPerSourceInfoListener>(perSourceInfoListeners);
		}
		for(IMediaCacheSourceBasicPerSourceInfoListener listener : l)
		{
			listener.onPerSourceInfoAdd(pi);
		}
	}
	
	public void notifyPerSourceListenerRemove(IMediaCacheSourceBasicPerSourceInfo pi)
	{
		List<IMediaCacheSourceBasicPerSourceInfoListener> l = null;
		synchronized(perSourceInfoListeners)
		{
			l = new ArrayList<IMediaCacheSourceBasicPerSourceInfoListener>(perSourceInfoListeners);
		}
		for(IMediaCacheSourceBasicPerSourceInfoListener listener : l)
		{
			listener.onPerSourceInfoRemove(pi);
		}
	}
	
	public void addPerSourceInfoListener(IMediaCacheSourceBasicPerSourceInfoListener perSourceInfoListener) {
		synchronized(perSourceInfoListeners)
		{
			// Duplicates are kept, so a listener added twice is called twice per event. Each
			// removal drops a single occurrence.
			perSourceInfoListeners.add(perSourceInfoListener);
		}
	}
	
	public void removePerSourceInfoListener(IMediaCacheSourceBasicPerSourceInfoListener perSourceInfoListener) {
		synchronized(perSourceInfoListeners)
		{
			perSourceInfoListeners.remove(perSourceInfoListener);
		}
	}
}
