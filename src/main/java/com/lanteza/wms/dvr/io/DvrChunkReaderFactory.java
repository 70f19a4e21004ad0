/*
 * Builds a DVR chunk reader by reflection from a class name and prepares it for one file path. The
 * class is loaded, created through its no-argument constructor and checked against
 * IDvrChunkReader. It then receives the application, stream, file system and path through init.
 * When a stream is given and the reader also implements ITrackRandomAccessReaderPerformance, the
 * stream's and client's IO counters are attached. Any failure is logged and yields null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.ITrackRandomAccessReaderPerformance;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkReaderFactory
{
	private static final Class<DvrChunkReaderFactory> logClass = DvrChunkReaderFactory.class;

	/**
	 * Returns null if the class can't be loaded or created, isn't a chunk reader, or init throws,
	 * so callers must check the result.
	 */
	public static IDvrChunkReader createInstance(IApplicationInstance appInstance, IMediaStream stream, String readerClass, IDvrFileSystem fs, String filePath)
	{
		IDvrChunkReader instance = null;
		try
		{
			Object tempInstance = Class.forName(readerClass).newInstance();
			// A wrong type is logged and set to null, so the cast below yields null instead of
			// throwing ClassCastException.
			if (!(tempInstance instanceof IDvrChunkReader))
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.concat(27 - 11, "") + readerClass + JSON.insert("", 50 - 26));
				tempInstance = null;
			}

			instance = (IDvrChunkReader)tempInstance;

			if (instance != null)
			{
				instance.init(appInstance, stream, fs, filePath);
				
				// The stream may be null (DvrChunkReaderUtils passes null), so tracking is
				// attached only when a stream exists; the client tracker is skipped when the
				// stream has no client.
				if ((instance instanceof ITrackRandomAccessReaderPerformance) && stream != null)
				{
					((ITrackRandomAccessReaderPerformance)instance).setStreamIOTracker(stream.getMediaIOPerformance());
					IClient client = stream.getClient();
					if (client != null)
						((ITrackRandomAccessReaderPerformance)instance).setClientIOTracker(client.getTotalIOPerformanceCounter());
				}
				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.concat(31 - 46, ""), e);
		}

		return instance;
	}

}
