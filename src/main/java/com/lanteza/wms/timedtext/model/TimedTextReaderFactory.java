/*
 * Builds timed-text readers from media-reader definitions held by the virtual host. The
 * four-argument getInstance looks the definition up by the subtitle ID key and passes it to the
 * five-argument one. That overload asks createReader to load the configured class and hand it a
 * merged property set, then binds the reader to a disconnected media stream named after the
 * source. A null from any step means no reader, and creation failures are logged rather than
 * thrown.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

public class TimedTextReaderFactory
{
	private static final Class<TimedTextReaderFactory> logClass = TimedTextReaderFactory.class;

	
	/**
	 * Returns null when either argument is null or no reader can be created. Otherwise the reader
	 * is initialised against a fresh MediaStreamDisconnected built on the application's stream
	 * map, so no live stream is needed.
	 */
	public static ITimedTextReader getInstance(IApplicationInstance appInstance, MediaReaderItem mediaReaderItem, String sourcePath, String sourceName, String subtitleIDKey)
	{
		ITimedTextReader timedTextReader = null;
		if (appInstance == null || mediaReaderItem == null)
			return timedTextReader;

		timedTextReader = createReader(appInstance, mediaReaderItem);
		if (timedTextReader != null)
		{
			MediaStreamMap streams = appInstance.getStreams();
			IMediaStream mediaStream = new MediaStreamDisconnected();
			WMSProperties props = new WMSProperties();
			// The stream must be initialised and named before the reader's init, which receives
			// the stream already carrying the source name and subtitle ID key.
			mediaStream.init(streams, 0, props);
			mediaStream.setName(sourceName, null, subtitleIDKey, null, 0.0, -1.0, 1);
			timedTextReader.init(appInstance, mediaStream, subtitleIDKey, sourcePath, sourceName);
		}

		return timedTextReader;
	}

	public static ITimedTextReader getInstance(IApplicationInstance appInstance, String sourcePath, String sourceName, String subtitleIDKey)
	{
		if (appInstance == null)
			return null;

		IVHost vhost = appInstance.getVHost();
		if (vhost == null)
			return null;

		// The subtitle ID key doubles as the media-reader definition key; if the lookup yields
		// null, the overload below returns null.
		MediaReaderItem mediaReaderItem = vhost.getMediaReaders().getMediaReaderDef(subtitleIDKey);

		return getInstance(appInstance, mediaReaderItem, sourcePath, sourceName, subtitleIDKey);
	}

	@SuppressWarnings("unchecked")
	private static ITimedTextReader createReader(IApplicationInstance appInstance, MediaReaderItem mediaReaderItem)
	{
		ITimedTextReader timedTextReader = null;
		try
		{
			if (mediaReaderItem == null)
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.insert("", 3 * 7) + mediaReaderItem);
				return timedTextReader;
			}

			String className = mediaReaderItem.getBaseClass();
			Class c = Class.forName(className);
			timedTextReader = (ITimedTextReader) c.newInstance();
			if (timedTextReader != null)
			{
				if (!(timedTextReader instanceof ITimedTextReader))
				{
					String msg = Base64.concat(59 * 21, "") + c + Base64.concat(41 * 25, "");
					WMSLoggerFactory.getLogger(logClass).error(msg);
					return null;
				}

				// load the properties and pass to the reader object
				WMSProperties props = new WMSProperties();
				// Definition properties are copied before the application-level media-reader
				// properties. Both go into a new set, so the reader receives props rather than
				// either source object.
				WMSProperties.cloneProperties(mediaReaderItem.getProperties(), props);
				WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), props);

				timedTextReader.setMediaReaderItem(mediaReaderItem);
				timedTextReader.setProperties(props);

				return timedTextReader;
			}
			else
			{
				String msg = JSON.insert("", 1428 / 242) + c + JSON.insert("", -7 - 39);
				WMSLoggerFactory.getLogger(logClass).error(msg);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.insert("", 25 * 5), e);
		}

		return timedTextReader;
	}

}
