package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

import java.util.List;
import java.util.Map;

/**
 * Picks and drives the timed text providers for one media reader.
 */
public interface IVODTimedTextDelegate
{
	public void init(IMediaReader mediaReader, TimedTextMediaReaderContext ctx, Class<?> vodTimedTextInterface);
	public void initializeTimedTextProviders();
	public void indexTimedText();
	public void setTimedTextProviders(List<IVODTimedTextProvider> providers);
	public List<IVODTimedTextProvider> getTimedTextProviders();
	/**
	 * Only the providers that support the given format interface.
	 */
	public List<IVODTimedTextProvider> getTimedTextProviders(Class<?> cls);
	public List<IVODTimedTextProvider> getVODTimedTextProviders(Class<?> cls, String languageID);
	/**
	 * Maps each caption language of the request to one provider supporting the given interface.
	 */
	public Map<String, IVODTimedTextProvider> determineCaptionLanguages(TimedTextRequest timedTextRequest, Class<?> cls);
}
