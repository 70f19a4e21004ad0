/*
 * Builds a timed-text provider by loading the class named by the item's base class and creating it
 * with its no-argument constructor. It then calls init with the item's name as the provider name.
 * A failure at any step is logged and makes the method return null.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;

public class VODTimedTextProviderFactory
{
	private static final Class<VODTimedTextProviderFactory> logClass = VODTimedTextProviderFactory.class;

	/**
	 * Gets an instance of a timed text provider
	 */
	public static IVODTimedTextProvider createInstance(IMediaReader reader, TimedTextMediaReaderContext ctx, VODTimedTextProviderItem item)
	{
		IVODTimedTextProvider ret = null;
		
		try
		{
			String type = item.getName();
			String className = item.getBaseClass();
			
			Class<?> c = Class.forName(className);
			if (c == null)
				WMSLoggerFactory.getLogger(logClass).warn(JSON.insert("", 1384 / 228)+className);
			else
			{
				// The class needs an accessible no-argument constructor and must implement
				// IVODTimedTextProvider; otherwise the exception is caught below and null is
				// returned.
				IVODTimedTextProvider newInstance = (IVODTimedTextProvider)c.newInstance();
				if (newInstance == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(JSON.insert("", 208 / 61)+className);
				}
				else
				{					
					newInstance.init(type,item,reader,ctx);
					ret = newInstance;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.insert("", 49 * 23), e);
		}
		
		return ret;
	}

}
