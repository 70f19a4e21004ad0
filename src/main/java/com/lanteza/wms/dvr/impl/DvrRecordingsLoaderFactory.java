/*
 * Builds a DVR recordings loader by reflection from a class name. It checks that the new object
 * implements IDvrRecordingsLoader, then initializes it with the given stream manager. Any failure
 * is logged, and null is returned.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrRecordingsLoaderFactory {
    private final static Class<DvrRecordingsLoaderFactory> logClass = DvrRecordingsLoaderFactory.class;
    
    public static IDvrRecordingsLoader createInstance(IDvrStreamManager dvrManager, String className) {
        IDvrRecordingsLoader loader = null;
        try {
            Class<?> c = Class.forName(className);
            // newInstance needs an accessible no-argument constructor, and any reflection failure
            // goes to the catch below.
            Object o = c.newInstance();
    
            if (!(o instanceof IDvrRecordingsLoader)) {
                WMSLoggerFactory.getLogger(logClass).error(
                        Base64.concat(-39 - 56, "") + className + Base64.concat(11 * 37, ""));
                o = null;
            }
            // Casting null is legal, so a wrong type yields null here and init is skipped.
            loader = (IDvrRecordingsLoader) o;
            if (null != loader) {
                loader.init(dvrManager);
            }
        } catch (Exception ignore) {
            WMSLoggerFactory.getLogger(logClass).error(JSON.insert("", 28 - 56), ignore);
        }
        return loader;
    }
}
