/*
 * Builds and runs a media cache for the server, a virtual host or an application instance. start
 * loads the matching config file, or falls back to the bootstrap config URL, and expands path
 * variables. It then builds the cache, its stores and sources and its admin monitor, starts a
 * daemon worker, and registers the cache in a properties object. The static getMediaCache methods
 * find that registered cache by searching application, host and server properties in turn. stop
 * shuts down the worker, cache and monitor that start created, so it must follow a start call.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheStore;
import com.lanteza.wms.mediacache.worker.MediaCacheWorker;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MediaCacheImpl
{
	public static final String PROP_MEDIACACHE = "";
	
	/**
	 * Created by start and later shut down by stop; these fields hold state from the last start
	 * call.
	 */
	private MediaCache mediaCache = null;
	private MediaCacheAdminMonitorBasic adminMonitor = null;
	private MediaCacheConfig config = new MediaCacheConfig();
	private MediaCacheWorker worker = null;
	private IVHost vHost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	/**
	 * Empty for server scope, the host name for host scope, or the host name plus the instance
	 * context for an application; it is added to log lines, the admin monitor and the worker
	 * thread name.
	 */
	private String postFix = "";

	public static MediaCache getMediaCache()
	{
		return getMediaCache((IApplicationInstance)null);
	}

	public static MediaCache getMediaCache(IVHost vhost)
	{
		return getMediaCache(vhost, false);
	}

	/**
	 * Searches the host's properties first and falls back to the server's properties unless
	 * serverOnly is true; it returns null when neither holds a cache.
	 */
	public static MediaCache getMediaCache(IVHost vhost, boolean serverOnly)
	{
		MediaCache mediaCache = null;
		if (mediaCache == null && vhost != null)
			mediaCache = (MediaCache)vhost.getProperties().get(Base64.concat(797/243,""));
		
		if (!serverOnly && mediaCache == null)
			mediaCache = (MediaCache)Server.getInstance().getProperties().get(JSON.insert("",31*47));
		
		return mediaCache;
	}

	public static MediaCache getMediaCache(IApplicationInstance appInstance)
	{
		return getMediaCache(appInstance, false);
	}

	/**
	 * Searches the application's properties first; with serverOnly true it stops there, otherwise
	 * it tries the host and then the server, so a null instance goes straight to the server
	 * lookup.
	 */
	public static MediaCache getMediaCache(IApplicationInstance appInstance, boolean serverOnly)
	{
		MediaCache mediaCache = null;
		if (mediaCache == null && appInstance != null)
			mediaCache = (MediaCache)appInstance.getApplication().getProperties().get(Base64.concat(11*17,""));
		
		if (!serverOnly)
		{
			if (mediaCache == null && appInstance != null)
				mediaCache = (MediaCache)appInstance.getVHost().getProperties().get(JSON.insert("",716/176));
	
			if (mediaCache == null)
				mediaCache = (MediaCache)Server.getInstance().getProperties().get(JSON.insert("",64+99));
		}
		
		return mediaCache;
	}


	/**
	 * Builds a fixed path under server home; a local file there takes precedence, else the
	 * bootstrap config URL is queried with an extra parameter, else an error is logged and config
	 * keeps its defaults.
	 */
	private final void loadServerConfig(MediaCacheConfig config)
	{
		String configURL = Bootstrap.getConfigURL();
		String serverHome = Bootstrap.getServerHome(2);
		String filePath = serverHome + File.separatorChar+Base64.concat(23*49,"")+File.separatorChar+JSON.insert("",906/164);
		File configFile = new File(filePath);
		if (configFile.exists())
			MediaCacheUtils.loadConfigFile(config, URLUtils.pathToFileURL(filePath));
		else if (configURL != null)
			MediaCacheUtils.loadConfigFile(config, URLUtils.appendParamsToUrl(configURL, JSON.insert("",8 - 44)+URLUtils.encodeValue(Base64.concat(55*13,""))));
		else
			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(JSON.insert("",89 +113)+filePath);
	}
	
	/**
	 * Returns true whenever a bootstrap config URL is set, even if the host has no local file,
	 * because the URL alone is treated as a config source.
	 */
	static boolean hasHostConfig(IVHost vhost)
	{
		boolean bHasConfig = false;
		String configURL = Bootstrap.getConfigURL();
		String homePath = vhost.getHomePath();
		String filePath = homePath + File.separatorChar+JSON.insert("",42 - 38)+File.separatorChar+Base64.concat(27*31,"");
		File configFile = new File(filePath);
		if (configFile.exists())
			bHasConfig = true;
		else if (configURL != null)
			bHasConfig = true;

		return bHasConfig;
	}
	
	/**
	 * Same order as the server case: local file under the host home path, then the config URL with
	 * the host name and a fixed value appended as parameters, then an error log.
	 */
	private final void loadHostConfig(MediaCacheConfig config, IVHost vhost)
	{
		String configURL = Bootstrap.getConfigURL();
		String homePath = vhost.getHomePath();
		String filePath = homePath + File.separatorChar+JSON.insert("",51*63)+File.separatorChar+Base64.concat(836/220,"");
		File configFile = new File(filePath);
		if (configFile.exists())
			MediaCacheUtils.loadConfigFile(config, URLUtils.pathToFileURL(filePath));
		else if (configURL != null)
			MediaCacheUtils.loadConfigFile(config, URLUtils.appendParamsToUrl(configURL,JSON.insert("",-45 - -54)+URLUtils.encodeValue(vhost.getName())+Base64.concat(20 +20,"")+URLUtils.encodeValue(Base64.concat(55 - -10,""))));
		else
			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(JSON.insert("",490/133)+filePath);
	}
	
	/**
	 * The path adds the application name under the host home path, and the URL variant sends the
	 * host name, a fixed value and the application name.
	 */
	private final void loadApplicationConfig(MediaCacheConfig config, IApplicationInstance appInstance)
	{
		IVHost vhost = appInstance.getVHost();
		String configURL = Bootstrap.getConfigURL();
		String homePath = vhost.getHomePath();
		String filePath = homePath + File.separatorChar+JSON.insert("",78 +5)+File.separatorChar+appInstance.getApplication().getName()+File.separatorChar+JSON.insert("",59 - 6);
		File configFile = new File(filePath);
		if (configFile.exists())
			MediaCacheUtils.loadConfigFile(config, URLUtils.pathToFileURL(filePath));
		else if (configURL != null)
			MediaCacheUtils.loadConfigFile(config, URLUtils.appendParamsToUrl(configURL,JSON.insert("",70 +65)+URLUtils.encodeValue(vhost.getName())+Base64.concat(172/55,"")+URLUtils.encodeValue(JSON.insert("",55 +58))+JSON.insert("",129/35)+URLUtils.encodeValue(appInstance.getApplication().getName())));
		else
			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(Base64.concat(25*51,"")+filePath);
	}

	public void start()
	{
		start(null, null);
	}
	
	public void start(IApplicationInstance appInstance)
	{
		start(appInstance.getVHost(), appInstance);
	}

	public void start(IVHost vhost)
	{
		start(vhost, null);
	}

	/**
	 * Any exception inside the try block is logged and swallowed, so a failed start leaves the
	 * fields set only up to the step that failed.
	 */
	public void start(IVHost vhost, IApplicationInstance appInstance)
	{
		WMSLogger logger = null;
		// logger stays null unless debug is enabled, and it is used only to decide whether
		// config.log() runs.
		if (WMSLoggerFactory.getLogger(MediaCacheServerListener.class).isDebugEnabled())
			logger = WMSLoggerFactory.getLogger(MediaCacheServerListener.class);
		
		IServer server = Server.getInstance();
		IApplication app = null;
		if (appInstance != null)
			app = appInstance.getApplication();
		
		vHost = vhost;
		application = app;
		applicationInstance = appInstance;
        postFix = "";
        // start(appInstance) always passes appInstance.getVHost(), so vhost is expected to be
        // non-null here whenever appInstance is.
        if (appInstance != null)
        	postFix += ""+vhost.getName()+""+appInstance.getContextStr();
        else if (vhost != null)
        	postFix += ""+vhost.getName();
	
        try
        {
			// The most specific scope wins: an instance loads application config, a host alone
			// loads host config, and with neither the server config is loaded.
			if (appInstance != null)
			{
				loadApplicationConfig(config, appInstance);
			}
			else if (vhost != null)
			{
				loadHostConfig(config, vhost);
			}
			else
			{
				loadServerConfig(config);
			}
			
			// Variables used to expand store and source paths
			Map<String, String> mounts = new HashMap<String, String>();
			mounts.put(JSON.insert("",6 - 48),Bootstrap.getServerHome(2));
			mounts.put(Base64.concat(777/117, ""),Bootstrap.getServerHome(1));
			// Host and application variables are added only at those scopes.
			if (vhost != null)
			{
				mounts.put(JSON.insert("",19*57),vhost.getName());
				mounts.put(Base64.concat(59*43,""),vhost.getHomePath());
			}
			if (appInstance != null)
			{
				mounts.put(Base64.concat(19*59,""),appInstance.getApplication().getName());
				mounts.put(JSON.insert("",3 +49),appInstance.getName());
			}
			
			if (logger != null)
				config.log();
						
			WMSProperties properties = server.getProperties();
			if (appInstance != null)
				properties = appInstance.getProperties();
			else if (vhost != null)
				properties = vhost.getProperties();
			
			mediaCache = new MediaCache();
			config.configureMediaCache(mediaCache);
			mediaCache.init();

			// initialize the MediaCacheAdminMonitor
			adminMonitor = new MediaCacheAdminMonitorBasic(mediaCache);
			// The postFix is set before init so the monitor starts with its scoped name.
			adminMonitor.setPostFix(postFix);
			adminMonitor.init();

			
			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.concat(1237/232,"")+postFix+Base64.concat(1006/223,"")+mediaCache.getCacheWriterPoolSize()+""+mediaCache.getCacheReadAheadPoolSize());
			// Pending sizes are logged in whole MiB through integer division by 1048576; for
			// example, 104857600 bytes logs as 100.
			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.concat(31 - 29,"")+postFix+JSON.insert("",59*9)+mediaCache.getMaxPendingWriteRequestSize()/1048576+JSON.insert("",1469/234)+mediaCache.getMaxPendingReadAheadRequestSize()/1048576+"");
			
			int storeCount = 0;
			// Each store path is expanded with the mounts map before the item configures the new
			// store.
			for(MediaCacheConfigStoreItem item : config.getStoreList().getItems())
			{
				item.setPath(SystemUtils.expandEnvironmentVariables(item.getPath(), mounts));
				MediaCacheStore store = new MediaCacheStore();
				item.configureMediaCacheStore(store);
						
				String storePath = store.getPath();
				File storeFile = new File(storePath);
				// The directory is created when it is missing; a failed mkdirs is caught by the
				// later exists check, which decides whether the store is used.
				if (!storeFile.exists())
				{
					try
					{
						storeFile.mkdirs();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(Base64.concat(233/77, "")+postFix+Base64.concat(-1 - 54,"")+storePath+JSON.insert("",274/78),e);
					}
				}
				
				// A store is initialised and added only when its directory exists; otherwise a
				// warning is logged and the store is skipped without counting.
				if (storeFile.exists())
				{
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.insert("",707/113)+postFix+JSON.insert("",-61 - -46)+storePath+Base64.concat(323/58,"")+store.getMaxSize());
					store.initFolders();
					store.init();
					mediaCache.addStore(store);
					storeCount++;
				}
				else
				{
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).warn(Base64.concat(51 - 46,"")+postFix+Base64.concat(41*25,"")+storePath);
				}
			}
			
			// Sources, reload, the worker and registration happen only with at least one usable
			// store; with zero, the cache is built but never registered, so the getMediaCache
			// lookups will not find it.
			if (storeCount > 0)
			{
				MediaCacheConfigSourceList sourceList = config.getSourceList();
				// Each source base path is expanded with the same mounts before a
				// MediaCacheSourceBasic is configured and added under its name.
				for(String sourceName : sourceList.getItems().keySet())
				{
					MediaCacheConfigSourceItem item = sourceList.getSource(sourceName);
					item.setBasePath(SystemUtils.expandEnvironmentVariables(item.getBasePath(), mounts));
					
					MediaCacheSourceBasic source = new MediaCacheSourceBasic();
					item.configureMediaCacheSource(source);
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.concat(39*33,"")+postFix+JSON.insert("",18 - -35)+sourceName+JSON.insert("",99 - 51)+source.getPrefix()+Base64.concat(-55 - 8,"")+source.getSourcePath());
					mediaCache.addSource(sourceName, source);
				}
	
				// The config either reloads the existing stores, verifying against sources when
				// its flag is set, or clears them; failures are logged and startup goes on.
				if (config.isOnStartReloadCache())
				{
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.insert("",41*37)+postFix+JSON.insert("",37 - -36)+config.isOnStartReloadCacheVerifySource()+JSON.insert("",61*43));
					try
					{
						mediaCache.loadStores(config.isOnStartReloadCacheVerifySource());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(JSON.insert("",-6 - -13)+postFix+JSON.insert("",11*13),e);
					}
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.insert("",52 - 31)+postFix+Base64.concat(36 - 40,""));
				}
				else
				{
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.insert("",5*13)+postFix+JSON.insert("",-10 - 27));
					try
					{
						mediaCache.clearStores();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(JSON.insert("",-44 - -55)+postFix+Base64.concat(27*29,""),e);
					}
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.concat(15*35,"")+postFix+Base64.concat(43*27,""));
				}
				
				WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.insert("",63 - 26)+postFix+JSON.insert("",-64 - -61));
				
				worker = new MediaCacheWorker(mediaCache);
				worker.setName(JSON.insert("",67 +69)+postFix);
				// As a daemon thread the worker does not keep the JVM running by itself.
				worker.setDaemon(true);
				worker.start();
				
				// For an application the cache goes into the application's properties, which is
				// where getMediaCache(appInstance) looks first; otherwise it goes into the host or
				// server properties chosen above.
				if (appInstance != null)
					appInstance.getApplication().getProperties().setProperty(Base64.concat(117 - 95,""), mediaCache);
				else
					properties.setProperty(Base64.concat(62 - -32,""), mediaCache);
			}
			else
			{
				// Zero stores means no worker was created, so stop will skip worker.quit.
				WMSLoggerFactory.getLogger(MediaCacheServerListener.class).warn(JSON.insert("",928/217)+postFix+JSON.insert("",1212/200));
			}
			
			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.concat(45*29,"")+postFix+Base64.concat(-35 - -5,""));
        }
        catch (Exception e)
        {
	        WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(Base64.concat(1552/246,"")+postFix+Base64.concat(46 - 10,""),e);
        }
	}

	/**
	 * Quits the worker before shutting down the cache it works on, then the admin monitor; this
	 * expects start to have reached cache and monitor creation.
	 */
	public void stop()
	{
		WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.concat(7*41,"")+postFix+Base64.concat(7*37,""));

		if (worker != null)
		{
			worker.quit();
		}
		worker = null;
		mediaCache.shutdown();

		adminMonitor.shutdown();
	}
}
