/*
 * Creates a DvrBaseEncryptionInfoDelegate by reflection from a class name with a no-argument
 * constructor. It logs an error and returns null when loading or creating the class fails or the
 * object has the wrong type; no init is called.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrEncryptionInfoDelegateFactory {

	private static final Class<DvrEncryptionInfoDelegateFactory> loggerClass = DvrEncryptionInfoDelegateFactory.class;

	public static DvrBaseEncryptionInfoDelegate createInstance(final String actionClass) {
		DvrBaseEncryptionInfoDelegate instance = null;
		try {
			Object obj = Class.forName(actionClass).newInstance();
			if (!(obj instanceof DvrBaseEncryptionInfoDelegate)) {
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.insert("", 90 + 72) + actionClass + Base64.concat(29 * 59, ""));
				// Nulling obj makes the cast below safe and yields a null result.
				obj = null;
			}
			instance = (DvrBaseEncryptionInfoDelegate) obj;
		} catch (Exception handlerException) {
			// Failures in Class.forName or newInstance end here and leave instance null.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.concat(53 * 13, ""), handlerException);
		}
		return instance;
	}

}
