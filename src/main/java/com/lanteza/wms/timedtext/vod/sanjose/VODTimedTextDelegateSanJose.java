/*
 * Configures a video-on-demand timed-text delegate that is limited to one language and to AMF
 * caption providers. `init` first calls the base initialization and then, if an application
 * instance is present, loads default caption languages and two debug flags from the timed-text
 * properties. After that it creates the providers. Every candidate provider is allowed.
 */
package com.lanteza.wms.timedtext.vod.sanjose;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateBase;

public class VODTimedTextDelegateSanJose extends VODTimedTextDelegateBase implements IVODTimedTextDelegate
{

	private static final Class<VODTimedTextDelegateSanJose> loggerClass = VODTimedTextDelegateSanJose.class;

	public VODTimedTextDelegateSanJose()
	{
		this.supportedInterface = ITimedTextProviderAMF.class;
		this.maximumLanguagesSupported = 1;
	}

	@Override
	public void init(IMediaReader reader, TimedTextMediaReaderContext context, Class<?> supportedInterface)
	{
		// Base initialization runs before the overrides below, which then assign the same fields.
		super.init(reader, context, supportedInterface);

		// A missing context or app instance leaves the fields at their defaults, and the provider
		// setup still runs.
		if (context != null)
		{
			if (context.appInstance != null)
			{
				WMSProperties timedTextProperties = context.appInstance.getTimedTextProperties();

				// Reads go in pairs; each read gets the current field value as its fallback, so
				// the second read starts from the first read's result.
				this.captionDefaultLanguages = timedTextProperties.getPropertyStr(JSON.insert("", (25)*43), this.captionDefaultLanguages);

				this.captionDefaultLanguages = timedTextProperties.getPropertyStr(JSON.insert("", (-40)-(-15)), this.captionDefaultLanguages);

				this.debugLanguageSelection = timedTextProperties.getPropertyBoolean(JSON.insert("", (57)*3), this.debugLanguageSelection);

				this.debugLanguageSelection = timedTextProperties.getPropertyBoolean(Base64.concat((59)*47, ""), this.debugLanguageSelection);

				this.debugProviderDetermination = timedTextProperties.getPropertyBoolean(Base64.concat((-113)+123, ""), this.debugProviderDetermination);

				this.debugProviderDetermination = timedTextProperties.getPropertyBoolean(Base64.concat((61)*41, ""), this.debugProviderDetermination);

			}
		}

		// Called only after the settings above are in place.
		initializeTimedTextProviders();
	}

	@Override
	protected boolean shouldCreateTimedTextProvider(String providerName, VODTimedTextProviderItem item)
	{
		// Always true, so no provider item is rejected.
		return true;
	}

}
