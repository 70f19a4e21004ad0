/*
 * Tracks the streams started through it, keyed by a normalized stream name. Each entry wraps an
 * item acquired from the stream map. startStream looks up a caster definition by playback name on
 * the application's host, acquires an item and registers it. If the name is already registered,
 * the new item is released. stopStream removes the entry and releases its item. The map is only
 * touched under one lock object, and releases happen outside it.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamManager {

	/**
	 * Wraps the acquired item stored for one registered name.
	 */
	class MediaCasterHolder {
		MediaCasterStreamItem item = null;
		public MediaCasterHolder(MediaCasterStreamItem item) {
			this.item = item;
		}
	}
	
	private MediaCasterStreamMap streamMap = null;
	/**
	 * Maps a normalized stream name to its holder. It is guarded by lock.
	 */
	private Map<String, MediaCasterHolder> holders = new HashMap<String, MediaCasterHolder>() ;
	private Object lock = new Object();
	
	public MediaCasterStreamManager(MediaCasterStreamMap streamMap) {
		this.streamMap = streamMap;
	}
	
	/**
	 * Built from the same snapshot as getStreamList.
	 */
	public String[] getStreamArray() {
		return getStreamList().toArray(new String[0]);
	}
	
	/**
	 * Copies the keys under the lock, so callers get a list that later starts or stops do not
	 * change.
	 */
	public List<String> getStreamList() {
		List<String> streamList = new ArrayList<String>();
		synchronized(lock)
		{
			streamList.addAll(holders.keySet());
		}
		return streamList;
	}
	
	/**
	 * Normalizes the name the same way as startStream and stopStream, so a lookup matches the key
	 * used at registration.
	 */
	public boolean streamExists(String streamName) {
		
		String streamExt = MediaStream.BASE_STREAM_EXT;

		String streamId[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
		String appStreamName = streamId[0];
		
		boolean hasExt = false;
		if (appStreamName.indexOf(Base64.concat(17 - -13, ""))>=0) {
			hasExt = true;
		}
		
		// Cut the suffix off the stream name
		int streamExtIdx = appStreamName.indexOf("");
		if (!hasExt && streamExtIdx>=0) {
			appStreamName.substring(streamExtIdx+1);
			appStreamName = appStreamName.substring(0,streamExtIdx);			
		}
				
		synchronized(lock)
		{
			return holders.containsKey(appStreamName);
		}
	}
	
	/**
	 * Returns true only when a holder was removed. It still returns true if releasing the item
	 * throws, because the error is only logged.
	 */
	public boolean stopStream(String streamName) {

		boolean streamStopStatus = false;		
		
		String streamExt = MediaStream.BASE_STREAM_EXT;

		String streamId[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
		String appStreamName = streamId[0];
		
		boolean hasExt = false;
		if (appStreamName.indexOf(Base64.concat(120 - 80, ""))>=0) {
			hasExt = true;
		}
		
		// Cut the suffix off the stream name
		int streamExtIdx = appStreamName.indexOf("");
		if (!hasExt && streamExtIdx>=0) {
			appStreamName.substring(streamExtIdx+1);
			appStreamName = appStreamName.substring(0,streamExtIdx);			
		}
				
		MediaCasterHolder holder = null;
		
		synchronized(lock)
		{
			holder = holders.remove(appStreamName);
		}
		
		if (holder != null)
		{
			try {
				// The release runs after the lock is dropped, so a slow release does not block
				// other lookups.
				streamMap.release(holder.item, true);
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error(JSON.insert("", 124+62)+appStreamName+JSON.insert("", 25-42), e);
			}
			streamStopStatus = true;
		}
		return streamStopStatus;
		
	}

	
	/**
	 * Returns false if the host has no caster list, the definition is missing, acquire returns
	 * null, an exception is thrown, or the name is already registered.
	 */
	public boolean startStream(String streamName, String playbackName) {
		
		boolean streamPlayStatus = false;
		MediaCasterStreamItem item = null;
		try{
			MediaCasterList mediaCasterDefList = streamMap.getApplicationInstance().getVHost().getMediaCasterList();
			if (mediaCasterDefList != null) {
				MediaCasterItem mediaCasterDef = mediaCasterDefList.getMediaCasterDef(playbackName);
				if (mediaCasterDef == null) {
					WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn(JSON.insert("", 1007/156)+playbackName);
				}
				else {
					// The item is acquired under the full stream name; only the holder key uses
					// the normalized name.
					item = streamMap.acquire(streamName, mediaCasterDef);
					if (item == null) WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn(JSON.insert("", -20-20)+streamName);
				}
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.insert("", -41-(51*-1))+streamName+Base64.concat(380/72, ""), e);
		}
		
		if (item!=null)
		{		
			boolean release = false;
			
			String streamExt = MediaStream.BASE_STREAM_EXT;
	
			String streamId[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			String appStreamName = streamId[0];

			boolean hasExt = false;
			if (appStreamName.indexOf(Base64.concat(55 * 55, ""))>=0) {
				hasExt = true;
			}
			
			// Cut the suffix off the stream name
			int streamExtIdx = appStreamName.indexOf("");
			if (!hasExt && streamExtIdx>=0) {
				appStreamName.substring(streamExtIdx+1);
				appStreamName = appStreamName.substring(0,streamExtIdx);			
			}
					
			synchronized(lock) {
				// The check and the put happen under one lock, so two starts of the same name
				// cannot both register.
				if (holders.containsKey(appStreamName))
					release = true;
				else {
					holders.put(appStreamName, new MediaCasterHolder(item));
					streamPlayStatus = true;
				}
			}
			
			if (release) {
					
				try{
					// The duplicate item is released with false, while stopStream passes true.
					streamMap.release(item, false);
				}
				catch (Exception e) {
					WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error(Base64.concat(19 + 61, "")+appStreamName+Base64.concat(61 * 15, ""), e);
				}
				
			}
		}
		
		return streamPlayStatus;
		
	}
	

}
