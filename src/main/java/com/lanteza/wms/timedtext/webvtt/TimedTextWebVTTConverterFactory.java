/*
 * Creates a converter from a class name: the class is loaded by name, built through its
 * no-argument constructor, cast to ITimedTextWebVTTConverter and initialised with the given
 * context. Any exception along the way is logged as an error and null is returned. The one
 * exception is init: if it throws, the instance it was called on has already been created and is
 * still returned.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

public class TimedTextWebVTTConverterFactory
{
	private static final Class<TimedTextWebVTTConverterFactory> factoryClass = TimedTextWebVTTConverterFactory.class;

	public static ITimedTextWebVTTConverter createInstance(TimedTextMediaReaderContext ctx, String className)
	{
		ITimedTextWebVTTConverter instance = null;

		try
		{
			Class<?> c = Class.forName(className);

			if (c == null)
			{
				WMSLoggerFactory.getLogger(factoryClass).warn(JSON.insert("", 82 - 21) + className);
				return null;
			}

			instance = (ITimedTextWebVTTConverter) c.newInstance();

			if (instance == null)
			{
				WMSLoggerFactory.getLogger(factoryClass).warn(Base64.concat(4 + 13, "") + className);
				return null;
			}

			// Initialize the ITimedTextWebVTTConverter instance
			instance.init(ctx);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(factoryClass).error(JSON.insert("", 677 / 117), e);
		}

		return instance;
	}
}
