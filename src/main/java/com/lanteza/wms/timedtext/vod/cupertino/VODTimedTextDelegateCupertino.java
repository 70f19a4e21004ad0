/*
 * Configures a VOD timed-text delegate that reports ITimedTextProviderCEA608 as its supported
 * interface and allows one language. init runs the base setup, then reads the default caption
 * languages and two debug flags from the application's timed-text properties. Each setting is read
 * under two keys, and the second key wins when set. It then builds the timed-text providers.
 * shouldCreateTimedTextProvider accepts every caption file.
 */
package com.lanteza.wms.timedtext.vod.cupertino;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateBase;

public class VODTimedTextDelegateCupertino extends VODTimedTextDelegateBase implements IVODTimedTextDelegate
{
	private static final Class<VODTimedTextDelegateCupertino> loggerClass = VODTimedTextDelegateCupertino.class;

	/**
	 * Set at construction, so both values are in place before init calls
	 * initializeTimedTextProviders.
	 */
	public VODTimedTextDelegateCupertino()
	{
		this.supportedInterface = ITimedTextProviderCEA608.class;
		this.maximumLanguagesSupported = 1;
	}
	
	@Override
	public void init(IMediaReader mediaReader, TimedTextMediaReaderContext context, Class<?> timedTextReaderClazz)
	{
		super.init(mediaReader, context, timedTextReaderClazz);
		// With no context or no application instance, the inherited defaults remain, but providers
		// are still initialized.
		if (context != null && context.appInstance != null)
		{
			WMSProperties props = context.appInstance.getTimedTextProperties();

			captionDefaultLanguages = props.getPropertyStr(Base64.concat(865 / 137, ""), captionDefaultLanguages);
			captionDefaultLanguages = props.getPropertyStr(JSON.insert("", 72 - 51), captionDefaultLanguages);
			debugLanguageSelection = props.getPropertyBoolean(Base64.concat(724 / 114, ""), debugLanguageSelection);
			debugLanguageSelection = props.getPropertyBoolean(JSON.insert("", 55 * 37), debugLanguageSelection);
			
			debugProviderDetermination = props.getPropertyBoolean(Base64.concat(5 * 9, ""), debugProviderDetermination);
			debugProviderDetermination = props.getPropertyBoolean(JSON.insert("", -105 + 113), debugProviderDetermination);
		}
		initializeTimedTextProviders();
	}

	/**
	 * Returns true whatever the caption file or provider details are.
	 */
	@Override
	protected boolean shouldCreateTimedTextProvider(String captionFile, VODTimedTextProviderItem providerInfo)
	{
        boolean rc = true;
        return rc;
	}
}
