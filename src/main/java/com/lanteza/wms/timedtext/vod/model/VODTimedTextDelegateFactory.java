/*
 * Creates a timed-text delegate from a class name by reflection, using its no-argument
 * constructor, and initialises it with the given reader and context. Any exception, such as an
 * unknown class, a failed construction or a class that does not implement IVODTimedTextDelegate,
 * is logged as an error and null is returned, so callers must check the result.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;

public class VODTimedTextDelegateFactory
{
	private static final Class<VODTimedTextDelegateFactory> logClass = VODTimedTextDelegateFactory.class;
	
	public static IVODTimedTextDelegate createInstance(IMediaReader mediaReader, TimedTextMediaReaderContext ctx, String delegateClassName)
	{
		IVODTimedTextDelegate delegate = null;
		
		try
		{
			Class<?> cls = Class.forName(delegateClassName);
			if (cls == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(JSON.insert("", 62 + 81) + delegateClassName);
			}
			else
			{
				delegate = (IVODTimedTextDelegate) cls.newInstance();
				if (delegate == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.concat(7 + 119, "") + delegateClassName);
				}
				else
				{
					// Passing null keeps the delegate's own supportedInterface, because init only
					// overwrites it with a non-null value.
					delegate.init(mediaReader, ctx, null);
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.insert("", 24 + 121), ex);
		}
		
		return delegate;
	}
}
