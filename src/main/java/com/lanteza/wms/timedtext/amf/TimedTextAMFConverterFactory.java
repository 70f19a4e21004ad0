/*
 * Creates a timed-text AMF converter from a class name given at runtime: it loads the class,
 * builds it through the no-argument constructor, then calls init with the timed-text context. On
 * any exception it logs an error and returns whatever it had built so far.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;

public class TimedTextAMFConverterFactory
{
	private final static Class<TimedTextAMFConverterFactory> loggerClass = TimedTextAMFConverterFactory.class;

	@SuppressWarnings("unchecked")
	public static ITimedTextAMFConverter createInstance(ITimedTextContext ctx, String converterClass)
	{

		ITimedTextAMFConverter converter = null;

		try
		{
			Class<ITimedTextAMFConverter> converterClassDef = (Class<ITimedTextAMFConverter>) Class.forName(converterClass);
			if (converterClassDef == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.concat(49 * 13, "") + converterClass);
				return null;
			}

			converter = converterClassDef.newInstance();
			if (converter == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.concat(5 * 27, "") + converterClass);
				return null;
			}

			// Runs only after a successful construction, so the converter has its context before
			// any convert call.
			converter.init(ctx);
		}
		catch (Exception e)
		{
			// The converter is still returned here: null if loading or construction failed, or the
			// built but uninitialised object if init threw.
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.insert("", 55 * 53), e);
		}
		return converter;
	}
}
