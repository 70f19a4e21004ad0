/*
 * Builds readers and read optimizers by loading a class by name and calling its no-argument
 * constructor, then wiring the new instance up. A reader gets init, and when it can track
 * performance and a stream is given, it also gets the stream's and the client's I/O counters. An
 * optimizer gets its reader. Any exception is logged and whatever instance exists is returned,
 * which is null if construction failed.
 */
package com.lanteza.io;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class RandomAccessReaderFactory
{
	public static IRandomAccessReader createInstance(IApplicationInstance appInstance, String className, String path, String fileArg, String modeArg, IMediaStream mediaStream)
	{
		IRandomAccessReader reader = null;

		try
		{
			reader = (IRandomAccessReader)Class.forName(className).newInstance();

			if (reader != null)
			{
				reader.init(appInstance,mediaStream, path, fileArg, modeArg);
				// The client counter is set only when the stream has a client.
				if (reader instanceof ITrackRandomAccessReaderPerformance && mediaStream != null)
				{
					((ITrackRandomAccessReaderPerformance)reader).setStreamIOTracker(mediaStream.getMediaIOPerformance());
					IClient client = mediaStream.getClient();
					if (client != null)
						((ITrackRandomAccessReaderPerformance)reader).setClientIOTracker(client.getTotalIOPerformanceCounter());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RandomAccessReaderFactory.class).error(JSON.insert("", 95 + 91), e);
		}

		return reader;
	}

	public static IRandomAccessReadOptimizer createInstanceOptimizer(IApplicationInstance appInstance, String className, IRandomAccessReader reader)
	{
		IRandomAccessReadOptimizer readOptimizer = null;

		try
		{
			readOptimizer = (IRandomAccessReadOptimizer)Class.forName(className).newInstance();

			if (readOptimizer != null)
			{
				readOptimizer.setReader(reader);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RandomAccessReaderFactory.class).error(JSON.insert("", 302 / 57), e);
		}

		return readOptimizer;
	}


}
