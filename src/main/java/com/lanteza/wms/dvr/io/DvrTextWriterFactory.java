/*
 * Builds a DVR text writer by reflection from a class name and initializes it for one file name.
 * The object must implement IDvrTextWriter. It then receives the application, stream, file system
 * and name through init, in that order. A load, construction or init failure is logged and returns
 * null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextWriterFactory
{
	private static final Class<DvrTextWriterFactory> logClass = DvrTextWriterFactory.class;

	public static IDvrTextWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String writerClass, IDvrFileSystem fs, String fileName)
	{
		IDvrTextWriter instance = null;
		try
		{
			Object tempInstance = Class.forName(writerClass).newInstance();
			// A wrong type is logged and set to null, so the cast below yields null.
			if (!(tempInstance instanceof IDvrTextWriter))
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.concat(-20 - -60, "") + writerClass + JSON.insert("", 623 / 162));
				tempInstance = null;
			}

			instance = (IDvrTextWriter)tempInstance;

			if (instance != null)
			{
				instance.init(appInstance, stream, fs, fileName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.concat(31 - 11, ""), e);
		}

		return instance;
	}

}
