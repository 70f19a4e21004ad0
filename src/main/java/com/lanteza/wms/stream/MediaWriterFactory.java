package com.lanteza.wms.stream;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Creates the media writer of a writer type (by name) from the VHost's writer list.
 */
public class MediaWriterFactory
{
	/**
	 * Returns null when the list is null, the name is unknown, or the class cannot be loaded,
	 * created or cast; each case is logged.
	 */
	public static IMediaWriter getInstance(MediaWriterList mediaWriters, String name, IMediaStream parent)
	{
		MediaWriterItem item = mediaWriters == null ? null : mediaWriters.getMediaWriterDef(name);
		if (item == null)
		{
			WMSLoggerFactory.getLogger(MediaWriterFactory.class).warn("MediaWriterFactory.getInstance: writer type not found: " + name);
			return null;
		}

		try
		{
			// Class.newInstance needs a public no-argument constructor on the configured class.
			IMediaWriter writer = (IMediaWriter) Class.forName(item.getBaseClass()).newInstance();
			// The writer gets its item before its parent.
			writer.setMediaWriterItem(item);
			writer.setParent(parent);
			return writer;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaWriterFactory.class).error("MediaWriterFactory.getInstance: " + item.getBaseClass(), e);
		}
		return null;
	}
}
