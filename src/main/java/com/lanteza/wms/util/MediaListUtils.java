package com.lanteza.wms.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaListReaderBase;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStreamDisconnected;

/*
 * Reads media lists (e.g. SMIL files) with the media list reader registered for their type.
 */
public class MediaListUtils
{
	/*
	 * Opens the media list reader of readerType for streamName; null when there is no such reader.
	 */
	private static MediaListReaderBase openReader(IApplicationInstance appInstance, String streamName, String readerType, IHTTPStreamerSession httpSession) throws Exception
	{
		MediaReaderItem item = appInstance.getVHost().getMediaReaders().getMediaReaderDef(readerType);
		if (item == null)
			return null;
		// The reader class is named by the vhost's media reader definition. Any other type yields
		// null.
		Object obj = Class.forName(item.getBaseClass()).newInstance();
		if (!(obj instanceof MediaListReaderBase))
			return null;
		MediaListReaderBase reader = (MediaListReaderBase)obj;

		// A disconnected stream named streamName gives the reader its stream context without a
		// live stream.
		IMediaStream stream = new MediaStreamDisconnected();
		stream.init(appInstance.getStreams(), 0, new WMSProperties());
		stream.setName(streamName, null, readerType, null, 0.0, -1.0, 1);

		if (item.getProperties() != null)
			reader.setProperties(item.getProperties());
		reader.init(appInstance, stream, appInstance.getStreamStoragePath(), null, streamName, httpSession);
		reader.open(readerType, streamName);
		return reader;
	}

	/*
	 * The media list of streamName read by the reader of readerType, or null.
	 */
	public static MediaList parseMediaList(IApplicationInstance appInstance, String streamName, String readerType, IHTTPStreamerSession httpSession)
	{
		MediaListReaderBase reader = null;
		try
		{
			reader = openReader(appInstance, streamName, readerType, httpSession);
			if (reader == null || !reader.isOpen())
				return null;
			return reader.getMediaList();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaListUtils.class).error("parseMediaList: " + streamName, e);
			return null;
		}
		finally
		{
			// The reader is closed on every path, including after the media list has been
			// returned.
			if (reader != null)
				reader.close();
		}
	}

	/*
	 * Whether a media list of readerType can be opened for streamName.
	 */
	public static boolean doesMediaListExist(IApplicationInstance appInstance, String streamName, String readerType, IHTTPStreamerSession httpSession)
	{
		MediaListReaderBase reader = null;
		try
		{
			reader = openReader(appInstance, streamName, readerType, httpSession);
			return reader != null && reader.isOpen();
		}
		catch (Exception e)
		{
			// Any failure, class loading included, counts as not existing and is not logged.
			return false;
		}
		finally
		{
			if (reader != null)
				reader.close();
		}
	}
}
