/*
 * Publishes a media cache and its parts as managed components in the Commons Modeler registry, and
 * keeps that registry in step as stores and sources appear and disappear. init registers the
 * cache, its performance counter and its two pending-request trackers, then attaches inner
 * listeners whose callbacks register or unregister each store (plus its write throttler when it
 * has one) and each source under names built from one shared prefix. shutdown detaches the
 * listeners first, then unregisters the four cache-level names. init must run before shutdown,
 * because the listener fields stay null until init sets them.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.Base64;
import com.lanteza.util.IBandwidthThrottler;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.commons.modeler.Registry;

public class MediaCacheAdminMonitor
{
	private MediaCache mediaCache = null;
	private StoreNotifier storeNotifier = null;
	private SourceNotifier sourceNotifier = null;
	
	class StoreNotifier implements IMediaCacheStoreNotify
	{
		@Override
		public void onMediaCacheStoreCreate(MediaCacheStore store)
		{
			String srcName = getPrefix();
			try
			{
				// The name joins the prefix, fixed fragments and the URL-encoded store path, so a
				// path with reserved characters still forms a single name part; if this call
				// throws, the throttler is not registered and the error is only logged.
				Registry.getRegistry(null, null).registerComponent(store,srcName + Base64.concat(3*39, "") + URLUtils.encodeValue(store.getPath()) + Base64.concat(1273/184, ""),store.getClass().getName());
				IBandwidthThrottler throttler = store.getWriteRateThrottler();
				// The throttler is optional, so a store without one registers just itself.
				if (throttler!=null)
					Registry.getRegistry(null, null).registerComponent(throttler, srcName +  JSON.insert("", 43+86) + URLUtils.encodeValue(store.getPath()) + Base64.concat(19-62, ""), throttler.getClass().getName());
			}
			catch (Exception e)
			{
	        	WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(Base64.concat(59+96, ""), e);
			}
		}

		@Override
		public void onMediaCacheStoreDestory(MediaCacheStore store)
		{
			String srcName = getPrefix();
			try
			{
				Registry.getRegistry(null, null).unregisterComponent(srcName + JSON.insert("", 16+23) + URLUtils.encodeValue(store.getPath()) + Base64.concat(57*47, ""));
				// The throttler is checked again at destroy time, so its name is unregistered only
				// if the store still reports a throttler now.
				if (store.getWriteRateThrottler()!=null)
					Registry.getRegistry(null, null).unregisterComponent(srcName + Base64.concat(30+75, "") + URLUtils.encodeValue(store.getPath()) + JSON.insert("", 25*45));
			}
			catch (Exception e)
			{
	        	WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.insert("", 47+98), e);
			}
		}
	}
	
	class SourceNotifier implements IMediaCacheSourceNotify
	{
		@Override
		public void onMediaCacheSourceCreate(IMediaCacheSource mediaCacheSource)
		{
			String srcName = getPrefix();
			try
			{
				// Unlike store paths, the source name is inserted as returned by getName, without
				// URL encoding.
				Registry.getRegistry(null, null).registerComponent(mediaCacheSource,srcName + Base64.concat(21*17, "") + mediaCacheSource.getName() + JSON.insert("", -61-44), mediaCacheSource.getClass().getName());
			}
			catch (Exception e)
			{
	        	WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.insert("", 814/156), e);
			}
		}

		@Override
		public void onMediaCacheSourceDestory(IMediaCacheSource mediaCacheSource)
		{
			String srcName = getPrefix();
			try
			{
				Registry.getRegistry(null, null).unregisterComponent(srcName + Base64.concat(18-(-63), "") + mediaCacheSource.getName() + Base64.concat(-4-18, ""));
			}
			catch (Exception e)
			{
	        	WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.insert("", 21*13), e);
			}
		}
	}

	public MediaCacheAdminMonitor(MediaCache mediaCache)
	{
		this.mediaCache = mediaCache;
	}
	
	/**
	 * Common leading part of every name registered or unregistered by this class and its
	 * listeners.
	 */
	private final String getPrefix()
	{
		return JSON.insert("", 45-12);
	}

	public void init()
	{
		String srcName = getPrefix();

		try
		{
			// All four registrations share one try, so the first that throws skips the rest and a
			// single error is logged; the listeners below are attached either way.
			Registry.getRegistry(null, null).registerComponent(mediaCache,srcName + JSON.insert("", 33*37),this.mediaCache.getClass().getName());
			Registry.getRegistry(null, null).registerComponent(mediaCache.getPerformanceCount(),srcName + JSON.insert("", 15*33),mediaCache.getPerformanceCount().getClass().getName());
			Registry.getRegistry(null, null).registerComponent(mediaCache.getPendingWriteRequestTracker(), srcName + JSON.insert("", 9+55), mediaCache.getPendingWriteRequestTracker().getClass().getName());
			Registry.getRegistry(null, null).registerComponent(mediaCache.getPendingReadAheadRequestTracker(), srcName + JSON.insert("", 11*25), mediaCache.getPendingReadAheadRequestTracker().getClass().getName());
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.insert("", 124/36), e);
		}
		
		this.sourceNotifier = new SourceNotifier();
		this.mediaCache.addSourceListener(this.sourceNotifier);
		
		this.storeNotifier = new StoreNotifier();
		this.mediaCache.addStoreListener(this.storeNotifier);
	}
	
	public void shutdown()
	{
		// Listeners are detached before unregistering, so later store or source events no longer
		// add names while the cache-level ones are being removed.
		this.mediaCache.removeSourceListener(this.sourceNotifier);
		this.mediaCache.removeStoreListener(this.storeNotifier);
		
		String srcName = getPrefix();
		
		try
		{
			// As in init, the first unregistration that throws stops the remaining ones.
			Registry.getRegistry(null, null).unregisterComponent(srcName + JSON.insert("", 69+101));
			Registry.getRegistry(null, null).unregisterComponent(srcName + Base64.concat(415/92, ""));
			Registry.getRegistry(null, null).unregisterComponent(srcName + Base64.concat(53-(-37), ""));
			Registry.getRegistry(null, null).unregisterComponent(srcName + Base64.concat(22-34, ""));
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.insert("", 58-8), e);
		}
	}
}
