/*
 * Creates a timed-text AMF converter from a class name given at runtime, for live streams. The
 * class is loaded, created through its no-argument constructor and then initialised with the
 * timed-text context. Any exception is logged, and the caller then gets null if creation had not
 * finished, or the uninitialised converter if only init failed.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;

public class LiveTimedTextAMFConverterFactory
{
	private final static Class<LiveTimedTextAMFConverterFactory> loggerClass = LiveTimedTextAMFConverterFactory.class;

	@SuppressWarnings("unchecked")
	public static ITimedTextAMFConverter createInstance(ITimedTextContext ctx, String converterClass)
	{

		ITimedTextAMFConverter converter = null;

		try
		{
			Class<ITimedTextAMFConverter> converterClassDef = (Class<ITimedTextAMFConverter>) Class.forName(converterClass);
			if (converterClassDef == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.concat(102 + 49, "") + converterClass);
				return null;
			}

			converter = converterClassDef.newInstance();
			if (converter == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.insert("", 388 / 64) + converterClass);
				return null;
			}

			// Init comes after construction because converters read their settings from the
			// context; TimedTextToAMFConverter, for example, pulls its track type and caption
			// limits from the application's timed-text properties.
			converter.init(ctx);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.concat(99 / 33, ""), e);
		}
		return converter;
	}
}
