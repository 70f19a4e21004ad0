/*
 * Builds a manifest persister by reflection from a class name. The new object must implement
 * IDvrManifestPersister. It is then initialized with the application, the file system and the DVR
 * stream store it serves. A wrong type, a load or construction error, or an exception from init is
 * logged and yields null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrManifestWriterFactory
{
	private static final Class<DvrManifestWriterFactory> logClass = DvrManifestWriterFactory.class;

	public static IDvrManifestPersister createInstance(IApplicationInstance appInstance, String writerClass, IDvrFileSystem fs, IDvrStreamStore dvrStream)
	{
		IDvrManifestPersister instance = null;
		try
		{
			Object tempInstance = Class.forName(writerClass).newInstance();
			// Setting a wrong type to null makes the cast below give null instead of
			// ClassCastException.
			if (!(tempInstance instanceof IDvrManifestPersister))
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.concat(25 * 55, "") + writerClass + Base64.concat(11 + 71, ""));
				tempInstance = null;
			}

			instance = (IDvrManifestPersister)tempInstance;

			if (instance != null)
				instance.init(appInstance, fs, dvrStream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.concat(95 - 77, ""), e);
		}

		return instance;
	}

}
