package com.lanteza.wms.stream;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Creates the media reader of a reader type (by name) from the VHost's reader list.
 */
public class MediaReaderFactory
{
	/**
	 * Returns null when the type is unknown or its class cannot be built.
	 */
	public static IMediaReader getInstance(IApplicationInstance appInstance, MediaReaderList mediaReaders, String name)
	{
		MediaReaderItem item = mediaReaders == null ? null : mediaReaders.getMediaReaderDef(name);
		if (item == null)
		{
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).warn("MediaReaderFactory.getInstance: reader type not found: " + name);
			return null;
		}

		IMediaReader reader = null;
		try
		{
			// The class needs a public constructor without arguments.
			reader = (IMediaReader) Class.forName(item.getBaseClass()).newInstance();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error("MediaReaderFactory.getInstance: " + item.getBaseClass(), e);
			return null;
		}

		// A new property set per reader: type properties first, then the application instance's.
		WMSProperties props = new WMSProperties();
		WMSProperties.cloneProperties(item.getProperties(), props);
		if (appInstance != null)
			WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), props);
		reader.setMediaReaderItem(item);
		reader.setProperties(props);
		// Only the concrete application instance gets the create notification.
		if (appInstance instanceof ApplicationInstance)
			((ApplicationInstance) appInstance).notifyMediaReaderCreate(reader);
		return reader;
	}
}
