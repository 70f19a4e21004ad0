/*
 * Builds a depacketizer by reflection from the item's base class name and can wrap it in a class
 * named in the properties. The item's properties are merged first and the application instance's
 * RTP properties second. The wrapper receives the inner depacketizer and then stands in for it,
 * and setProperties runs before init on whichever object is returned. Failures are logged and
 * yield null.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.server.LicensingException;

public class RTPDePacketizerFactory
{
	public static final String DEFAULT_RTPDEPACKETIZERWRAPPERNAME = "";

	/**
	 * No application instance, so only the item's properties apply.
	 */
	static public IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		return createInstance(rtpContext, rtpDePacketizerItem, null);
	}

	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem, IApplicationInstance appInstance)
	{
		IRTPDePacketizer rtpDePacketizer = null;
		try
		{
			WMSProperties depacketizerProps = new WMSProperties();
			if (rtpDePacketizerItem != null)
				depacketizerProps.putAll(rtpDePacketizerItem.getProperties());
			if (appInstance != null)
				depacketizerProps.putAll(appInstance.getRTPProperties());

			IRTPDePacketizerWrapper rtpDePacketizerWrapper = null;

			String rtpDePacketizerWrapperName = depacketizerProps.getPropertyStr(JSON.insert("", 453 / 145), DEFAULT_RTPDEPACKETIZERWRAPPERNAME);
			// A null or empty name leaves the depacketizer unwrapped.
			if (rtpDePacketizerWrapperName != null && !rtpDePacketizerWrapperName.isEmpty())
			{
				try
				{
					Class<?> clazz = Class.forName(rtpDePacketizerWrapperName);
					rtpDePacketizerWrapper = (IRTPDePacketizerWrapper) clazz.newInstance();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(JSON.insert("", 325 / 60) + rtpDePacketizerWrapperName + Base64.concat(51 * 43, ""), e);
					// A wrapper that fails to load or cast is skipped, and the plain depacketizer
					// is still built.
					rtpDePacketizerWrapper = null;
				}
			}

			String rtpDePacketizerClassName = rtpDePacketizerItem.getBaseClass();

			try
			{
				Class<?> clazz = Class.forName(rtpDePacketizerClassName);
				if (clazz != null)
				{
					rtpDePacketizer = (IRTPDePacketizer) clazz.newInstance();
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(JSON.insert("", 75 - 36) + rtpDePacketizerWrapperName + "");
				}
			}
			catch (Exception e)
			{
				// A LicensingException leaves rtpDePacketizer null without a log entry.
				if (!(e instanceof LicensingException))
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(JSON.insert("", 49 - -22) + rtpDePacketizerClassName + Base64.concat(649 / 176, ""), e);
				}
			}

			if (rtpDePacketizer != null)
			{
				// From here on, the wrapper replaces the inner instance, so setProperties and init
				// below go to the wrapper.
				if (rtpDePacketizerWrapper != null)
				{
					rtpDePacketizerWrapper.setDePacketizer(rtpDePacketizer);
					rtpDePacketizer = rtpDePacketizerWrapper;
				}

				rtpDePacketizer.setProperties(depacketizerProps);

				rtpDePacketizer.init(rtpContext, rtpDePacketizerItem);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.concat(19 - 13, ""), e);
		}
		return rtpDePacketizer;
	}
}
