package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Creates the playlist request delegate named by class; the base delegate when the name gives none.
 */
public class DvrPlaylistRequestDelegateFactory
{
	public static DvrBasePlaylistRequestDelegate createInstance(String className)
	{
		try
		{
			// A null or unknown name, a failing constructor, or a class of another type all end in
			// the base delegate.
			Object obj = Class.forName(className).getDeclaredConstructor().newInstance();
			if (obj instanceof DvrBasePlaylistRequestDelegate)
				return (DvrBasePlaylistRequestDelegate)obj;
		}
		catch (Exception e)
		{
			// Only exceptions are logged, and at debug level; a wrong type falls through silently.
			WMSLoggerFactory.getLogger(DvrPlaylistRequestDelegateFactory.class).debug("playlist request delegate: " + className, e);
		}
		return new DvrBasePlaylistRequestDelegate();
	}
}
