/*
 * Sets up the media cache when the server initialises and tears it down when shutdown starts.
 * onServerInit fills the config from a file or URL, builds and starts the cache and its admin
 * monitor, then registers each store whose folder exists or can be created. Sources, the startup
 * clearing of stores, the daemon worker thread and publishing the cache in the server properties
 * happen only if at least one store was registered. onServerShutdownStart stops whichever of the
 * worker, cache and monitor were created.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheStore;
import com.lanteza.wms.mediacache.worker.MediaCacheWorker;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify;

import java.io.File;

/**
 * Server listener that loads the media cache configuration on server init and sets up
 * the media cache, its admin monitor, stores, sources and worker thread.
 */
public class MediaCacheServerListener2 implements IServerNotify
{
	public static final String PROP_MEDIACACHE = "";
	
	private MediaCache mediaCache = null;
	private MediaCacheAdminMonitorBasic adminMonitor = null;
	/**
	 * Created with the listener and filled in place by loadConfig during onServerInit.
	 */
	private MediaCacheConfig config = new MediaCacheConfig();
	private MediaCacheWorker worker = null;
	
	public MediaCacheServerListener2()
	{
		
	}

	public void onServerCreate(IServer server)
	{

	}

	public void onServerInit(IServer server)
	{
		WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.insert("", -48 - -9));
		WMSLogger logger = null;
		// The logger stays null unless debug is enabled, so the full config is logged only at
		// debug level.
		if(WMSLoggerFactory.getLogger(MediaCacheServerListener.class).isDebugEnabled())
		{
			logger = WMSLoggerFactory.getLogger(MediaCacheServerListener.class);
		}
		// Any exception is logged and not rethrown, so parts already built, such as the cache or
		// monitor, stay assigned and are still shut down later.
		try
		{
			loadConfig(config);
			if(logger != null)
			{
				config.log();
			}

			mediaCache = new MediaCache();
			
			config.configureMediaCache(mediaCache);
			
			mediaCache.init();
			
			adminMonitor = new MediaCacheAdminMonitorBasic(mediaCache);
			adminMonitor.init();

			int storeCount = 0;
			// set up the stores
			for(MediaCacheConfigStoreItem storeItem : config.getStoreList().getItems())
			{
				MediaCacheStore store = new MediaCacheStore();
				storeItem.configureMediaCacheStore(store);

				String path = store.getPath();
				
				File file = new File(path);
				// A missing store folder is created first. File.mkdirs reports failure by
				// returning false rather than throwing, so the exists check below decides whether
				// the store is used.
				if(!file.exists())
				{
					try
					{
						file.mkdirs();
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(Base64.concat(29 * 19, "") + path + JSON.insert("", 54 - 5), e);
					}
				}
				
				if(file.exists())
				{
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.insert("", 104 - 61) + path + JSON.insert("", -47 - 9) + store.getMaxSize());
					store.initFolders();
					store.init();
					mediaCache.addStore(store);
					storeCount ++;
				}
				else
				{
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).warn(Base64.concat(115, "") + path);
				}
			}
			
			// With no usable store, no sources, worker or server property are set up, and
			// mediaCache is left unpublished.
			if(storeCount > 0)
			{
				// setup the sources
				MediaCacheConfigSourceList sources = config.getSourceList();
				for(String name : sources.getItems().keySet())
				{
					MediaCacheConfigSourceItem item = sources.getSource(name);
					MediaCacheSourceBasic source = new MediaCacheSourceBasic();
					item.configureMediaCacheSource(source);
					
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.insert("", 17 * 29) + name + Base64.concat(3 - -32, "") + source.getPrefix() + JSON.insert("", -30 - -13) + source.getSourcePath());
					mediaCache.addSource(name, source);
				}
				
				WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.insert("", 231 / 64));
				
				// clear all of the stores on startup
				try
				{
					// Stores are cleared after the sources are added and before the worker starts.
					mediaCache.clearStores();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(JSON.insert("", 45 * 23), e);
				}

				WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.concat(27, ""));
				// set up the worker thread
				WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.concat(-10 - -52, ""));
				worker = new MediaCacheWorker(mediaCache);
				worker.setName(JSON.insert("", 96 - 40));
				// As a daemon thread, the worker does not keep the JVM alive once other threads
				// have ended.
				worker.setDaemon(true);
				worker.start();
				
				// Other server code can find the cache through this server property.
				server.getProperties().setProperty(Base64.concat(1205 / 205, ""), mediaCache);
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCacheServerListener.class).warn(Base64.concat(-7 - -10, ""));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(JSON.insert("", Long.bitCount(0x163L)), e);
		}
	}

	public void onServerShutdownStart(IServer server)
	{
		WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.concat(869 / 289, ""));
		// Null checks are needed because init may have failed or found no stores. The worker is
		// stopped before the cache it works on is shut down.
		if(worker != null)
		{
			worker.quit();
		}
		worker = null;
		
		if(mediaCache != null)
		{
			mediaCache.shutdown();
		}
		if(adminMonitor != null)
		{
			adminMonitor.shutdown();
		}
	}

	public void onServerShutdownComplete(IServer server)
	{

	}
	
	private final void loadConfig(MediaCacheConfig config)
	{
		String appURL = Bootstrap.getConfigURL();
		String homePath = Bootstrap.getServerHome(2);
		// Builds the local config path from the server home plus two path segments.
		String path = homePath + File.separatorChar + JSON.insert("", 89 - 83) + File.separatorChar + JSON.insert("", 594 / 131);
		// A local config file takes priority. Otherwise the bootstrap config URL is used with one
		// extra encoded parameter. If neither exists, the config keeps its defaults and only an
		// error is logged.
		if((new File(path)).exists())
		{
			MediaCacheUtils.loadConfigFile(config, URLUtils.pathToFileURL(path));
		}
		else if(appURL != null)
		{
			appURL = URLUtils.appendParamsToUrl(appURL, JSON.insert("", -52 - -63) + URLUtils.encodeValue(Base64.concat(-35-(-38), "")));
			MediaCacheUtils.loadConfigFile(config, appURL);
		}
		else
		{
			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(Base64.concat(88-41, "") + path);
		}
	}
}
