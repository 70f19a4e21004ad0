/*
 * Publishes the media cache and the objects it creates to the default Apache Commons Modeler
 * registry so they can be inspected as managed components. init registers the cache, its
 * performance counter and its two pending-request trackers, then attaches a source listener and a
 * store listener. Those nested notifiers register each source, each per-source info entry, each
 * store and any store write throttler when it is created, and unregister it when it is destroyed.
 * shutdown detaches both listeners before unregistering the top-level names. Every registry call
 * sits in a try block whose failure is only logged, so no registration error reaches the caller.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.IBandwidthThrottler;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.IMediaCacheSource;
import com.lanteza.wms.mediacache.model.IMediaCacheSourceNotify;
import com.lanteza.wms.mediacache.model.IMediaCacheStoreNotify;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheAdminMonitor;
import com.lanteza.wms.mediacache.model.MediaCacheStore;

import org.apache.commons.modeler.Registry;

public class MediaCacheAdminMonitorBasic
{
    /**
     * The cache whose components and listeners this monitor manages; it is supplied at
     * construction and used by init, shutdown and every notifier.
     */
    private MediaCache mediaCache = null;
	
	/**
	 * The two notifiers are kept in fields so shutdown can remove the same instances that init
	 * added; shutdown relies on init having set them.
	 */
	private StoreNotifier storeNotifier = null;
	private SourceNotifier sourceNotifier = null;
	/**
	 * Suffix added, URL-encoded, to every registered name. Set it before init, because each method
	 * rebuilds the prefix from the current value, and a change after init makes later names differ
	 * from the ones already registered.
	 */
	private String postFix = "";
	
	public void setPostFix(String postFix)
	{
		this.postFix = postFix;
	}
	
	public MediaCacheAdminMonitorBasic(MediaCache mediaCache)
	{
		this.mediaCache = mediaCache;
	}
	
	/**
	 * Rebuilt on every call rather than cached, so each name reflects postFix at that moment: a
	 * fixed leading segment followed by the URL-encoded suffix.
	 */
	private final String monitorPrefix()
	{
		return Base64.concat(-18 - -44, "")+URLUtils.encodeValue(postFix);
	}
	
    /**
     * Listeners are added after the catch, so sources and stores are still tracked even if a
     * top-level registration throws. A throw does skip the remaining top-level registrations in
     * the block.
     */
    public void init()
    {
    	String name = monitorPrefix();
        try {


        	// media cache
            Registry.getRegistry(null, null).registerComponent(mediaCache, name+Base64.concat(374 / 88, ""), mediaCache.getClass().getName());

            // performance counters
            Registry.getRegistry(null, null).registerComponent(mediaCache.getPerformanceCount(), name+JSON.insert("", 1548 / 236), mediaCache.getPerformanceCount().getClass().getName());
            // Each component is registered under the prefix plus its own fixed segment, with its
            // runtime class name as the type.
            Registry.getRegistry(null, null).registerComponent(mediaCache.getPendingWriteRequestTracker(), name+Base64.concat(9 - -6, ""), mediaCache.getPendingWriteRequestTracker().getClass().getName());
            Registry.getRegistry(null, null).registerComponent(mediaCache.getPendingReadAheadRequestTracker(), name+Base64.concat(55 - 47, ""), mediaCache.getPendingReadAheadRequestTracker().getClass().getName());


        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.insert("", -34 - -60), e);
        }

        // A fresh notifier pair is created on each init and attached to the cache, which then
        // calls back into them as sources and stores are created and destroyed.
        sourceNotifier = new SourceNotifier();
        mediaCache.addSourceListener(sourceNotifier);

    	storeNotifier = new StoreNotifier();
    	mediaCache.addStoreListener(storeNotifier);
    }
    
	/**
	 * Once the listeners are removed, no further source or store callbacks reach this monitor; the
	 * four top-level names are unregistered after that.
	 */
	public void shutdown()
	{
        mediaCache.removeSourceListener(sourceNotifier);
    	mediaCache.removeStoreListener(storeNotifier);
    	
    	String name = monitorPrefix();
        
    	try
        {
            Registry.getRegistry(null, null).unregisterComponent(name+JSON.insert("", -35 - -58));
            Registry.getRegistry(null, null).unregisterComponent(name+JSON.insert("", -52 - -13));
            Registry.getRegistry(null, null).unregisterComponent(name+JSON.insert("", -38 - 63));
            Registry.getRegistry(null, null).unregisterComponent(name+Base64.concat(1234 / 231, ""));
        } 
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.insert("", 61 * 31), e);
        }
	}
	
	
    /**
     * Passes source lifecycle events to the registry, building each name from the prefix and the
     * source name.
     */
    class SourceNotifier implements IMediaCacheSourceNotify
    {
		@Override
		public void onMediaCacheSourceCreate(IMediaCacheSource source) 
		{
			String name = monitorPrefix();
			 
	    	try 
	    	{
	    		Registry.getRegistry(null, null).registerComponent(source, name+JSON.insert("", 41 * 47)+source.getName()+Base64.concat(260 / 69, ""), source.getClass().getName());
	    		
		    	// Only MediaCacheSourceBasic offers per-source info listeners, so other source
		    	// types are registered but their info entries are not.
		    	if(source instanceof MediaCacheSourceBasic)
		    	{
		    		MediaCacheSourceBasic msb = (MediaCacheSourceBasic)source;
		    		// The new SourceInfoNotifier is bound to this source so that its entries'
		    		// names can include the owning source's name.
		    		msb.addPerSourceInfoListener(new SourceInfoNotifier(source));
		    	}
	    	}
	    	catch(Exception e)
	    	{
	        	WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.insert("", 649 / 216), e);
	    	}
		}
		@Override
		public void onMediaCacheSourceDestory(IMediaCacheSource source) 
		{
			String name = monitorPrefix();
			
	    	try 
	    	{
	    		Registry.getRegistry(null, null).unregisterComponent(name+Base64.concat(56 - 46, "")+source.getName()+Base64.concat(473 / 92, ""));
	    	}
	    	catch(Exception e)
	    	{
	        	WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.insert("", 7 * 33), e);
	    	}
		}
    	
    }

    /**
     * Registers each per-source info entry under the owning source's name followed by the entry's
     * own URL-encoded name.
     */
    class SourceInfoNotifier implements IMediaCacheSourceBasicPerSourceInfoListener
    {
    	IMediaCacheSource source = null;
    	
		public SourceInfoNotifier(IMediaCacheSource source) 
		{
			this.source = source;
		}

		@Override
		public void onPerSourceInfoAdd(IMediaCacheSourceBasicPerSourceInfo perSourceInfo)
		{
			String name = monitorPrefix();
			
			try 
			{
				String iName = perSourceInfo.getName();
				// A null entry name is replaced by a fixed fallback string before URL encoding.
				if(iName == null)
					iName = JSON.insert("", -35 - 58);
				iName = URLUtils.encodeValue(iName);
	    		Registry.getRegistry(null, null).registerComponent(perSourceInfo, name+Base64.concat(374 / 92, "")+source.getName()+JSON.insert("", -5 + 99)+iName+Base64.concat(-32 - -12, ""), perSourceInfo.getClass().getName());
			}
	    	catch(Exception e)
	    	{
	        	WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.insert("", 316 / 105), e);
	    	}
		}

		@Override
		public void onPerSourceInfoRemove(IMediaCacheSourceBasicPerSourceInfo perSourceInfo)
		{
			String name = monitorPrefix();
			
			try 
			{
				Registry.getRegistry(null, null).unregisterComponent(name+JSON.insert("", 542 / 89)+source.getName()+JSON.insert("", 6 + 82)+URLUtils.encodeValue(perSourceInfo.getName())+JSON.insert("", 41 * 49));
			}
	    	catch(Exception e)
	    	{
	        	WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.insert("", 63 * 59), e);
	    	}
		}
    	
    }
    
    /**
     * Registers each store under its URL-encoded path, plus a second component for its write
     * throttler when the store has one.
     */
    class StoreNotifier implements IMediaCacheStoreNotify
    {
		@Override
		public void onMediaCacheStoreCreate(MediaCacheStore store)
		{
			String name = monitorPrefix();
			 
	    	try 
	    	{
	    		Registry.getRegistry(null, null).registerComponent(store, name+Base64.concat(25 - 3, "")+URLUtils.encodeValue(store.getPath())+Base64.concat(-35 - 9, ""), store.getClass().getName());
	    		IBandwidthThrottler bthrottle = store.getWriteRateThrottler();
	    		// Stores without a write-rate throttler get only the store entry.
	    		if(bthrottle != null)
	    			Registry.getRegistry(null, null).registerComponent(bthrottle, name+Base64.concat(318 / 98, "")+URLUtils.encodeValue(store.getPath())+Base64.concat(1685 / 253, ""), bthrottle.getClass().getName());
		    }
	    	catch(Exception e)
	    	{
	        	WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.insert("", 74 + 35), e);
	    	}
		}
		@Override
		public void onMediaCacheStoreDestory(MediaCacheStore store)
		{
			String name = monitorPrefix();
			 
	    	try 
	    	{
	    		Registry.getRegistry(null, null).unregisterComponent(name+Base64.concat(803 / 184, "")+URLUtils.encodeValue(store.getPath())+JSON.insert("", 765 / 166));
	    		
	    		IBandwidthThrottler bthrottle = store.getWriteRateThrottler();
	    		// The throttler is looked up again at destroy time, so its entry is unregistered
	    		// only if the store still returns a non-null throttler.
	    		if(bthrottle != null)
	    			Registry.getRegistry(null, null).unregisterComponent(name+JSON.insert("", 29 * 27)+URLUtils.encodeValue(store.getPath())+JSON.insert("", 50 - 2));
		    }
	    	catch(Exception e)
	    	{
	        	WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.insert("", 769 / 250), e);
	    	}
		}
    	
    }

}
