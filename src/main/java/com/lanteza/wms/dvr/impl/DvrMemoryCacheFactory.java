/*
 * Builds a chunk memory cache by reflection from a class name and initializes it with the given
 * store. It returns null, after logging an error, when the class cannot be loaded or instantiated,
 * or when the instance does not implement IDvrChunkMemoryCache.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrChunkMemoryCache;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrMemoryCacheFactory {

	private static final Class<DvrMemoryCacheFactory> logClass = DvrMemoryCacheFactory.class;

	public static IDvrChunkMemoryCache createInstance(IDvrStreamStore store, String clsName) {
		IDvrChunkMemoryCache cache = null;
		try {
			Class<?> realClass = Class.forName(clsName);
			// The class needs an accessible no-argument constructor. Exceptions from that
			// constructor, like those from Class.forName, end up in the catch below.
			Object clsInstance = realClass.newInstance();
			if (!(clsInstance instanceof IDvrChunkMemoryCache)) {
				WMSLoggerFactory.getLogger(logClass).error(Base64.concat(10 - -16, "") + clsName + JSON.insert("", -31 - 51));
				clsInstance = null;
			}
			cache = (IDvrChunkMemoryCache) clsInstance;
			if (cache != null) {
				cache.init(store);
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(Base64.concat(55 * 63, ""), e);
		}
		return cache;
	}

}
