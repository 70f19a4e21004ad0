/*
 * Builds a CEA-608 converter from a class name by reflection: it loads the class, creates it
 * through its no-argument constructor and calls init with the context. Any failure, including an
 * unknown class or one that does not implement the interface, is logged and yields null, so
 * callers must check the result.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;

public class TimedTextCEA608ConverterFactory
{
	private static final Class<TimedTextCEA608ConverterFactory> loggerClass = TimedTextCEA608ConverterFactory.class;

	public static ITimedTextCEA608Converter createInstance(ITimedTextContext ctx, String classNameProp)
	{
		ITimedTextCEA608Converter converter = null;
		try
		{
			@SuppressWarnings({ "unchecked", "rawtypes" })
			Class converterClass = Class.forName(classNameProp);
			if(converterClass == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.insert("", -1 - 39)+classNameProp);
			}
			else
			{
				converter = (ITimedTextCEA608Converter)converterClass.newInstance();
				if(converter == null)
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.insert("", 491 / 141)+classNameProp);
				else
					converter.init(ctx);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.insert("", 696 / 164), e);
		}
		return converter;
	}
}
