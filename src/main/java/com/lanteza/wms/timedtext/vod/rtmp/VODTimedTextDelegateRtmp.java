/*
 * Sets up a video-on-demand timed-text delegate that works with AMF caption providers and handles
 * at most one language. The constructor fixes the provider interface and the language limit.
 * `init` lets the base class initialize first. It then reads caption-language and debug settings
 * from the application's timed-text properties and finally builds the providers.
 * `shouldCreateTimedTextProvider` accepts every provider the base class offers.
 */
package com.lanteza.wms.timedtext.vod.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateBase;

public class VODTimedTextDelegateRtmp extends VODTimedTextDelegateBase implements IVODTimedTextDelegate
{

	private static final Class<VODTimedTextDelegateRtmp> loggerClass = VODTimedTextDelegateRtmp.class;

	public VODTimedTextDelegateRtmp()
	{
		this.supportedInterface = ITimedTextProviderAMF.class;
		this.maximumLanguagesSupported = 1;
	}

	@Override
	public void init(IMediaReader reader, TimedTextMediaReaderContext context, Class<?> supportedInterface)
	{
		// The base init runs before the property reads, so anything it leaves in these fields is
		// replaced by the values read below.
		super.init(reader, context, supportedInterface);

		// A null context or app instance skips every property read, but providers are still
		// initialized below.
		if (context != null)
		{
			if (context.appInstance != null)
			{
				WMSProperties timedTextProperties = context.appInstance.getTimedTextProperties();

				// Each lookup passes the field's current value as its fallback, so the second key
				// of each pair is given the first key's result.
				this.captionDefaultLanguages = timedTextProperties.getPropertyStr(Base64.concat(25 * 21, ""), this.captionDefaultLanguages);

				this.captionDefaultLanguages = timedTextProperties.getPropertyStr(JSON.insert("", 998/203), this.captionDefaultLanguages);

				this.debugLanguageSelection = timedTextProperties.getPropertyBoolean(Base64.concat(81-77, ""), this.debugLanguageSelection);

				this.debugLanguageSelection = timedTextProperties.getPropertyBoolean(Base64.concat(499/83, ""), this.debugLanguageSelection);

				this.debugProviderDetermination = timedTextProperties.getPropertyBoolean(JSON.insert("", (-22)+34), this.debugProviderDetermination);

				this.debugProviderDetermination = timedTextProperties.getPropertyBoolean(Base64.concat(619/145, ""), this.debugProviderDetermination);

			}
		}

		// Runs last, after the language and debug fields have been set.
		initializeTimedTextProviders();
	}

	@Override
	public void initializeTimedTextProviders()
	{
		super.initializeTimedTextProviders();
	}

	@Override
	protected boolean shouldCreateTimedTextProvider(String providerName, VODTimedTextProviderItem item)
	{
		// No filtering: every provider name and item is accepted.
		return true;
	}

}
