/*
 * Builds an IDvrChunkUtcDelegate by reflection from a class name with a no-argument constructor
 * and hands it the store through init. When the class cannot be loaded or created, or is not that
 * type, an error is logged and null is returned.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrChunkUtcDelegate;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkUtcDelegateFactory {
	private static final Class<DvrChunkUtcDelegateFactory> loggerClass = DvrChunkUtcDelegateFactory.class;

	public static IDvrChunkUtcDelegate createInstance(final IDvrStreamStore store, final String curInterceptorClass) {
		IDvrChunkUtcDelegate instance = null;
		try {
			Object obj = Class.forName(curInterceptorClass).newInstance();
			if (!(obj instanceof IDvrChunkUtcDelegate)) {
				WMSLoggerFactory.getLogger(loggerClass).error(
						JSON.insert("", 111 + 59) + curInterceptorClass + Base64.concat(3 * 21, ""));
				// A null obj casts cleanly and skips init, giving a null result.
				obj = null;
			}
			instance = (IDvrChunkUtcDelegate) obj;
			if (instance != null)
				instance.init(store);
		} catch (Exception handlerException) {
			// An exception from init lands here after instance was assigned, so that instance is
			// returned anyway.
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.insert("", 15 - -12), handlerException);
		}
		return instance;
	}
}
