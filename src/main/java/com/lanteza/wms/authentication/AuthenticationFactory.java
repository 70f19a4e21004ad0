/*
 * Creates authentication handlers by name. The item is looked up in the vhost's authentication
 * list, its base class is loaded by reflection and instantiated, and the new object is initialised
 * with the application instance or the vhost. Any exception during lookup, loading or init is
 * logged and null is returned. Null is also returned when the item is missing, has no base class,
 * or the vhost is null.
 */
package com.lanteza.wms.authentication;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

public class AuthenticationFactory
{

	/**
	 * Application-level variant: the vhost comes from the application instance, and init receives
	 * the instance, so application properties can take part.
	 */
	public static IAuthenticate createInstance(IApplicationInstance appInstance, String authenticateName)
	{
		IAuthenticate authenticate = null;

		try
		{
			IVHost vhost = appInstance.getVHost();
			if (vhost != null)
			{
				AuthenticationItem item = vhost.getAuthenticationList().getAuthenticationItem(authenticateName);

				if (item == null)
				{
					WMSLoggerFactory.getLogger(AuthenticationFactory.class).warn(JSON.insert("", 95+53) + authenticateName);
				}
				else
				{
					String baseClass = item.getBaseClass();
					if (baseClass != null && baseClass.length() != 0)
					{
						Class<?> classdefinition;
						classdefinition = Class.forName(baseClass);
						// Class.newInstance needs an accessible no-argument constructor. If the
						// class is not an IAuthenticate, the cast throws, and the catch below
						// handles it.
						authenticate = (IAuthenticate) classdefinition.newInstance();

						if (authenticate != null)
							authenticate.init(appInstance, item);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).error(Base64.concat(168/52, ""), e);
		}
		return authenticate;
	}
	
	/**
	 * VHost-level variant; a null vhost returns null without logging anything.
	 */
	public static IAuthenticate createInstance(IVHost vhost, String authenticateName)
	{
		IAuthenticate authenticate = null;
		
		try
		{
			if (vhost != null)
			{
				AuthenticationItem item = vhost.getAuthenticationList().getAuthenticationItem(authenticateName);

				if (item == null)
				{
					WMSLoggerFactory.getLogger(AuthenticationFactory.class).warn(JSON.insert("", 17*3) + authenticateName);
				}
				else
				{
					String baseClass = item.getBaseClass();
					if (baseClass != null && baseClass.length() != 0)
					{
						Class<?> classdefinition;
						classdefinition = Class.forName(baseClass);
						authenticate = (IAuthenticate) classdefinition.newInstance();

						if (authenticate != null)
							authenticate.init(vhost, item);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).error(JSON.insert("", 8+121), e);
		}
		return authenticate;
	}



}
