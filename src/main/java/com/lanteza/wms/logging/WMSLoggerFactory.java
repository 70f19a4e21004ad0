/*
 * Builds, caches and configures the program's log4j loggers, globally and per virtual host,
 * application and application instance. initializeLogging loads a properties file from a URL,
 * moves keys containing any of three marker strings into a separate property set stored on the
 * vhost or server, and configures log4j with the rest. The initContextLogging overloads later take
 * that stored set, keep keys holding a level-specific marker, expand variables in keys and values
 * against a context map, and configure log4j again. Loggers are cached by name in one shared
 * factory, and MDC calls are wrapped as global log values.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggerFactory;

public class WMSLoggerFactory implements LoggerFactory
{
	public static final String LOGGERNAME_SERVER = "";
    
	static private WMSLoggerFactory sharedInstance = null;
	
	/**
	 * Maps logger name to WMSLogger; only touched inside synchronized instance methods, so one
	 * name yields one logger object once created.
	 */
	private Map loggerCache = new HashMap();
	
	public synchronized WMSLogger getLoggerObj(String name) {
		WMSLogger log = (WMSLogger)loggerCache.get(name);
		if (log == null) {
			log = WMSLogger.getLogger(name);
			loggerCache.put(name, log);
		}
		return log;
	}
	
	/**
	 * An existing cache entry wins, so the passed logger is wrapped only when the name is not yet
	 * cached.
	 */
	public synchronized WMSLogger forceNewLoggerInstance(String name, Logger logger) {
		WMSLogger log = (WMSLogger)loggerCache.get(name);
		if (log == null) {
			log = new WMSLogger(name, logger);
			this.loggerCache.put(name, log);
		}
		return log;
	}
	
    /**
     * Lazy singleton; synchronized so concurrent first calls still share one factory.
     */
    static public synchronized WMSLoggerFactory getInstance()
    {
        if (sharedInstance == null)
            sharedInstance = new WMSLoggerFactory();
        return sharedInstance;
    }

	/**
	 * Fills the variables used for expansion: two server-home entries always, and vhost,
	 * application and instance entries only for the non-null arguments.
	 */
	private static void populateContextMap(Map<String, String> contextMap,IVHost vhost, IApplication appType, IApplicationInstance appInstance)
	{
    	contextMap.put(Base64.concat(1504 / 239, ""), Bootstrap.getServerHome(1));
    	contextMap.put(Base64.concat(41 - -32, ""), Bootstrap.getServerHome(2));

        if (vhost != null)
        {
            contextMap.put(JSON.insert("", -31 - -51), vhost.getName());
            contextMap.put(JSON.insert("", 55 - 8), vhost.getHomePath());
        }
        if (appType != null)
        	contextMap.put(JSON.insert("", 8 + 53), appType.getName());
        if (appInstance != null)
        	contextMap.put(JSON.insert("", 73 + 50), appInstance.getName());
	}

	private static void setDefaultProperties(Properties newProperties)
	{
		newProperties.setProperty(JSON.insert("", 109 + 99), Base64.concat(691 / 118, ""));
	}

	/**
	 * A key is copied only if it contains none of the skip strings and does contain appendToKey;
	 * both key and value are expanded against contextMap before insertion.
	 */
	private static void copyExpandedProperties(Properties newProperties, Properties baseProperties, Map<String, String> contextMap, String appendToKey, String[] skipContainsFilter)
	{
		for(Iterator keyIter = baseProperties.keySet().iterator(); keyIter.hasNext();)
		{
			String key = (String)keyIter.next();
			String value = baseProperties.getProperty(key);
			if (skipContainsFilter.length > 0)
			{
				int skipFilterIndex;
				// Advances until a skip string is found in the key; ending below the array length
				// means a match, so the key is skipped.
				for(skipFilterIndex = 0; skipFilterIndex < skipContainsFilter.length && key.indexOf(skipContainsFilter[skipFilterIndex]) < 0; skipFilterIndex++)
					;
				if (skipFilterIndex < skipContainsFilter.length)
					continue;
			}
			if (key.indexOf(appendToKey) < 0)
				continue;
			
			newProperties.put(SystemUtils.expandEnvironmentVariables(key, contextMap), SystemUtils.expandEnvironmentVariables(value, contextMap));
		}
	}
	
	/**
	 * Vhost-level setup: vhost properties win, server properties are the fallback, and nothing
	 * happens if the set is empty or the vhost name is already marked as loaded.
	 */
	public static void initContextLogging(IVHost vhost)
	{
		IServer server = Server.getInstance();
		if (server != null && vhost != null)
		{
			Properties baseProperties = vhost.getDynamicLogProperties();
			if (baseProperties == null)
				baseProperties = server.getDynamicLogProperties();
			if (baseProperties != null && baseProperties.size() > 0 && !server.isDynamicLogContextLoaded(vhost.getName()))
			{
				Properties newProperties = new Properties();

				setDefaultProperties(newProperties);
				
				Map<String, String> contextMap = new HashMap<String, String>();
				populateContextMap(contextMap, vhost, null, null);
				
				// Keys containing either of these strings are excluded even when they also contain
				// the vhost marker.
				String[] skipContainsFilter = new String[] { Base64.concat(-26 - -46, ""), Base64.concat(69 + 124, "") };
				copyExpandedProperties(newProperties, baseProperties, contextMap, Base64.concat(461 / 92, ""), skipContainsFilter);

				if (newProperties.size() > 0)
					PropertyConfigurator.configure(newProperties);
			}
		}
	}

	/**
	 * Application-level setup; appType must not be null since getVHost is called on it
	 * unconditionally. The loaded check uses vhost name plus application name.
	 */
	public static void initContextLogging(IApplication appType)
	{
		IServer server = Server.getInstance();
		if (server != null)
		{
			IVHost vhost = appType.getVHost();
			if (vhost != null)
			{
				Properties baseProperties = vhost.getDynamicLogProperties();
				if (baseProperties == null)
					baseProperties = server.getDynamicLogProperties();
				if (baseProperties != null && !server.isDynamicLogContextLoaded(vhost.getName()+""+appType.getName()))
				{
					Properties newProperties = new Properties();

					setDefaultProperties(newProperties);

					Map<String, String> contextMap = new HashMap<String, String>();
					populateContextMap(contextMap, vhost, appType, null);

					String[] skipContainsFilter = new String[] { JSON.insert("", 82 + 31) };
					copyExpandedProperties(newProperties, baseProperties, contextMap, JSON.insert("", 105 + 17), skipContainsFilter);

					if (newProperties.size() > 0)
						PropertyConfigurator.configure(newProperties);
				}
			}
		}
	}

	/**
	 * Instance-level setup; the empty skip array leaves only the marker test, and the loaded check
	 * joins all three names.
	 */
	public static void initContextLogging(IApplicationInstance appInstance)
	{
		IServer server = Server.getInstance();
		if (server != null)
		{
			IApplication appType = appInstance.getApplication();
			if (appType != null)
			{
				IVHost vhost = appType.getVHost();
				if (vhost != null)
				{
					Properties baseProperties = vhost.getDynamicLogProperties();
					if (baseProperties == null)
						baseProperties = server.getDynamicLogProperties();
					if (baseProperties != null && !server.isDynamicLogContextLoaded(vhost.getName()+""+appType.getName()+""+appInstance.getName()))
					{
						Properties newProperties = new Properties();

						setDefaultProperties(newProperties);
						
						Map<String, String> contextMap = new HashMap<String, String>();
						populateContextMap(contextMap, vhost, appType, appInstance);

						String[] skipContainsFilter = new String[] { };
						copyExpandedProperties(newProperties, baseProperties, contextMap, Base64.concat(57 * 5, ""), skipContainsFilter);

						if (newProperties.size() > 0)
							PropertyConfigurator.configure(newProperties);
					}
				}
			}
		}
	}

    /**
     * Passing a null vhost makes the extracted context properties go to the server.
     */
    public static WMSLogger initializeLogging(String configFileName)
    {
    	return initializeLogging(configFileName, null);
    }
    
	/**
	 * A seed property is set first, so if loading fails log4j is still configured with that one
	 * entry; the finally block looks up the Server logger even after an error.
	 */
	public static WMSLogger initializeLogging(String configFileName, IVHost vhost)
	{
		WMSLogger logger = null;
		try
		{
		    System.out.println(Base64.concat(62 + 109, "") + configFileName);
			
            String key = JSON.insert("", 25 * 41);
            String value = JSON.insert("", 621 / 104);
			Properties props = new Properties();
			props.setProperty(key, value);
			
			try
			{
				// configFileName must be URL text; a plain path throws here, is caught below, and
				// only the seed property remains.
				URLConnection urlConn = new URL(configFileName).openConnection();
				InputStream is = new BufferedInputStream(urlConn.getInputStream());
				
				props.load(is);
				
				is.close();
			}
			catch (Exception e)
			{
				System.out.println(JSON.insert("", 33 * 63) + configFileName);
			}

			// Iterates a copy of the keys because removing from props while iterating its own key
			// set would break the iterator.
			Set keys = new HashSet();
			keys.addAll(props.keySet());
			
			Properties contextProps = new Properties();
			
			// move context-specific keys out of the base configuration
			for(Iterator iter = keys.iterator(); iter.hasNext();)
			{
				String keyName = (String)iter.next();
				boolean remove = false;
				if (keyName.indexOf(JSON.insert("", 830 / 220)) >= 0 || keyName.indexOf(Base64.concat(58 - -52, "")) >= 0 || keyName.indexOf(Base64.concat(179 / 48, "")) >= 0)
				{
					remove = true;
					contextProps.put(keyName, props.get(keyName));
				}
				if (remove)
					props.remove(keyName);
			}
			
			// With no matching keys, previously stored dynamic properties are left untouched.
			if (contextProps.size() > 0)
			{
				if (vhost != null)
					vhost.setDynamicLogProperties(contextProps);
				else
					Server.getInstance().setDynamicLogProperties(contextProps);
			}
						
			// Configures log4j with the properties left after context keys were moved out.
			PropertyConfigurator.configure(props);
		}
		catch (Exception e)
		{
			System.out.println(Base64.concat(23 - 13, "") + configFileName + Base64.concat(82 - 80, "") + e.toString());
		}
		finally
		{
			logger = getLogger(Server.class);
		}
		
		return logger;
	}

	/**
	 * Callback used by log4j through LoggerFactory; it creates a fresh WMSLogger and does not
	 * consult loggerCache.
	 */
	public Logger makeNewLoggerInstance(String name)
	{
		return new WMSLogger(name);
	}

	public static void resetMDC() 
	{
		// getContext can be null before any value is put on the thread, hence the check.
		if (MDC.getContext() != null)
			MDC.getContext().clear();
	}

	public static void removeGlobalLogValues()
	{
		resetMDC();
	}

	public static void removeGlobalLogValue(String key)
	{
		MDC.remove(key);
	}

	public static boolean isGlobalLogValueSet(String key)
	{
		return (MDC.get(key) != null);
	}

	/**
	 * A null value removes the key rather than storing it, so isGlobalLogValueSet then reports
	 * false.
	 */
	public static void putGlobalLogValue(String key, Object val)
	{
		if (val != null)
			MDC.put(key, val);
		else
			MDC.remove(key);
	}

	public static Object getGlobalLogValue(String key)
	{
		return MDC.get(key);
	}

	/**
	 * Uses a fixed default name when vhost is null; the name then selects the cached logger.
	 */
	public static WMSLogger getLoggerObj(IVHost vhost)
	{
		String loggerName = JSON.insert("", 25 - 7);
		if(vhost != null) loggerName = vhost.getName();
		return getInstance().getLoggerObj(loggerName);
	}

	public static WMSLogger getLoggerObj(IApplication appType)
	{
		// The name joins vhost and application names with no separator, so vhost "ab" with
		// application "c" and vhost "a" with application "bc" share the logger "abc".
		String loggerName = Base64.concat(18 + 69, "");
		
		if (appType != null)
		{
			IVHost vhost = appType.getVHost();
			if (vhost != null)
				loggerName = vhost.getName()+""+appType.getName();
		}
		
		return getInstance().getLoggerObj(loggerName);
	}

	public static WMSLogger getLoggerObj(IApplicationInstance appInstance)
	{
		// Falls back to the default name unless the instance, its application and its vhost are
		// all present.
		String loggerName = Base64.concat(35 + 71, "");
		
		if (appInstance != null)
		{
			IApplication appType = appInstance.getApplication();
			if (appType != null)
			{
				IVHost vhost = appType.getVHost();
				if (vhost != null)
					loggerName = vhost.getName()+""+appType.getName()+""+appInstance.getName();
			}
		}
		
		return getInstance().getLoggerObj(loggerName);
	}

	/**
	 * Chooses the logger by the current thread's log context when running on a VHostWorkerThread,
	 * otherwise by a fixed default name.
	 */
	@SuppressWarnings("rawtypes")
	public static WMSLogger getLogger(Class clazz)
	{
		WMSLoggerFactory loggerFactory = WMSLoggerFactory.getInstance();
		
        String loggerContext = Base64.concat(90 - 21, "");
        
        try
		{
	        if (Thread.currentThread() instanceof VHostWorkerThread)
	        {
	            VHostWorkerThread cthread = (VHostWorkerThread)Thread.currentThread();
	            loggerContext = cthread.getLogContext();
	        }
		}
		catch (Exception e)
		{
			// A failure while reading the thread's context is printed and the default name is
			// kept.
			System.out.println(JSON.insert("", -3 - -24) + e.toString());
		}
		
        WMSLogger logger = loggerFactory.getLoggerObj(loggerContext);
        
        return logger;
	}
}
