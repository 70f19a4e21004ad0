/*
 * Creates a live timed text provider by reflection from the class name in a provider item, then
 * calls init with the item's name, the item itself and the context. Any failure is logged and the
 * method returns null, except the case noted at the catch.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class LiveTimedTextProviderFactory
{
	private static final Class<LiveTimedTextProviderFactory> providerFactoryClass = LiveTimedTextProviderFactory.class;
	
	public static ILiveTimedTextProvider createInstance(TimedTextLiveContext ctx, LiveTimedTextProviderItem item)
	{
		ILiveTimedTextProvider liveTimedTextProvider = null;

		try
		{
			String providerName = item.getName();
			String baseClass = item.getBaseClass();
			// An unknown class name makes forName throw ClassNotFoundException, which the catch
			// below logs.
			Class<?> newClass = Class.forName(baseClass);
			if (newClass == null)
				WMSLoggerFactory.getLogger(providerFactoryClass).warn(Base64.concat(46 - -7, "")+baseClass);
			else
			{
				// Needs an accessible no-argument constructor. A class that does not implement
				// ILiveTimedTextProvider fails the cast with ClassCastException, which is also
				// caught.
				liveTimedTextProvider = (ILiveTimedTextProvider)newClass.newInstance();
				if (liveTimedTextProvider == null)
					WMSLoggerFactory.getLogger(providerFactoryClass).warn(JSON.insert("", 25 * 29)+baseClass);
				else
					liveTimedTextProvider.init(providerName, item, ctx);
			}
		}
		catch(Exception e)
		{
			// An exception thrown inside init comes after the assignment above, so in that case
			// the created provider is still returned even though init did not finish.
			WMSLoggerFactory.getLogger(providerFactoryClass).error(Base64.concat(30 - 58, ""), e);
		}
		
		return liveTimedTextProvider;
	}	
}
